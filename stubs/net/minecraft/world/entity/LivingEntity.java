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
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;

public class LivingEntity extends Entity {
    public boolean addEffect(MobEffectInstance a0) { return false; }
    protected void doPush(Entity a0) { }
    public int getArmorValue() { return 0; }
    public double getAttributeValue(Holder<Attribute> a0) { return 0.0; }
    public float getHealth() { return 0f; }
    public ItemStack getItemBySlot(EquipmentSlot a0) { return null; }
    public ItemStack getItemInHand(InteractionHand a0) { return null; }
    public ItemStack getMainHandItem() { return null; }
    public float getMaxHealth() { return 0f; }
    public ItemStack getOffhandItem() { return null; }
    public int getTicksUsingItem() { return 0; }
    public ItemStack getUseItem() { return null; }
    public boolean hasLineOfSight(Entity a0, ClipContext.Block a1, ClipContext.Fluid a2, double a3) { return false; }
    protected boolean hurtClient(DamageSource a0) { return false; }
    protected boolean hurtServer(ServerLevel a0, DamageSource a1, float a2) { return false; }
    public boolean isUsingItem() { return false; }
    public void setYBodyRot(float a0) { }
    public void setYHeadRot(float a0) { }
}
