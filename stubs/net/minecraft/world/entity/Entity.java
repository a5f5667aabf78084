// Stand-in for the host API (Minecraft's Entity): position, rotation, movement, tags, removal and saving of a world object.
package net.minecraft.world.entity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /**
     * Every entity falls at this rate here; in Minecraft the base Entity has no gravity and living
     * entities get 0.08 from their own class.
     */
    private static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean invisible;
    private boolean silent;
    private boolean invulnerable;
    private double fallDistance;
    private Component customName;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();

    public boolean noPhysics;
    public int tickCount;
    public final RandomSource random = RandomSource.create();
    public final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- identity and level ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** Host: gives the entity an id (the client mirror uses the server's ids). */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    /** Host: the level the entity is in (set by the level when it adds the entity). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    // ---- position, rotation, movement ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Puts the entity at the point at once (no movement in between). */
    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        resetFallDistance();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        // A non-finite yaw becomes 0 here, where Minecraft logs it and keeps the previous
        // rotation; setXRot does the same with pitch.
        this.yRot = Float.isFinite(yRot) ? yRot : 0.0F;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Float.isFinite(xRot) ? Math.max(-90.0F, Math.min(90.0F, xRot)) : 0.0F;
    }

    /** Host: turns the entity's eyes toward a point. */
    public void lookAt(Vec3 target) {
        double dx = target.x - x;
        double dy = target.y - getEyeY();
        double dz = target.z - z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The yaw is not wrapped here, so atan2 giving -180 degrees leaves -270, where Minecraft
        // wraps it into -180 to 180.
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    /** Unit vector of the look direction (yaw 0 = +Z, pitch positive = down). */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, where Minecraft interpolates
        // between the last and current rotation.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored here; Minecraft interpolates between the previous and current
        // position.
        return getEyePosition();
    }

    public Vec3 getDeltaMovement() {
        return new Vec3(deltaX, deltaY, deltaZ);
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaX = x;
        this.deltaY = y;
        this.deltaZ = z;
    }

    public void setDeltaMovement(Vec3 movement) {
        setDeltaMovement(movement.x, movement.y, movement.z);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean onGround() {
        return onGround;
    }

    /** Host: forces the on-ground flag (the next physics tick recomputes it). */
    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public double getFallDistance() {
        return fallDistance;
    }

    /** One game tick: counts the tick and moves by the delta movement. */
    public void tick() {
        tickCount++;
        // Every entity moves itself each tick here; Minecraft's base Entity.tick does not apply
        // its motion, leaving that to subclasses.
        applyMovement();
    }

    /**
     * Moves by the delta movement. With noPhysics (or no level) the entity goes straight there;
     * otherwise gravity applies, blocks stop it (level.noBlockCollision), it steps up one block
     * when walking into a wall on the ground, and friction slows it.
     */
    protected void applyMovement() {
        double dx = deltaX;
        double dy = deltaY;
        double dz = deltaZ;
        if (!noGravity) dy -= GRAVITY;
        if (noPhysics || level == null) {
            setPos(x + dx, y + dy, z + dz);
            deltaY = noGravity ? dy : dy * 0.98;
            return;
        }
        if (dy != 0) {
            if (free(0, dy, 0)) {
                y += dy;
                onGround = false;
                if (dy < 0) fallDistance -= dy;
            } else {
                if (dy < 0) {
                    double landed = Math.floor(y + dy) + 1.0;
                    if (landed <= y && free(0, landed - y, 0)) y = landed;
                    onGround = true;
                    fallDistance = 0;
                }
                dy = 0;
            }
        } else {
            onGround = !free(0, -0.01, 0);
        }
        if (dx != 0 || dz != 0) {
            if (free(dx, 0, dz)) {
                x += dx;
                z += dz;
            } else if (onGround && free(dx, 1.0, dz)) {
                x += dx;
                y += 1.0;
                z += dz;
            } else {
                dx = 0;
                dz = 0;
            }
        }
        setPos(x, y, z);
        double friction = onGround ? 0.6 : 0.91;
        setDeltaMovement(dx * friction, noGravity ? dy : dy * 0.98, dz * friction);
    }

    private boolean free(double dx, double dy, double dz) {
        return level.noBlockCollision(this, getBoundingBox().move(new Vec3(dx, dy, dz)));
    }

    // ---- state flags ----

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** Invisible entities are hidden from everyone but spectators. */
    public boolean isInvisibleTo(Player player) {
        // No team check here; Minecraft also lets players see invisible teammates when their team
        // can see friendly invisibles.
        return invisible && !player.isSpectator();
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    protected boolean isAffectedByBlocks() {
        return !noPhysics;
    }

    protected Entity.MovementEmission getMovementEmission() {
        return MovementEmission.ALL;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || invulnerable && !source.bypassesInvulnerability();
    }

    // ---- names ----

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    public Component getDisplayName() {
        // Only copies the name here; Minecraft also applies team formatting and adds a hover event
        // with the entity's details and the UUID as insertion.
        return getName().copy();
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    // ---- tags ----

    public Set<String> entityTags() {
        return Collections.unmodifiableSet(tags);
    }

    /** Adds a tag; false when it was there already or the entity has 1024 tags. */
    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Marks the entity removed; its level drops it (and fires ENTITY_UNLOAD). */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        setRemoved(RemovalReason.DISCARDED);
    }

    /** Host: kills the entity (living entities take lethal damage that ignores invulnerability). */
    public void kill(ServerLevel level) {
        setRemoved(RemovalReason.KILLED);
    }

    // ---- saving ----

    /** Host: writes the entity (type id, position, motion, rotation, UUID, tags, name, then its own data). */
    public void save(ValueOutput out) {
        // Writes a flat key layout of its own (PosX, Yaw, a string UUID), unlike Minecraft's Pos,
        // Motion and Rotation lists and int-array UUID.
        out.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        out.putDouble("PosX", x);
        out.putDouble("PosY", y);
        out.putDouble("PosZ", z);
        out.putDouble("MotionX", deltaX);
        out.putDouble("MotionY", deltaY);
        out.putDouble("MotionZ", deltaZ);
        out.putFloat("Yaw", yRot);
        out.putFloat("Pitch", xRot);
        out.putString("UUID", uuid.toString());
        out.putBoolean("OnGround", onGround);
        out.putBoolean("NoGravity", noGravity);
        out.putBoolean("Invulnerable", invulnerable);
        out.putBoolean("Silent", silent);
        // Only the plain text is saved, so styling and translatable parts of the name are lost on
        // load, unlike Minecraft, which stores the whole component.
        if (customName != null) out.putString("CustomName", customName.getString());
        ValueOutput tagList = out.child("Tags");
        int i = 0;
        for (String tag : tags) tagList.putString(Integer.toString(i++), tag);
        addAdditionalSaveData(out);
    }

    /** Host: reads back what save wrote (the type is not changed). */
    public void load(ValueInput in) {
        setPos(in.getDoubleOr("PosX", x), in.getDoubleOr("PosY", y), in.getDoubleOr("PosZ", z));
        setDeltaMovement(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        setYRot(in.getFloatOr("Yaw", 0));
        setXRot(in.getFloatOr("Pitch", 0));
        try {
            uuid = UUID.fromString(in.getStringOr("UUID", uuid.toString()));
        } catch (IllegalArgumentException ignored) {
            // keeps the current UUID
        }
        onGround = in.getBooleanOr("OnGround", false);
        noGravity = in.getBooleanOr("NoGravity", noGravity);
        invulnerable = in.getBooleanOr("Invulnerable", false);
        silent = in.getBooleanOr("Silent", silent);
        customName = in.contains("CustomName") ? Component.literal(in.getStringOr("CustomName", "")) : null;
        tags.clear();
        ValueInput tagList = in.childOrEmpty("Tags");
        for (String key : tagList.keys()) tags.add(tagList.getStringOr(key, ""));
        readAdditionalSaveData(in);
    }

    protected void addAdditionalSaveData(ValueOutput out) {
    }

    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    public String toString() {
        String dimension = level == null ? "~NULL~" : String.valueOf(level.dimension() == null ? null : level.dimension().identifier());
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f%s]",
                getClass().getSimpleName(), getName().getString(), id, dimension, x, y, z,
                isRemoved() ? ", removed=" + removalReason : "");
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
