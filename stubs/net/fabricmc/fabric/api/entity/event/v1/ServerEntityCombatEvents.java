// Stand-in for the host API (Fabric API combat events): fired by LivingEntity's death when the killer is known.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ServerEntityCombatEvents {
    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = Event.create(listeners -> (level, killer, killed, source) -> {
        for (AfterKilledOtherEntity listener : listeners) {
            listener.afterKilledOtherEntity(level, killer, killed, source);
        }
    });

    private ServerEntityCombatEvents() {
    }

    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel level, Entity killer, LivingEntity killed, DamageSource source);
    }
}
