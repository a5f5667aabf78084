/*
 * Defines a silent, gravity-free mob that cannot be hurt, pushed or despawned, and that circles
 * one owner player. On the server, each tick resolves the owner, discards the spirit when that
 * owner is offline, in another level or has it hidden through SpiritPrefs, and otherwise steers it
 * toward a point on a slowly turning circle around the owner. On the client it only emits dust
 * particles tinted by a synced color. The owner is kept as a scoreboard name plus a UUID. The UUID
 * is filled in from the name when absent, and both survive saving and loading.
 */
package dev.drateren.chronicles.entity;

import dev.drateren.chronicles.ai.SpiritPrefs;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class SpiritEntity extends PathfinderMob {
    /**
     * Horizontal distance in blocks between the owner and the orbit target point.
     */
    public static final double ORBIT_RADIUS = 3.1;
    /**
     * Radians added per server tick, so one full circle takes about 2π / 0.012 ≈ 524 ticks.
     */
    private static final double ORBIT_ANGULAR = 0.012;
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(SpiritEntity.class, EntityDataSerializers.INT);

    /**
     * Random starting phase in [0, 2π), so spirits created together start at different points on
     * the circle.
     */
    private double orbitAngle = Math.random() * Math.PI * 2;
    /**
     * Height of the orbit above the owner's feet, before bobbing is added.
     */
    private double targetYOffset = 1.6;
    private String ownerName = "";
    /**
     * Null until setOwner, a load with a valid stored UUID, or a successful name lookup in
     * getOwnerUuid.
     */
    private UUID ownerId;

    public SpiritEntity(EntityType<? extends SpiritEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.setPersistenceRequired();
        // Together with no gravity, this lets the spirit pass through blocks while it follows its
        // owner; persistence and the empty checkDespawn keep it from despawning.
        this.noPhysics = true;
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    public void setOwner(Player player) {
        this.ownerName = player.getScoreboardName();
        this.ownerId = player.getUUID();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default tint as packed 0xRRGGBB, synced to clients for the particle color.
        builder.define(COLOR, 0xFFE97F);
    }

    public int spiritColor() {
        return entityData.get(COLOR);
    }

    public void setSpiritColor(int color) {
        // Masking keeps only the low 24 RGB bits, so 0xFF123456 is stored as 0x123456.
        entityData.set(COLOR, color & 0xFFFFFF);
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable("entity.drateren_chronicles.spirit");
    }

    public String ownerName() {
        return ownerName;
    }
    /**
     * Returns the cached UUID when present. On the server it otherwise looks up an online player
     * by the stored name and caches that UUID, still returning null if nobody by that name is
     * online. On the client it returns null when no UUID is cached.
     */
    public UUID getOwnerUuid() {
        if (ownerId != null) return ownerId;
        if (level() instanceof ServerLevel sl) {
            var p = sl.getServer().getPlayerList().getPlayerByName(ownerName);
            if (p != null) ownerId = p.getUUID();
            return ownerId;
        }
        return null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Particles spawn every fifth tick, jittered up to ±0.15 blocks horizontally and
            // drifting slowly upward.
            if (tickCount % 5 == 0) {
                var particle = new DustParticleOptions(spiritColor(), 0.65f);
                level().addParticle(particle,
                        getX() + (random.nextDouble() - 0.5) * 0.3,
                        getY() + 0.15,
                        getZ() + (random.nextDouble() - 0.5) * 0.3,
                        0.0, 0.01, 0.0);
            }
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) return;
        UUID id = getOwnerUuid();
        var owner = id == null ? null : serverLevel.getServer().getPlayerList().getPlayer(id);
        // A missing, elsewhere-placed or hidden owner removes the spirit outright instead of
        // leaving it idle.
        if (owner == null || owner.level() != level() || SpiritPrefs.isHidden(id)) {
            discard();
            return;
        }

        // The modulo keeps the angle within [0, 2π) so it cannot grow without bound.
        orbitAngle = (orbitAngle + ORBIT_ANGULAR) % (Math.PI * 2);
        // Bob amplitude is 0.25 blocks with a period of about 2π / 0.08 ≈ 79 ticks. Adding the
        // entity id makes different spirits bob out of step.
        double bobbing = Math.sin((tickCount + getId()) * 0.08) * 0.25;
        double tx = owner.getX() + Math.cos(orbitAngle) * ORBIT_RADIUS;
        double ty = owner.getY() + targetYOffset + bobbing;
        double tz = owner.getZ() + Math.sin(orbitAngle) * ORBIT_RADIUS;

        // 256 is 16 blocks squared: beyond that the spirit teleports straight to its target and
        // stops.
        if (distanceToSqr(owner) > 256.0) {
            snapTo(tx, ty, tz);
            setDeltaMovement(0, 0, 0);
            return;
        }
        // Proportional steering moves 15% of the horizontal gap (10% vertically) per tick, capped
        // at ±0.6. A 2-block gap gives 0.3; a 10-block gap gives 1.5, clamped to 0.6.
        double vx = clamp((tx - getX()) * 0.15, 0.6);
        double vy = clamp((ty - getY()) * 0.1, 0.6);
        double vz = clamp((tz - getZ()) * 0.15, 0.6);
        setDeltaMovement(vx, vy, vz);
        // Rotation is only updated above 0.01 horizontal speed, since atan2 of a near-zero vector
        // gives an unstable heading.
        if (vx * vx + vz * vz > 0.0001) {
            // atan2 measures the angle from +X; subtracting 90 degrees converts it to Minecraft
            // yaw, where 0 faces +Z.
            setYRot((float) (Math.atan2(vz, vx) * 180.0 / Math.PI) - 90.0F);
            setYBodyRot(getYRot());
            setYHeadRot(getYRot());
        }
    }

    private static double clamp(double v, double max) {
        return Math.max(-max, Math.min(max, v));
    }

    @Override public boolean isSilent() { return true; }
    @Override protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }
    @Override protected boolean isAffectedByBlocks() { return false; }
    /**
     * The spirit cannot take damage from any source on either side.
     */
    @Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return true; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean hurtClient(DamageSource source) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity entity) {}
    @Override public void checkDespawn() {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // The name is always written, even when empty; the UUID is written only once known.
        out.putString("Owner", ownerName);
        if (ownerId != null) out.putString("OwnerUuid", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        ownerName = in.getStringOr("Owner", "");
        // A missing or unparsable OwnerUuid makes fromString throw, leaving ownerId null so
        // getOwnerUuid falls back to the name lookup.
        try {
            ownerId = UUID.fromString(in.getStringOr("OwnerUuid", ""));
        } catch (IllegalArgumentException ignored) {
            ownerId = null;
        }
    }
}
