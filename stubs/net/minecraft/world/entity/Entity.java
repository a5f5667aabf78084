// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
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
    protected void addAdditionalSaveData(ValueOutput a0) { }
    public boolean addTag(String a0) { return false; }
    public BlockPos blockPosition() { return null; }
    protected void defineSynchedData(SynchedEntityData.Builder a0) { }
    public void discard() { }
    public double distanceToSqr(Entity a0) { return 0.0; }
    public double distanceToSqr(double a0, double a1, double a2) { return 0.0; }
    public SynchedEntityData entityData;
    public Set<String> entityTags() { return null; }
    public AABB getBoundingBox() { return null; }
    public Component getDisplayName() { return null; }
    public Vec3 getEyePosition() { return null; }
    public int getId() { return 0; }
    protected Entity.MovementEmission getMovementEmission() { return null; }
    public float getPickRadius() { return 0f; }
    public EntityType<?> getType() { return null; }
    protected Component getTypeName() { return null; }
    public UUID getUUID() { return null; }
    public Vec3 getViewVector(float a0) { return null; }
    public double getX() { return 0.0; }
    public double getY() { return 0.0; }
    public float getYRot() { return 0f; }
    public double getZ() { return 0.0; }
    protected boolean isAffectedByBlocks() { return false; }
    public boolean isAlive() { return false; }
    public boolean isInvisibleTo(Player a0) { return false; }
    protected boolean isInvulnerableTo(ServerLevel a0, DamageSource a1) { return false; }
    protected boolean isPushable() { return false; }
    public boolean isRemoved() { return false; }
    public boolean isShiftKeyDown() { return false; }
    protected boolean isSilent() { return false; }
    public boolean isSpectator() { return false; }
    public Level level() { return null; }
    public boolean noPhysics;
    public boolean onGround() { return false; }
    public Vec3 position() { return null; }
    public RandomSource random;
    protected void readAdditionalSaveData(ValueInput a0) { }
    public void resetFallDistance() { }
    public void setDeltaMovement(double a0, double a1, double a2) { }
    public void setDeltaMovement(Vec3 a0) { }
    public void setNoGravity(boolean a0) { }
    public void setPos(double a0, double a1, double a2) { }
    public void setYRot(float a0) { }
    public void snapTo(double a0, double a1, double a2) { }
    public void teleportTo(double a0, double a1, double a2) { }
    protected void tick() { }
    public int tickCount;
    public enum MovementEmission {
        NONE;
    }
}
