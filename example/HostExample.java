// Example: does the host's part for the mod on the host stand-in in stubs/, and no more. It loads the
// entry points named in fabric.mod.json as the loader would, starts a server on a world folder, joins
// one player whose client runs in this process, and plays typed lines as that player.

import com.evandev.fieldguide.server.progress.FieldGuideProgressManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class HostExample {
    private final MinecraftServer server;
    private final Minecraft client;
    private ServerPlayer player;
    /** Players played with `as`, who join on first use; they have no client of their own. */
    private final Map<String, ServerPlayer> friends = new LinkedHashMap<>();
    /** How many lines of each chat and action-bar list were printed. */
    private final Map<List<Component>, Integer> shown = new IdentityHashMap<>();
    private List<String> hudShown = List.of();
    private List<String> screenShown = List.of();
    private List<String> nearShown = List.of();

    private HostExample(Path world) throws ReflectiveOperationException, IOException {
        // The loader's part: main entry points first, then client ones.
        JsonObject mod;
        try (var in = HostExample.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        client = Minecraft.getInstance();
        server = new MinecraftServer(world);
        server.start();
        player = server.getPlayerList().join("Alex", UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)));
        server.getPlayerList().setPermissionLevel(player.getUUID(), 2);
        client.connect(player);
        tick(20);
    }

    public static void main(String[] args) throws Exception {
        HostExample example = new HostExample(Path.of(args.length > 0 ? args[0] : "run/world"));
        example.show();
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isEmpty()) continue;
            // Only typed text keeps its trailing spaces, as a text box takes them.
            if (!line.startsWith("type ")) line = line.stripTrailing();
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                example.play(line);
            } catch (RuntimeException failure) {
                System.out.println("! " + failure.getMessage());
            }
            example.show();
        }
        example.quit();
    }

    private void play(String line) {
        String[] words = line.split(" ");
        switch (line.startsWith("/") ? "/" : words[0]) {
            case "/" -> player.connection.handleCommand(line.substring(1));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "give" -> give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "use" -> report(player.useItem(InteractionHand.MAIN_HAND) != InteractionResult.FAIL, "it can't be used now");
            case "useon" -> player.useItemOn(at(words));
            case "setblock" -> setBlock(at(words), words[4]);
            case "release" -> player.releaseUsingItem();
            case "tp" -> player.teleportTo(number(words[1]), number(words[2]), number(words[3]));
            case "look" -> player.lookAt(new Vec3(number(words[1]), number(words[2]), number(words[3])));
            case "spawn" -> spawn(words[1], new Vec3(number(words[2]), number(words[3]), number(words[4])));
            case "kill" -> lookedAt().hurtServer(player.level(), DamageSource.playerAttack(player), Float.MAX_VALUE);
            case "scan" -> FieldGuideProgressManager.getInstance().scan(player, lookedAt());
            case "tame" -> tame();
            case "sneak" -> player.setShiftKeyDown(words[1].equals("on"));
            case "weather" -> player.level().setWeather(!words[1].equals("clear"), words[1].equals("thunder"));
            case "tooltip" -> tooltip();
            case "render" -> render();
            case "key" -> key(words[1]);
            case "press" -> report(client.pressKey(Integer.parseInt(words[1])), "nothing took key " + words[1]);
            case "scroll" -> report(client.scroll(number(words[1])), "nothing scrolled");
            case "drag" -> report(client.drag(number(words[1]), number(words[2])), "nothing dragged");
            case "slide" -> slide(line.substring(6, line.lastIndexOf(' ')), number(words[words.length - 1]));
            case "click" -> report(client.click(line.substring(6)), "no widget " + line.substring(6));
            case "type" -> report(client.type(line.substring(5)), "no focused text box");
            case "close" -> client.closeScreen();
            case "as" -> as(words[1], line.substring(4 + words[1].length()));
            default -> player.connection.handleChat(line);
        }
        tick(2);
    }

    /** Twenty ticks a second, as a game runs, so that replies from other threads have time to come back. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            client.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Plays the line as the named friend, who joins on first use where Alex stands; `disconnect` makes them leave. */
    private void as(String name, String line) {
        if (line.equals("disconnect")) {
            ServerPlayer friend = friends.remove(name);
            if (friend == null) throw new IllegalStateException(name + " is not in the game");
            server.getPlayerList().remove(friend);
            return;
        }
        ServerPlayer self = player;
        player = friends.computeIfAbsent(name, key -> {
            ServerPlayer friend = server.getPlayerList().join(key, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)));
            friend.teleportTo(self.getX(), self.getY(), self.getZ());
            return friend;
        });
        try {
            play(line);
        } finally {
            player = self;
        }
    }

    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(id(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        var inventory = player.getInventory();
        inventory.add(new ItemStack(item, count));
        // The stack is taken in hand, as a player would pick its hotbar slot.
        for (int slot = 0; slot < 9; slot++) {
            if (inventory.getItem(slot).is(item)) {
                inventory.setSelectedSlot(slot);
                break;
            }
        }
    }

    private void spawn(String id, Vec3 at) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id(id));
        if (type == null) throw new IllegalArgumentException("unknown entity " + id);
        Entity entity = type.create(player.level(), EntitySpawnReason.COMMAND);
        entity.setPos(at.x, at.y, at.z);
        player.level().addFreshEntity(entity);
    }

    private void setBlock(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getValue(id(id));
        if (block == null) throw new IllegalArgumentException("unknown block " + id);
        player.level().setBlock(pos, block.defaultBlockState(), 3);
    }

    private void tame() {
        if (!(lookedAt() instanceof TamableAnimal pet)) throw new IllegalStateException("that can't be tamed");
        pet.setOwner(player);
    }

    /** The held stack's tooltip, as hovering it shows. */
    private void tooltip() {
        for (Component line : player.getMainHandItem().getTooltipLines(Item.TooltipContext.EMPTY, client.player, TooltipFlag.NORMAL)) {
            System.out.println("[tooltip] " + line.getString());
        }
    }

    /** Draws the living things near the player once through their registered renderers. */
    private void render() {
        for (Entity entity : near()) {
            var drawn = EntityRenderers.render(entity, 0);
            String name = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
            for (var model : drawn.models) {
                System.out.println("[render] " + name + ": " + model.model().root().getAllParts().size() + " parts, "
                        + model.renderType().texture() + ", tint " + Integer.toHexString(model.tintColor()));
            }
            drawn.nameTags.forEach(tag -> System.out.println("[render] " + name + " tag: " + tag));
        }
    }

    /** The nearest living entity within 32 blocks that the player's view ray passes through. */
    private LivingEntity lookedAt() {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1).scale(32));
        Optional<LivingEntity> target = StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
                .filter(entity -> entity != player && entity instanceof LivingEntity living && living.isAlive()
                        && hits(entity, eye, end))
                .map(LivingEntity.class::cast)
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)));
        return target.orElseThrow(() -> new IllegalStateException("nothing looked at"));
    }

    private static boolean hits(Entity entity, Vec3 from, Vec3 to) {
        var box = entity.getBoundingBox().inflate(0.3);
        for (int step = 0; step <= 128; step++) {
            Vec3 point = from.add(to.subtract(from).scale(step / 128.0));
            if (box.contains(point)) return true;
        }
        return false;
    }

    private void key(String name) {
        KeyMapping mapping = KeyMapping.registered().stream()
                .filter(key -> key.getName().endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key " + name));
        client.pressKey(mapping.getKey());
    }

    private void slide(String label, double value) {
        report(client.slide(label, value), "no slider " + label);
    }

    private static void report(boolean done, String otherwise) {
        if (!done) System.out.println("! " + otherwise);
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static BlockPos at(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    private static Identifier id(String word) {
        return Identifier.parse(word.contains(":") ? word : "minecraft:" + word);
    }

    /** The living things within 16 blocks, nearest first, at most eight. */
    private List<Entity> near() {
        return StreamSupport.stream(player.level().getAllEntities().spliterator(), false)
                .filter(entity -> entity != player && entity instanceof LivingEntity && entity.isAlive()
                        && entity.distanceToSqr(player) < 16 * 16)
                .sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(player))).limit(8).toList();
    }

    private void print(String tag, List<Component> lines) {
        for (int i = shown.getOrDefault(lines, 0); i < lines.size(); i++) System.out.println(tag + lines.get(i).getString());
        shown.put(lines, lines.size());
    }

    /** What the player would see: new chat and action-bar lines (the friends' too), the HUD, and the open screen. */
    private void show() {
        print("[chat] ", player.chatMessages);
        print("[action bar] ", player.actionBarMessages);
        friends.forEach((name, friend) -> {
            print("[chat " + name + "] ", friend.chatMessages);
            print("[action bar " + name + "] ", friend.actionBarMessages);
        });
        // The HUD and the open screen are shown again only when their text changed.
        List<String> hud = client.hudText();
        if (!hud.equals(hudShown)) hud.forEach(text -> System.out.println("[hud] " + text));
        hudShown = hud;
        List<String> screen = client.gui.screen() == null ? List.of() : client.screenText();
        if (!screen.equals(screenShown) && client.gui.screen() != null) {
            System.out.println("[screen " + client.gui.screen().getClass().getSimpleName() + "]");
            screen.forEach(text -> System.out.println("  " + text));
        }
        screenShown = screen;
        // Living things in sight range, so that the player knows where to look.
        List<String> near = near().stream()
                .map(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath() + " at "
                        + entity.blockPosition().getX() + " " + entity.blockPosition().getY() + " " + entity.blockPosition().getZ())
                .toList();
        if (!near.equals(nearShown)) near.forEach(text -> System.out.println("[near] " + text));
        nearShown = near;
        BlockPos at = player.blockPosition();
        ItemStack held = player.getMainHandItem();
        // The held item's cooldown and the active effects, in seconds left.
        int cooldown = player.getCooldowns().remainingTicks(held);
        String effects = player.getActiveEffects().stream()
                .map(effect -> effect.getEffect().value() + " " + (effect.getDuration() + 19) / 20 + " s").collect(Collectors.joining(", "));
        System.out.println("[player] at " + at.getX() + " " + at.getY() + " " + at.getZ() + ", holding "
                + (held.isEmpty() ? "nothing" : held.getCount() + " " + BuiltInRegistries.ITEM.getKey(held.getItem()))
                + (cooldown > 0 ? " (cooldown " + (cooldown + 19) / 20 + " s)" : "")
                + (effects.isEmpty() ? "" : ", effects: " + effects));
    }

    private void quit() {
        client.disconnect();
        server.stop();
        System.out.println("stopped");
    }
}
