// Stand-in for the host API (Minecraft's EntityRenderers): the renderer provider of each entity type.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new LinkedHashMap<>();

    public static synchronized <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    public static synchronized boolean hasRenderer(EntityType<?> type) {
        return PROVIDERS.containsKey(type);
    }

    /** Host side: the renderer of the entity's type (built once), or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> EntityRenderer<T, ?> rendererFor(T entity) {
        EntityType<?> type = entity.getType();
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        if (provider == null) return null;
        return (EntityRenderer<T, ?>) RENDERERS.computeIfAbsent(type,
                key -> provider.create(new EntityRendererProvider.Context()));
    }

    /** Host side: draws the entity once into a recording collector (models and name tags). */
    public static <T extends Entity> SubmitNodeCollector.Recording render(T entity, float partialTick) {
        EntityRenderer<T, ?> renderer = rendererFor(entity);
        SubmitNodeCollector.Recording recording = new SubmitNodeCollector.Recording();
        if (renderer != null) submit(renderer, entity, partialTick, recording);
        return recording;
    }

    private static <T extends Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> void submit(
            EntityRenderer<T, S> renderer, T entity, float partialTick, SubmitNodeCollector collector) {
        S state = renderer.extract(entity, partialTick);
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
    }
}
