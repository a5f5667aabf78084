// Stand-in for the host API (Fabric's FabricDefaultAttributeRegistry): default attributes per entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        SUPPLIERS.put(type, builder.build());
    }

    /** Host: the registered supplier of a type, or null (living entities then use attribute defaults). */
    public static AttributeSupplier get(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}
