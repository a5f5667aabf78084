// Stand-in for the host API (Minecraft's ServerPlayer): the server's player, keeping the messages it was sent for the host.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Set by PlayerList when the player joins. */
    public ServerGamePacketListenerImpl connection;
    /** Everything shown in the player's chat (system and chat messages), oldest first. */
    public final List<Component> chatMessages = new CopyOnWriteArrayList<>();
    /** Everything shown above the player's hotbar, oldest first. */
    public final List<Component> actionBarMessages = new CopyOnWriteArrayList<>();
    private ClientInformation clientInformation = ClientInformation.createDefault();

    /** Starts at the level's spawn point. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID id) {
        super(level, name, id);
        this.server = server;
        if (level != null) {
            BlockPos spawn = level.getSharedSpawnPos();
            setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /** Host: the settings the client sent (language). */
    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
    }

    // ---- messages ----

    public void sendSystemMessage(Component message) {
        chatMessages.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) actionBarMessages.add(message);
        else chatMessages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        actionBarMessages.add(message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** A player chat line shown to this player. */
    public void sendChatMessage(Component message) {
        chatMessages.add(message);
    }

    // ---- host actions ----

    /** Host: right-click on the top face of a block: fires UseBlockCallback.EVENT with the main hand. */
    public InteractionResult useItemOn(BlockPos pos) {
        Vec3 location = new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        BlockHitResult hit = new BlockHitResult(location, pos);
        // A PASS result ends the click here; the game would go on to use the block, then the item.
        return UseBlockCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, hit);
    }

    /** Host: right-click with the item in hand (Item.use); a spyglass starts being used. */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isSpectator()) return InteractionResult.PASS;
        return stack.getItem().use(level(), this, hand);
    }

    /** Host: a melee hit on another entity with this player's attack damage. */
    public boolean attack(Entity target) {
        if (!(target instanceof LivingEntity living) || isSpectator() || !isAlive()) return false;
        // Only the attack damage attribute counts here; the game also scales it by the attack
        // cooldown and adds critical and enchantment damage.
        return living.hurtServer(level(), DamageSource.playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Host: moves and turns the player. */
    public void teleportTo(double x, double y, double z, float yRot, float xRot) {
        teleportTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }
}
