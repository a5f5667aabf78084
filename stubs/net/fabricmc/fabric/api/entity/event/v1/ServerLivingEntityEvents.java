// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.entity.event.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ServerLivingEntityEvents {
    public static Event<ServerLivingEntityEvents.AfterDeath> AFTER_DEATH = null;
    public static Event<ServerLivingEntityEvents.AllowDamage> ALLOW_DAMAGE = null;
    public interface AfterDeath {
        void afterDeath(LivingEntity a0, DamageSource a1);
    }
    public interface AllowDamage {
        boolean allowDamage(LivingEntity a0, DamageSource a1, float a2);
    }
}
