// Stand-in for the Gateway of Doom mod (de.mrstilu2k6.gateway_of_doom): the portal entity that spawns its profile's waves and tracks their mobs.
package de.mrstilu2k6.gateway_of_doom.entity;

import de.mrstilu2k6.gateway_of_doom.api.GatewayEvents;
import de.mrstilu2k6.gateway_of_doom.api.GatewaySpawnRequest;
import de.mrstilu2k6.gateway_of_doom.config.GatewayConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens with a warm-up, then spawns wave after wave. A wave is cleared when none of its mobs is alive;
 * after the last one the gateway is COMPLETED, and a wave not cleared within its time limit FAILS it
 * (its mobs are removed). Either way the portal goes away and the lifecycle listeners are told.
 */
public class GatewayPortalEntity extends Entity {
    public static final EntityType<GatewayPortalEntity> TYPE = registerType();
    /** Every wave mob carries this tag. */
    public static final String WAVE_MOB_TAG = "gateway_of_doom.wave_mob";

    private static final Logger LOGGER = LoggerFactory.getLogger("gateway_of_doom");
    private static final int WARMUP_TICKS = 40;
    private static final double SCALE_RADIUS = 32.0;

    private enum Phase { WARMUP, WAVE, PAUSE }

    private UUID ownerId;
    private String profileId;
    private String spawnSourceId;
    private GatewayConfig.DifficultyConfig profile;
    private final List<UUID> trackedMobs = new ArrayList<>();
    private Phase phase = Phase.WARMUP;
    private int wave = -1;
    private int timer = WARMUP_TICKS;
    private boolean closed;

    public GatewayPortalEntity(EntityType<GatewayPortalEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** A portal for the request at position (GatewayApi.open adds it to the level). */
    public GatewayPortalEntity(ServerLevel level, Vec3 position, GatewaySpawnRequest request,
                               GatewayConfig.DifficultyConfig profile) {
        this(TYPE, level);
        setPos(position);
        this.ownerId = request.owner();
        this.profileId = request.profileId();
        this.spawnSourceId = request.sourceId();
        this.profile = profile;
    }

    private static EntityType<GatewayPortalEntity> registerType() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("gateway_of_doom", "gateway_portal"));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.<GatewayPortalEntity>of(GatewayPortalEntity::new, MobCategory.MISC).sized(1.0F, 3.0F).build(key));
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSpawnSourceId() {
        return spawnSourceId;
    }

    /** Not closed and still in a level of a running server. */
    public boolean isOpen() {
        return !closed && !isRemoved() && level() instanceof ServerLevel level
                && level.getServer().isRunning() && level.getEntity(getUUID()) == this;
    }

    /** UUIDs of the current wave's mobs that are still alive. */
    public List<UUID> trackedMobIds() {
        pruneTrackedMobs();
        return List.copyOf(trackedMobs);
    }

    /** Removes the current wave's mobs from the world. */
    public void clearCurrentWaveMobs() {
        if (level() instanceof ServerLevel level) {
            for (UUID id : trackedMobs) {
                Entity mob = level.getEntity(id);
                if (mob != null) mob.discard();
            }
        }
        trackedMobs.clear();
    }

    /** Closes the portal now (its mobs stay); listeners hear CLOSED. */
    public void forceClose() {
        end(GatewayEvents.Outcome.CLOSED);
    }

    @Override
    public void tick() {
        super.tick();
        if (closed || !(level() instanceof ServerLevel level)) return;
        if (profile == null) {
            // Not opened through GatewayApi (e.g. re-created from a save): nothing to run.
            end(GatewayEvents.Outcome.CLOSED);
            return;
        }
        List<GatewayConfig.WaveData> waves = profile.getWaves();
        switch (phase) {
            case WARMUP, PAUSE -> {
                if (--timer <= 0) startWave(level, wave + 1);
            }
            case WAVE -> {
                pruneTrackedMobs();
                if (trackedMobs.isEmpty()) {
                    GatewayEvents.fireWaveCleared(this, wave + 1, waves.size());
                    if (wave + 1 >= waves.size()) {
                        end(GatewayEvents.Outcome.COMPLETED);
                    } else {
                        phase = Phase.PAUSE;
                        timer = profile.getWavePauseTicks();
                    }
                } else if (--timer <= 0) {
                    clearCurrentWaveMobs();
                    end(GatewayEvents.Outcome.FAILED);
                }
            }
        }
    }

    private void startWave(ServerLevel level, int index) {
        GatewayConfig.WaveData data = profile.getWaves().get(index);
        wave = index;
        phase = Phase.WAVE;
        timer = data.getTimeLimitSeconds() * 20;
        int scale = profile.getWaveMode() == GatewayConfig.WaveMode.SCALED ? Math.max(1, nearbyPlayers(level).size()) : 1;
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        int spawned = 0;
        for (GatewayConfig.WaveEntry entry : data.getEntries()) {
            Identifier id = Identifier.tryParse(entry.getEntityId());
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(id);
            for (int i = 0; i < entry.getCount() * scale; i++) {
                Entity created = type == null ? null : type.create(level, EntitySpawnReason.EVENT);
                if (!(created instanceof Mob mob)) {
                    LOGGER.warn("Gateway {} skips {}: not a mob type", profileId, entry.getEntityId());
                    break;
                }
                place(level, mob, spawned++);
                boost(mob);
                mob.setPersistenceRequired();
                mob.addTag(WAVE_MOB_TAG);
                if (owner != null && owner.level() == level) mob.setTarget(owner);
                if (level.addFreshEntity(mob)) trackedMobs.add(mob.getUUID());
            }
        }
    }

    /** Spreads the mobs on a spiral around the portal; a spot inside blocks falls back to the portal itself. */
    private void place(ServerLevel level, Mob mob, int index) {
        double angle = index * 2.399963;
        double radius = 2.0 + index % 3;
        mob.setPos(getX() + Math.cos(angle) * radius, getY(), getZ() + Math.sin(angle) * radius);
        if (!level.noBlockCollision(mob, mob.getBoundingBox())) mob.setPos(position());
        mob.setYRot((float) Math.toDegrees(angle) + 90.0F);
    }

    private void boost(Mob mob) {
        scale(mob, Attributes.MAX_HEALTH, profile.getHealthBoostPercent());
        mob.setHealth(mob.getMaxHealth());
        scale(mob, Attributes.ATTACK_DAMAGE, profile.getDamageBoostPercent());
        scale(mob, Attributes.MOVEMENT_SPEED, profile.getSpeedBoostPercent());
    }

    private static void scale(Mob mob, Holder<Attribute> attribute, double percent) {
        if (percent != 0.0 && mob.hasAttribute(attribute)) {
            mob.setAttributeBaseValue(attribute, mob.getAttributeBaseValue(attribute) * (1.0 + percent / 100.0));
        }
    }

    private List<ServerPlayer> nearbyPlayers(ServerLevel level) {
        return level.players().stream()
                .filter(player -> player.isAlive() && !player.isSpectator() && player.distanceToSqr(this) <= SCALE_RADIUS * SCALE_RADIUS)
                .toList();
    }

    private void pruneTrackedMobs() {
        if (!(level() instanceof ServerLevel level)) return;
        trackedMobs.removeIf(id -> {
            Entity mob = level.getEntity(id);
            return mob == null || !mob.isAlive();
        });
    }

    private void end(GatewayEvents.Outcome outcome) {
        if (closed) return;
        closed = true;
        GatewayEvents.fireEnded(this, outcome);
        discard();
    }
}
