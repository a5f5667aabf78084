// Stand-in for the host API (Minecraft's TamableAnimal): an animal that may belong to an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class TamableAnimal extends PathfinderMob {
    private EntityReference<LivingEntity> owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Tameness follows the owner alone here; in Minecraft it is a separate flag set by tame().
     */
    public boolean isTame() {
        return owner != null;
    }

    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    /** Host: tames the animal to the owner (null makes it wild again). */
    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (owner != null) out.putString("Owner", owner.getUUID().toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        try {
            owner = in.contains("Owner") ? EntityReference.of(UUID.fromString(in.getStringOr("Owner", ""))) : null;
        } catch (IllegalArgumentException ignored) {
            owner = null;
        }
    }
}
