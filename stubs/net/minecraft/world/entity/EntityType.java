// Stand-in for the host API (Minecraft's EntityType): factory, category and size of an entity kind; vanilla kinds registered.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Holds each entity kind's factory, category, size, eye height and sync settings, and registers a
 * few vanilla kinds with their default attributes when the class loads. Only these seven kinds
 * exist in this stub, where Minecraft registers every vanilla kind.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Monster> ZOMBIE = register("zombie",
            Builder.of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Monster> SKELETON = register("skeleton",
            Builder.of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F));
    public static final EntityType<Monster> SPIDER = register("spider",
            Builder.of(Monster::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F));
    public static final EntityType<Monster> CREEPER = register("creeper",
            Builder.of(Monster::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<TamableAnimal> WOLF = register("wolf",
            Builder.of(TamableAnimal::new, MobCategory.CREATURE).sized(0.6F, 0.85F).eyeHeight(0.68F));
    public static final EntityType<Projectile> ARROW = register("arrow",
            Builder.of(Projectile::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F));

    static {
        FabricDefaultAttributeRegistry.register(PLAYER, Player.createAttributes());
        FabricDefaultAttributeRegistry.register(ZOMBIE, Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.23).add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.ARMOR, 2.0).add(Attributes.FOLLOW_RANGE, 35.0));
        FabricDefaultAttributeRegistry.register(SKELETON, Monster.createMonsterAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.25));
        FabricDefaultAttributeRegistry.register(SPIDER, Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3));
        FabricDefaultAttributeRegistry.register(CREEPER, Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.25));
        FabricDefaultAttributeRegistry.register(WOLF, Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 4.0));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final ResourceKey<EntityType<?>> key;
    private final int clientTrackingRange;
    private final int updateInterval;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.category = builder.category;
        this.width = builder.width;
        this.height = builder.height;
        this.eyeHeight = builder.eyeHeight >= 0 ? builder.eyeHeight : builder.height * 0.85F;
        this.key = key;
        this.clientTrackingRange = builder.clientTrackingRange;
        this.updateInterval = builder.updateInterval;
    }

    /** Host: forces the vanilla entity types to be registered (loading this class does it). */
    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", path));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** A new entity from the factory (not yet in the level), or null for types that cannot be created so. */
    public T create(Level level, EntitySpawnReason reason) {
        // Unlike Minecraft, no feature-flag check is made before the factory runs. Types built
        // with createNothing always give null.
        return factory == null ? null : factory.create(this, level);
    }

    /** Host: an entity saved with Entity.save, re-created from its "id" and loaded; null for an unknown id. */
    public static Entity create(ValueInput input, Level level) {
        Identifier id = Identifier.tryParse(input.getStringOr("id", ""));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
        if (entity != null) entity.load(input);
        return entity;
    }

    public MobCategory getCategory() {
        return category;
    }

    public ResourceKey<EntityType<?>> key() {
        return key;
    }

    public String getDescriptionId() {
        Identifier id = key.identifier();
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** Translated name; without a language entry, the id path in title case ("snowy_fox" -> "Snowy Fox"). */
    public Component getDescription() {
        String path = key.identifier().getPath();
        StringBuilder fallback = new StringBuilder();
        // Minecraft's getDescription is a plain translatable component with no fallback. This stub
        // adds a title-case fallback, built from the last path segment, for when no language entry
        // exists.
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!fallback.isEmpty()) fallback.append(' ');
            fallback.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.translatableWithFallback(getDescriptionId(), fallback.toString());
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    /** As an EntityTypeTest: the entity itself when it is of exactly this type, else null. */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> EntityType.Builder<T> of(EntityType.EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** A type whose entities are not made by a factory (players). */
        public static <T extends Entity> EntityType.Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }

        public EntityType.Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public EntityType.Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType.Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public EntityType.Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
