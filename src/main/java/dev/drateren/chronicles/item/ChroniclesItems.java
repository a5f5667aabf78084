/*
 * Registers two single-stack items, a glinting lantern and a field notebook, in the item registry
 * while the class is initialised, and hooks up camp events through register. Calling register
 * initialises the class first, so both static fields are registered, lantern then notebook, before
 * FieldCampEvents.register runs.
 */
package dev.drateren.chronicles.item;

import dev.drateren.chronicles.research.FieldCampEvents;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ChroniclesItems {
    public static final String LANTERN_ID = "drateren_chronicles:wayfarer_lantern";
    /**
     * Twenty ticks per second times sixty gives 1200 ticks, which is one minute of game time at
     * the normal tick rate.
     */
    public static final int LANTERN_COOLDOWN_TICKS = 20 * 60;
    public static final Item WAYFARER_LANTERN = registerLantern();
    public static final Item FIELD_NOTEBOOK = registerNotebook();
    private ChroniclesItems(){}
    public static void register(){ FieldCampEvents.register(); }
    private static Item registerNotebook(){ ResourceKey<Item> key=ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("drateren_chronicles","field_notebook")); return Registry.register(BuiltInRegistries.ITEM,key,new FieldNotebookItem(new Item.Properties().setId(key).stacksTo(1))); }
    private static Item registerLantern(){ResourceKey<Item> key=ResourceKey.create(Registries.ITEM,Identifier.fromNamespaceAndPath("drateren_chronicles","wayfarer_lantern"));return Registry.register(BuiltInRegistries.ITEM,key,new Item(new Item.Properties().setId(key).stacksTo(1).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE,true)){@Override public InteractionResult use(Level level,Player player,InteractionHand hand){ItemStack stack=player.getItemInHand(hand);if(!player.isAlive()||player.isSpectator()||player.getCooldowns().isOnCooldown(stack))return InteractionResult.FAIL;if(!level.isClientSide()){player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,400,0));player.addEffect(new MobEffectInstance(MobEffects.SPEED,200,0));player.getCooldowns().addCooldown(stack,LANTERN_COOLDOWN_TICKS);}return InteractionResult.SUCCESS;}});}
}
