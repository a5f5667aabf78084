// Stand-in for the host API (Minecraft's Mob): a living entity with a target and a walk goal; walks straight and hits in reach.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    /**
     * Reach is a fixed two blocks here; in Minecraft, melee reach depends on the mob's and
     * target's hitbox sizes.
     */
    private static final double ATTACK_REACH_SQR = 4.0;
    private static final int ATTACK_INTERVAL = 20;

    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** The stand-in has no natural despawning. */
    public void checkDespawn() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /**
     * Drops a dead, removed or unreachable target, then walks straight toward the target (stopping a
     * block short) or the navigation goal at its movement speed and hits the target once a second while in reach.
     * Mobs without an attack damage attribute only follow.
     */
    @Override
    protected void serverAiStep() {
        if (target != null && !canTarget(target)) target = null;
        navigation.tick();
        Vec3 goal = target != null ? target.position() : navigation.goal();
        if (goal != null) {
            double speed = getAttributeValue(Attributes.MOVEMENT_SPEED) * (target != null ? 1.0 : navigation.speedModifier());
            double dx = goal.x - getX();
            double dz = goal.z - getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // A target is approached to within a block; a navigation goal is walked onto.
            double stopAt = target != null ? 1.0 : 0.01;
            if (distance > stopAt) {
                double step = Math.min(speed, distance - (target != null ? stopAt : 0));
                setDeltaMovement(dx / distance * step, getDeltaMovement().y, dz / distance * step);
            }
            if (distance > 0.01) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                setYRot(yaw);
                setYBodyRot(yaw);
                setYHeadRot(yaw);
            }
        }
        if (attackCooldown > 0) attackCooldown--;
        if (target != null && attackCooldown == 0 && hasAttribute(Attributes.ATTACK_DAMAGE)
                && distanceToSqr(target) <= ATTACK_REACH_SQR && level() instanceof ServerLevel serverLevel) {
            doHurtTarget(serverLevel, target);
            attackCooldown = ATTACK_INTERVAL;
        }
    }

    protected boolean canTarget(LivingEntity candidate) {
        return candidate.isAlive() && candidate.level() == level() && !candidate.isSpectator()
                && !(candidate instanceof net.minecraft.world.entity.player.Player player && player.isCreative());
    }

    /** One melee hit with this mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity victim) {
        if (!(victim instanceof LivingEntity living)) return false;
        return living.hurtServer(level, DamageSource.mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("PersistenceRequired", persistenceRequired);
        out.putBoolean("CanPickUpLoot", canPickUpLoot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        persistenceRequired = in.getBooleanOr("PersistenceRequired", persistenceRequired);
        canPickUpLoot = in.getBooleanOr("CanPickUpLoot", canPickUpLoot);
    }
}
