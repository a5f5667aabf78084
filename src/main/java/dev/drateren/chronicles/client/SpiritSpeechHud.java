/*
 * Shows spirit speech as a card drawn just before the chat HUD element. accept queues incoming
 * speech unless speech is turned off, which clears the queue, or the journal's conversation tab is
 * open. tick moves the queue forward with a millisecond clock and a flag saying whether a card
 * could be shown. render draws the queue's current entry, faded by its opacity and the user's
 * opacity setting. bounds places the card from the user's position settings, and effectiveScale
 * shrinks it on short screens. renderCard lays the card out in virtual coordinates that the scale
 * maps back onto the real screen.
 */
package dev.drateren.chronicles.client;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;

final class SpiritSpeechHud {
    private static final SpiritSpeechQueue QUEUE = new SpiritSpeechQueue();

    /**
     * Monotonic milliseconds from nanoTime. Each call into the queue gets its time from here, so
     * offers, advances and fades share one time base.
     */
    private static long clock() {
        return System.nanoTime() / 1_000_000L;
    }

    private static KeyMapping journalKey;
    private static boolean registered;

    /**
     * The key is refreshed on every call, but the HUD element is attached only on the first.
     */
    static void register(KeyMapping key) {
        journalKey = key;
        if (registered) return;
        registered = true;
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("drateren_chronicles", "spirit_speech"),
                SpiritSpeechHud::render
        );
    }

    static void accept(String title, int color, String text, int ttlMs) {
        if (!ClientUiSettings.snapshot().speechVisible()) { clear(); return; }
        var screen = Minecraft.getInstance().gui.screen();
        // Speech that arrives while the journal shows the conversation tab is dropped rather than
        // queued.
        if (screen instanceof SpiritDialogScreen journal
                && journal.tab() == SpiritDialogScreen.Tab.CONVERSATION) return;
        QUEUE.offer(title, color, text, ttlMs, clock());
    }

    static void tick(Minecraft client) {
        // With no player or level, or with speech turned off, the queue is emptied instead of
        // advanced.
        if (client.player == null || client.level == null
                || !ClientUiSettings.snapshot().speechVisible()) { clear(); return; }
        QUEUE.advance(clock(), displayAllowed(client));
    }

    /**
     * The card is allowed only when no screen or overlay is open and the HUD isn't hidden.
     */
    static boolean displayAllowed(Minecraft client) {
        return ClientUiSettings.snapshot().speechVisible()
                && client.player != null && client.level != null
                && client.gui.screen() == null && client.gui.overlay() == null
                && !client.gui.hud.isHidden();
    }

    static void clear() { QUEUE.clear(); }
    static List<String> texts() { return QUEUE.texts(); }
    static int size() { return QUEUE.size(); }

    record Bounds(int x, int y, int width, int height) {}

    /**
     * Width is half the screen minus 20, clamped to 96–260; a 480-wide screen gives 220. Height is
     * 44 plus 10 per line, with lines clamped to 1–4, so it ranges from 54 to 84. The position
     * settings are multiplied by the free space between the margins. With a 480-wide screen and a
     * 220-wide card, the free width is 236, and a setting of 0.5 gives x = 12 + 118 = 130.
     * Vertically, 92 pixels at the bottom are kept out of the free space.
     */
    static Bounds bounds(int screenWidth, int screenHeight, int lines) {
        int width = Math.min(260, Math.max(96, screenWidth / 2 - 20));
        int clampedLines = Math.clamp(lines, 1, MAX_LINES);
        int height = 34 + 10 + clampedLines * 10;
        var p = ClientUiSettings.snapshot();
        int x = AXIS_MARGIN + (int) Math.round(Math.max(0, screenWidth - width - AXIS_MARGIN * 2) * p.speechHorizontal());
        int y = 28 + (int) Math.round(Math.max(0, screenHeight - CONTROL_RESERVE - height - 28) * p.speechVertical());
        return new Bounds(x, y, width, height);
    }

    private static final int AXIS_MARGIN = 12;

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        if (!displayAllowed(client)) return;
        SpiritSpeechQueue.Visible active = QUEUE.current();
        if (active == null) return;
        // The entry's own fade and the user's opacity setting multiply. If the product is zero or
        // less, nothing is drawn.
        float opacity = active.opacity(clock()) * (float) ClientUiSettings.snapshot().speechOpacity();
        if (opacity <= 0.0F) return;
        float scale = effectiveScale(g.guiWidth(), g.guiHeight());

        // The try/finally restores the matrix even if drawing throws, so the scale can't leak into
        // later HUD elements.
        g.pose().pushMatrix();
        try {
            g.pose().scale(scale, scale);
            renderCard(g, client, active, opacity, scale);
        } finally {
            g.pose().popMatrix();
        }
    }

    private static final int CONTROL_RESERVE = 92;
    private static final int MAX_LINES = 4;
    private static final int MIN_VIRTUAL_CARD_HEIGHT = 156;
    private static final int RENDERED_CARD_HEIGHT = 84;
    private static final float MIN_SCALE = 0.4F;

    /**
     * maxScale lets a full 84-pixel card fit above 156 pixels of the screen. At a height of 240
     * that gives (240 − 156)/84 = 1.0, and at 200 about 0.52. The 0.4 floor wins even when
     * maxScale is lower.
     */
    static float effectiveScale(int width, int height) {
        float maxScale = (height - MIN_VIRTUAL_CARD_HEIGHT) / (float) RENDERED_CARD_HEIGHT;
        return Math.max(MIN_SCALE, Math.min((float) ClientUiSettings.snapshot().speechScale(), maxScale));
    }

    private static void renderCard(GuiGraphicsExtractor g, Minecraft client, SpiritSpeechQueue.Visible active,
                                   float opacity, float scale) {
        SpiritSpeechQueue.Speech speech = active.speech();
        // Dividing by the scale makes virtual coordinates cover the whole real screen once the
        // matrix is scaled. Only the area above the 92-pixel reserve is scaled, and the reserve is
        // added back unscaled. For example, a height of 300 at scale 0.5 gives 208/0.5 + 92 = 508.
        int virtualWidth = (int) (g.guiWidth() / scale);
        int virtualHeight = (int) ((g.guiHeight() - CONTROL_RESERVE) / scale + CONTROL_RESERVE);
        // Card width doesn't depend on the line count, so this provisional box fixes the wrap
        // width. The final bounds call only sets the height.
        Bounds provisional = bounds(virtualWidth, virtualHeight, MAX_LINES);
        var font = client.font;
        // Show at most MAX_LINES wrapped lines; the last one gets an ellipsis when text is cut off.
        List<FormattedText> wrapped = font.splitIgnoringLanguage(Component.literal(speech.text()), provisional.width() - 24);
        int count = Math.min(MAX_LINES, wrapped.size());
        Bounds b = bounds(virtualWidth, virtualHeight, count);
        int x = b.x();
        int y = b.y();
        int w = b.width();
        int h = b.height();
        int accent = lighten(speech.color());

        // These fills draw, in order, a drop shadow offset by 3–4 pixels and a border whose
        // corners are notched by two overlapping rectangles. Then come the dark inner panel and a
        // two-pixel accent bar down the left edge.
        g.fill(x + 4, y + 4, x + w + 3, y + h + 3, tint(0x211C25, 0.48F * opacity));
        g.fill(x + 2, y, x + w - 2, y + h, tint(0x887085, opacity));
        g.fill(x, y + 2, x + w, y + h - 2, tint(0x887085, opacity));
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, tint(0x302934, 0.96F * opacity));
        g.fill(x + 2, y + 3, x + 4, y + h - 3, tint(accent, opacity));

        portrait(g, x + 10, y + 7, speech.color(), opacity);
        String title = font.plainSubstrByWidth(speech.title(), w - 46);
        g.text(font, title, x + 35, y + 12, tint(accent, opacity), false);

        for (int i = 0; i < count; i++) {
            String line = wrapped.get(i).getString();
            // Only the last shown line gets the ellipsis, and only when more wrapped lines were
            // cut off. It is trimmed to w − 34 to leave room.
            if (i == count - 1 && wrapped.size() > count) {
                line = font.plainSubstrByWidth(line, w - 34) + "\u2026";
            }
            g.text(font, line, x + 12, y + 30 + i * 10, tint(0xF4E9D8, opacity), false);
        }

        // The label falls back to "G" while register has not yet supplied a key.
        Component key = journalKey == null ? Component.literal("G") : journalKey.getTranslatedKeyMessage();
        g.text(
                font,
                Component.translatable("hud.drateren_chronicles.history", key),
                x + 12,
                y + h - 13,
                tint(0xB7B5A2, opacity),
                false
        );
    }

    /**
     * Draws an 18 by 17 pixel icon of the hooded figure in the model's material colours, with the
     * eyes in the speaker's colour.
     */
    private static void portrait(GuiGraphicsExtractor g, int x, int y, int color, float alpha) {
        int cloth = tint(SpiritMaterials.CLOTH, alpha);
        int patch = tint(SpiritMaterials.PATCH, alpha);
        int lining = tint(SpiritMaterials.LINING, alpha);
        int eye = tint(color, alpha);
        g.fill(x + 5, y, x + 13, y + 2, cloth);
        g.fill(x + 3, y + 2, x + 15, y + 11, cloth);
        g.fill(x + 5, y + 4, x + 13, y + 10, lining);
        g.fill(x + 6, y + 6, x + 8, y + 8, eye);
        g.fill(x + 10, y + 6, x + 12, y + 8, eye);
        g.fill(x + 13, y + 2, x + 15, y + 6, patch);
        g.fill(x + 4, y + 11, x + 14, y + 15, cloth);
        g.fill(x + 3, y + 14, x + 7, y + 17, cloth);
        g.fill(x + 10, y + 14, x + 14, y + 16, cloth);
        g.fill(x + 11, y + 12, x + 14, y + 14, patch);
        g.fill(x + 8, y + 12, x + 9, y + 15, tint(SpiritMaterials.STITCH, alpha));
    }

    /**
     * Moves each channel halfway toward (255, 235, 218). For example, black becomes (127, 117,
     * 109), using integer division.
     */
    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        return ((r + 255) / 2 << 16) | ((green + 235) / 2 << 8) | ((blue + 218) / 2);
    }

    /**
     * Maps an alpha of 0–1 onto the top byte, clamped to 0–255, and keeps the low 24 colour bits;
     * 0.5 gives 0x7F. The shift binds tighter than the OR, so the two parts combine as intended.
     */
    private static int tint(int rgb, float alpha) {
        return Math.clamp((int) (alpha * 255.0F), 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    private SpiritSpeechHud() {}
}
