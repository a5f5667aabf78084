// Stand-in for the host API (Minecraft's Player): a named living entity with inventory, game mode, abilities, food and cooldowns.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private GameType gameMode = GameType.SURVIVAL;

    public final InventoryMenu inventoryMenu;
    /** The open menu; the inventory menu when nothing else is open. */
    public AbstractContainerMenu containerMenu;

    public Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    /** The player's name; the mod keys spirits by it. */
    public String getScoreboardName() {
        return name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    // ---- game mode ----

    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode and the abilities that go with it; false when it was that mode already. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        boolean creative = mode == GameType.CREATIVE;
        boolean spectator = mode == GameType.SPECTATOR;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || creative && abilities.flying;
        abilities.instabuild = creative;
        // False only for spectator here; Minecraft also clears it in adventure mode.
        abilities.mayBuild = !spectator;
        noPhysics = spectator;
        return true;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only the ability flag is checked; Minecraft also spares players damage kinds turned off
        // by game rules, such as fall or fire damage.
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.bypassesInvulnerability();
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getEquipped(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setEquipped(slot, stack);
    }

    // ---- menus ----

    /** Host: opens another container menu. */
    public void openMenu(AbstractContainerMenu menu) {
        containerMenu = menu;
    }

    /** Host: closes the open menu (back to the inventory menu). */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    // ---- ticking ----

    /** Flying players do not fall. */
    @Override
    protected void applyMovement() {
        boolean gravity = isNoGravity();
        if (abilities.flying) setNoGravity(true);
        super.applyMovement();
        setNoGravity(gravity);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    /** Host: brings a dead player back with full health and food. */
    public void respawn() {
        revive();
        foodData.setFoodLevel(20);
        foodData.setSaturation(5.0F);
    }

    /**
     * Host (client mirror): copies position, rotation, movement, flags, game mode, health, food and
     * inventory from another player object.
     */
    public void copyStateFrom(Player other) {
        setPos(other.getX(), other.getY(), other.getZ());
        setYRot(other.getYRot());
        setXRot(other.getXRot());
        setYBodyRot(other.getYBodyRot());
        setYHeadRot(other.getYHeadRot());
        setDeltaMovement(other.getDeltaMovement());
        setOnGround(other.onGround());
        setShiftKeyDown(other.isShiftKeyDown());
        setGameMode(other.gameMode());
        abilities.invulnerable = other.abilities.invulnerable;
        abilities.flying = other.abilities.flying;
        setAbsorptionAmount(other.getAbsorptionAmount());
        setHealth(other.getHealth());
        foodData.setFoodLevel(other.foodData.getFoodLevel());
        foodData.setSaturation(other.foodData.getSaturationLevel());
        inventory.replaceWith(other.inventory);
        copyUseItemFrom(other);
    }
}
