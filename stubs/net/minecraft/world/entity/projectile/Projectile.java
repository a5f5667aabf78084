// Stand-in for the host API (Minecraft's Projectile): a flying entity with an owner.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Projectile extends Entity {
    private UUID ownerId;
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    /** The shooter, or null when unknown or gone. */
    public Entity getOwner() {
        if (owner != null && !owner.isRemoved()) return owner;
        if (ownerId != null && level() instanceof ServerLevel level) {
            owner = level.getEntity(ownerId);
            return owner;
        }
        return null;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only the owner UUID is saved here; Minecraft also saves whether the projectile has left
        // its owner and has been shot.
        if (ownerId != null) out.putString("Owner", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        try {
            ownerId = in.contains("Owner") ? UUID.fromString(in.getStringOr("Owner", "")) : null;
        } catch (IllegalArgumentException ignored) {
            ownerId = null;
        }
        owner = null;
    }
}
