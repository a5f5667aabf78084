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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

public class Mob extends LivingEntity {
    public static AttributeSupplier.Builder createMobAttributes() { return null; }
    protected void checkDespawn() { }
    public PathNavigation getNavigation() { return null; }
    public LivingEntity getTarget() { return null; }
    public void setCanPickUpLoot(boolean a0) { }
    public void setPersistenceRequired() { }
    public void setTarget(LivingEntity a0) { }
}
