// Stand-in for the host API (Fabric API living entity events): ALLOW_DAMAGE (false from any listener cancels) and AFTER_DEATH.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Defines only ALLOW_DAMAGE and AFTER_DEATH, whereas Fabric also has events such as ALLOW_DEATH.
 */
public final class ServerLivingEntityEvents {
    public static final Event<AllowDamage> ALLOW_DAMAGE = Event.create(listeners -> (entity, source, amount) -> {
        for (AllowDamage listener : listeners) {
            if (!listener.allowDamage(entity, source, amount)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<AfterDeath> AFTER_DEATH = Event.create(listeners -> (entity, source) -> {
        for (AfterDeath listener : listeners) {
            listener.afterDeath(entity, source);
        }
    });

    private ServerLivingEntityEvents() {
    }

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource source);
    }
}
