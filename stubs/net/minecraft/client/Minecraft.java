// Stand-in for the host API (Minecraft's client): one in-process client with a player mirror, a screen, the HUD and input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public ClientLevel level;
    public LocalPlayer player;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;
    private ServerPlayer serverPlayer;
    private int windowWidth = 854;
    private int windowHeight = 480;
    private double mouseX = -1;
    private double mouseY = -1;
    private long tickCount;

    private Minecraft() {
    }

    /** The one client, created on first use; the calling thread becomes the client thread. */
    public static synchronized Minecraft getInstance() {
        // This stub creates the client on first call, while Minecraft's getInstance only returns
        // the client built at game start.
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Queues a task for the client thread; it runs during the next tick(). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Replaces the open screen (null closes it): the old one is told it was removed, the new one is laid out. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen;
        gui.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null) {
            // Key bindings do not see presses while a screen has the input.
            KeyMapping.releaseAll();
            screen.init(this, windowWidth, windowHeight);
        }
    }

    // ---- host side: session ----

    /** Joins the server as this player: a packet listener on the player's connection, a level and a local player. */
    public void connect(ServerPlayer serverPlayer) {
        if (connection != null) disconnect();
        this.serverPlayer = serverPlayer;
        connection = new ClientPacketListener(this, serverPlayer.connection.connection);
        level = new ClientLevel(this, serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
        player.mirror();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking.getSender(), this);
    }

    /** One client tick: tasks, packets from the server, the player mirror, END_CLIENT_TICK, then the screen. */
    public void tick() {
        tickCount++;
        runTasks();
        if (connection != null) {
            if (!connection.connection.isConnected()) {
                disconnect();
            } else {
                connection.connection.flushToClient();
                // Receivers hand their work over through execute(); it is done in this same tick.
                runTasks();
                mirrorPlayer();
            }
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        Screen screen = gui.screen;
        if (screen != null) screen.tick();
    }

    /** Leaves the session: DISCONNECT fires, the screen closes, player, level and connection are dropped. */
    public void disconnect() {
        ClientPacketListener old = connection;
        if (old == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        setScreenAndShow(null);
        KeyMapping.releaseAll();
        connection = null;
        player = null;
        level = null;
        serverPlayer = null;
    }

    public long getTickCount() {
        return tickCount;
    }

    private void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    private void mirrorPlayer() {
        ServerLevel serverLevel = serverPlayer.level();
        if (level == null || level.server() != serverLevel) {
            // The player changed dimension: the client gets a new level and player object.
            level = new ClientLevel(this, serverLevel);
            player = new LocalPlayer(level, serverPlayer);
        }
        player.mirror();
    }

    // ---- host side: window and input ----

    public int windowWidth() {
        return windowWidth;
    }

    public int windowHeight() {
        return windowHeight;
    }

    /** Resizes the window; an open screen is laid out again. */
    public void resize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
        if (gui.screen != null) gui.screen.resize(width, height);
    }

    /**
     * Presses a key (the platform's GLFW code, e.g. 71 = G, 257 = Enter, 256 = Escape): an open screen gets it
     * through keyPressed, otherwise the key mappings bound to it get a click. True when something took it.
     */
    public boolean pressKey(int keyCode) {
        Screen screen = gui.screen;
        if (screen != null) return screen.keyPressed(new KeyEvent(keyCode, 0, 0));
        return KeyMapping.click(keyCode);
    }

    /**
     * Types text into the focused text field of the open screen (the first one if none has focus); as a
     * keyboard does, each letter and digit is pressed as its key before its character is typed.
     */
    public boolean type(String text) {
        Screen screen = gui.screen;
        if (screen == null) return false;
        if (!(screen.getFocused() instanceof EditBox)) {
            EditBox box = (EditBox) screen.children().stream()
                    .filter(w -> w instanceof EditBox && w.isActive()).findFirst().orElse(null);
            if (box == null) return false;
            screen.setFocused(box);
        }
        boolean typed = false;
        for (char c : text.toCharArray()) {
            int key = InputConstants.keyOf(c);
            if (key != -1) screen.keyPressed(new KeyEvent(key, 0, 0));
            typed |= screen.charTyped(c);
        }
        return typed;
    }

    /**
     * Clicks the middle of the active widget whose message is {@code label} (else the first whose message
     * contains it). False when there is no screen or no such widget, or the screen did not take the click.
     */
    public boolean click(String label) {
        Screen screen = gui.screen;
        AbstractWidget widget = findWidget(label);
        if (widget == null) return false;
        int[] r = widget.placedRect();
        MouseButtonEvent event = new MouseButtonEvent((r[0] + r[2]) / 2.0, (r[1] + r[3]) / 2.0, new MouseButtonInfo(0, 0));
        boolean handled = screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return handled;
    }

    /** Sets the value (0..1) of the slider whose message matches label, as a drag would. */
    public boolean slide(String label, double value) {
        if (!(findWidget(label) instanceof AbstractSliderButton slider)) return false;
        slider.setValue(value);
        return true;
    }

    /** Moves the pointer over the widget whose message matches label (its tooltip then shows). */
    public boolean hover(String label) {
        AbstractWidget widget = findWidget(label);
        if (widget == null) return false;
        int[] r = widget.placedRect();
        moveMouse((r[0] + r[2]) / 2.0, (r[1] + r[3]) / 2.0);
        return true;
    }

    /** Moves the pointer to a window position. */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (gui.screen != null) gui.screen.mouseMoved(x, y);
    }

    /** Turns the mouse wheel (positive = up) at the pointer, or at the window centre when the pointer is away. */
    public boolean scroll(double amount) {
        Screen screen = gui.screen;
        if (screen == null) return false;
        double x = mouseX < 0 ? windowWidth / 2.0 : mouseX;
        double y = mouseY < 0 ? windowHeight / 2.0 : mouseY;
        return screen.mouseScrolled(x, y, 0, amount);
    }

    /** Drags with the right button by (dx, dy) from the pointer, or from the window centre when the pointer is away. */
    public boolean drag(double dx, double dy) {
        Screen screen = gui.screen;
        if (screen == null) return false;
        double x = mouseX < 0 ? windowWidth / 2.0 : mouseX;
        double y = mouseY < 0 ? windowHeight / 2.0 : mouseY;
        MouseButtonInfo right = new MouseButtonInfo(1, 0);
        boolean pressed = screen.mouseClicked(new MouseButtonEvent(x, y, right), false);
        MouseButtonEvent end = new MouseButtonEvent(x + dx, y + dy, right);
        screen.mouseDragged(end, dx, dy);
        screen.mouseReleased(end);
        return pressed;
    }

    /** Closes the open screen outright (Escape, which asks the screen, is pressKey(256)). */
    public void closeScreen() {
        setScreenAndShow(null);
    }

    // ---- host side: what is shown ----

    /** Draws the open screen once and returns the text it drew, in drawing order. */
    public List<String> screenText() {
        GuiGraphicsExtractor g = renderScreen();
        return g == null ? List.of() : g.lines();
    }

    /** Draws the open screen once into a fresh recorder (null when no screen is open). */
    public GuiGraphicsExtractor renderScreen() {
        Screen screen = gui.screen;
        if (screen == null) return null;
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(windowWidth, windowHeight);
        screen.extractFrame(g, (int) Math.floor(mouseX), (int) Math.floor(mouseY), 0.0F);
        return g;
    }

    /** Draws the registered HUD elements once and returns the text they drew. */
    public List<String> hudText() {
        return renderHud().lines();
    }

    public GuiGraphicsExtractor renderHud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(windowWidth, windowHeight);
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(g, DeltaTracker.ZERO);
        g.extractDeferredElements((int) mouseX, (int) mouseY, 0.0F);
        return g;
    }

    private AbstractWidget findWidget(String label) {
        if (gui.screen == null || label == null) return null;
        // Drawing places the widgets on the window, so the click lands where the player would see them.
        renderScreen();
        List<AbstractWidget> candidates = gui.screen.children().stream()
                .filter(w -> w.isActive() && w.placedRect() != null).toList();
        for (AbstractWidget w : candidates) {
            if (w.getMessage().getString().trim().equals(label.trim())) return w;
        }
        for (AbstractWidget w : candidates) {
            if (w.getMessage().getString().contains(label)) return w;
        }
        return null;
    }
}
