// Stand-in for the host API (Minecraft's LivingEntity): health, attributes, effects, equipment, item use and damage with Fabric's events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health, absorption, base attributes, effects, equipment and item-use state in plain fields
 * and maps. Damage and death go through Fabric's events, and each tick runs effects and item use
 * before an AI step that is empty here. Much of Minecraft's attribute-modifier, combat and
 * item-callback logic is reduced to fixed rules in this stub.
 */
public class LivingEntity extends Entity {
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final Map<Holder<Attribute>, Double> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean dead;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private int ticksUsingItem;
    private float yBodyRot;
    private float yHeadRot;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = FabricDefaultAttributeRegistry.get(type);
        if (supplier != null) attributes.putAll(supplier.baseValues());
        health = (float) getAttributeBaseValue(Attributes.MAX_HEALTH);
    }

    /** Base attributes every living entity has. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR);
    }

    // ---- attributes ----

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        Double base = attributes.get(attribute);
        return base != null ? base : attribute.value().getDefaultValue();
    }

    /** Host: sets an attribute's base value (lowering max health clamps the health). */
    public void setAttributeBaseValue(Holder<Attribute> attribute, double value) {
        attributes.put(attribute, value);
        if (Attributes.MAX_HEALTH.equals(attribute)) setHealth(getHealth());
    }

    /** Base value plus equipment: the main-hand weapon adds attack damage, worn armour adds armour, Speed adds 20% per level. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        // Only these three fixed bonuses are applied. Unlike Minecraft's attribute map, other
        // modifiers from items or effects are never counted.
        double value = getAttributeBaseValue(attribute);
        if (Attributes.ATTACK_DAMAGE.equals(attribute)) {
            value += getMainHandItem().getItem().getAttackDamageBonus();
        } else if (Attributes.ARMOR.equals(attribute)) {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack worn = getItemBySlot(slot);
                if (worn.getItem().getEquipmentSlot() == slot) value += worn.getItem().getArmorValue();
            }
        } else if (Attributes.MOVEMENT_SPEED.equals(attribute)) {
            MobEffectInstance speed = effects.get(MobEffects.SPEED);
            if (speed != null) value *= 1.0 + 0.2 * (speed.getAmplifier() + 1);
        }
        return value;
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ---- health and damage ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        absorption = Math.max(0.0F, amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    /**
     * Server-side damage: skipped when invulnerable or already dead, cancelled when any
     * ServerLivingEntityEvents.ALLOW_DAMAGE listener says false; armour (4% per point, up to 80%)
     * and absorption reduce it; lethal damage kills.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Armour here cuts a flat 4% per point, capped at 20 points. It ignores the toughness and
        // damage amount that Minecraft's formula uses, and no hurt cooldown, Resistance or
        // enchantment reduction applies.
        float dealt = source.bypassesInvulnerability() ? amount
                : amount * (1.0F - Math.min(20, getArmorValue()) / 25.0F);
        float absorbed = Math.min(absorption, dealt);
        absorption -= absorbed;
        dealt -= absorbed;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker && attacker != this) lastHurtByMob = attacker;
        setHealth(health - dealt);
        if (isDeadOrDying()) die(level, source);
        return true;
    }

    public boolean hurtClient(DamageSource source) {
        return false;
    }

    /**
     * Fires ServerLivingEntityEvents.AFTER_DEATH, then AFTER_KILLED_OTHER_ENTITY when the source
     * names an entity; non-players are then removed (players stay dead until respawned).
     */
    protected void die(ServerLevel level, DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0.0F;
        stopUsingItem();
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        Entity killer = source.getEntity();
        if (killer != null) {
            ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(level, killer, this, source);
        }
        // Minecraft removes a dead mob only after its death animation; this stub removes it at
        // once.
        if (!(this instanceof Player)) setRemoved(RemovalReason.KILLED);
    }

    /** Host: lethal damage that ignores invulnerability (still subject to ALLOW_DAMAGE). */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, DamageSource.kill(), Float.MAX_VALUE);
    }

    /** Host: brings a dead entity back with full health and no effects. */
    protected void revive() {
        dead = false;
        effects.clear();
        absorption = 0;
        health = getMaxHealth();
        setDeltaMovement(0, 0, 0);
        resetFallDistance();
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) {
        if (!isAlive()) return false;
        MobEffectInstance old = effects.get(instance.getEffect());
        // A weaker effect is dropped here, whereas Minecraft can keep it hidden under the stronger
        // one until that ends.
        if (old != null && old.getAmplifier() > instance.getAmplifier()) return false;
        effects.put(instance.getEffect(), instance);
        if (MobEffects.ABSORPTION.equals(instance.getEffect())) {
            absorption = Math.max(absorption, 4.0F * (instance.getAmplifier() + 1));
        }
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (MobEffects.ABSORPTION.equals(effect)) absorption = 0;
        return effects.remove(effect) != null;
    }

    private void tickEffects() {
        effects.values().removeIf(instance -> {
            boolean ended = !instance.tick();
            if (ended && MobEffects.ABSORPTION.equals(instance.getEffect())) absorption = 0;
            return ended;
        });
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- item use (held right-click) ----

    /** Starts using the item in the hand (e.g. looking through a spyglass). */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        int duration = stack.getItem().getUseDuration();
        useItemRemaining = duration > 0 ? duration : 72000;
        ticksUsingItem = 0;
    }

    /** Lets go of the used item. */
    public void releaseUsingItem() {
        // Unlike Minecraft, the item's release behaviour, such as a bow firing, is not run; use
        // just stops.
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        ticksUsingItem = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? ticksUsingItem : 0;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    /** Host (client mirror): takes over the other entity's item-use state. */
    protected void copyUseItemFrom(LivingEntity other) {
        useItem = other.useItem.copy();
        usedHand = other.usedHand;
        useItemRemaining = other.useItemRemaining;
        ticksUsingItem = other.ticksUsingItem;
    }

    private void tickUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(usedHand);
        if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, useItem)) {
            stopUsingItem();
            return;
        }
        ticksUsingItem++;
        // No per-tick item callback or finishing step, such as eating, runs here. Reaching zero
        // only stops use, unlike Minecraft.
        if (--useItemRemaining <= 0) stopUsingItem();
    }

    // ---- sight and rotation ----

    /**
     * True when a clip from this entity's eyes to the other's eyes hits no block and the other is
     * within range blocks.
     */
    public boolean hasLineOfSight(Entity other, ClipContext.Block block, ClipContext.Fluid fluid, double range) {
        if (other.level() != level() || level() == null) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (from.distanceToSqr(to) > range * range) return false;
        BlockHitResult hit = level().clip(new ClipContext(from, to, block, fluid, this));
        return hit == null || hit.getType() == HitResult.Type.MISS;
    }

    public boolean hasLineOfSight(Entity other) {
        return hasLineOfSight(other, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, 128.0);
    }

    public float getYBodyRot() {
        return yBodyRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /**
     * Empty here, so colliding entities are never pushed, unlike Minecraft.
     */
    protected void doPush(Entity entity) {
    }

    // ---- ticking and saving ----

    /** Moves, then runs effects, item use and (on the server, while alive) the AI step. */
    @Override
    public void tick() {
        super.tick();
        tickEffects();
        tickUsingItem();
        if (level() != null && !level().isClientSide() && isAlive()) serverAiStep();
    }

    /** Per-tick server behaviour of the entity kind (mobs steer here). */
    protected void serverAiStep() {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only health and absorption are saved. Minecraft also saves active effects and
        // attributes, which this stub neither writes nor reads.
        out.putFloat("Health", health);
        out.putFloat("AbsorptionAmount", absorption);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        health = Math.max(0.0F, Math.min(getMaxHealth(), in.getFloatOr("Health", getMaxHealth())));
        absorption = in.getFloatOr("AbsorptionAmount", 0);
    }
}
