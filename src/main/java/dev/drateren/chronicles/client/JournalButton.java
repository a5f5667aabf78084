/*
 * A Minecraft `Button` that draws itself as a flat tab, with an optional item icon and a
 * single-line label cut to fit. Its nested builder collects bounds, tooltip, accent colour,
 * selected state and icon. `build` then hands the builder itself to the private constructor, which
 * reads every value back from it.
 */
package dev.drateren.chronicles.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class JournalButton extends Button {
    private final int accent;
    private final boolean selected;
    private final ItemStack icon;

    /**
     * Every value comes from the builder; a tooltip is set only when one was given, so buttons
     * built without it have none.
     */
    private JournalButton(Builder b) {
        super(b.x, b.y, b.w, b.h, b.label, b.press, DEFAULT_NARRATION);
        this.accent = b.accent;
        this.selected = b.selected;
        this.icon = b.icon;
        if (b.tooltip != null) setTooltip(b.tooltip);
    }

    static Builder colored(Component label, OnPress press) {
        return new Builder(label, press);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        boolean hover = active && isHoveredOrFocused();
        // The fill is picked in priority order: selected, then hovered, then active, then
        // inactive. A selected button keeps the accent fill even when it is disabled.
        int bg = selected ? accent : hover ? 0xFFF7EDD9 : active ? 0xFFE7D6B8 : 0xFFDDD3C0;
        // A darker strip shifted down one pixel is drawn first, and the face then covers all of it
        // except the bottom row, which reads as a shadow.
        g.fill(x, y + 1, x + w, y + h, 0xFFAB967C);
        g.fill(x, y, x + w, y + h - 1, bg);
        if (selected || hover) {
            // A 3-pixel stripe on the left edge is pale on the selected button and in the accent
            // colour on one that is only hovered.
            g.fill(x, y, x + 3, y + h - 1, selected ? 0xFFFAEBCB : accent);
        }
        if (isFocused()) g.outline(x, y, w, h, 0xFF426F65);
        Font font = Minecraft.getInstance().font;
        int textColor = selected ? 0xFFFFF5DD : active ? 0xFF493B36 : 0xFF897D69;
        // Text starts 7 px in, or 26 px when an icon is shown, leaving room for the 16-px item
        // drawn at x+6.
        int pad = icon.isEmpty() ? 7 : 26;
        if (!icon.isEmpty()) {
            g.fakeItem(icon, x + 6, y + (h - 16) / 2);
        }
        // The label is cut to the width left after the padding and a 5-px right margin, but never
        // below 1; for example, w=150 with an icon leaves 150-26-5=119.
        String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, w - pad - 5));
        g.text(font, text, x + pad, y + (h - 8) / 2, textColor, false);
    }

    static final class Builder extends Button.Builder {
        private final Component label;
        private final OnPress press;
        private int x;
        private int y;
        /**
         * These sizes apply when `bounds` is never called.
         */
        private int w = 150;
        private int h = 20;
        private int accent = 0xFF567B69;
        private boolean selected;
        private Tooltip tooltip;
        private ItemStack icon = ItemStack.EMPTY;

        Builder(Component label, OnPress press) {
            super(label, press);
            // Label and press are kept here because the `JournalButton` constructor reads them
            // from this builder.
            this.label = label;
            this.press = press;
        }

        @Override
        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        @Override
        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        Builder accent(int value) {
            accent = value;
            return this;
        }

        Builder selected(boolean value) {
            selected = value;
            return this;
        }

        Builder icon(ItemStack value) {
            icon = value;
            return this;
        }

        @Override
        public JournalButton build() {
            return new JournalButton(this);
        }
    }
}
