// Stand-in for the host API (Minecraft's Monster): a hostile mob that goes after the nearest survival player in range.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    /** Every 10 ticks without a target, picks the nearest player within follow range it may attack. */
    @Override
    protected void serverAiStep() {
        // Minecraft's Monster picks no target itself; its subclasses add targeting goals.
        if (getTarget() == null && tickCount % 10 == 0 && level() instanceof ServerLevel level && level.getServer() != null) {
            double range = getAttributeValue(Attributes.FOLLOW_RANGE);
            ServerPlayer nearest = null;
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                if (!canTarget(player) || distanceToSqr(player) > range * range) continue;
                if (nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) nearest = player;
            }
            if (nearest != null) setTarget(nearest);
        }
        super.serverAiStep();
    }
}
