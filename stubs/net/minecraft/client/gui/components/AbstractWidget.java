// Stand-in for the host API (Minecraft's AbstractWidget): a rectangle with a message, focus, hover, tooltip and input hooks.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    protected boolean isHovered;
    private Tooltip tooltip;
    /** Window rectangle {x1, y1, x2, y2} where the widget was last drawn, or null. */
    private int[] placed;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message == null ? Component.empty() : message;
    }

    /** Draws the widget: remembers its place and hover state, draws the contents, then queues the tooltip. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        // Hover ignores the scissor in this stub; the game also requires the pointer to be inside
        // the current scissor area.
        isHovered = isMouseOver(mouseX, mouseY);
        g.placeWidget(this);
        extractContents(g, mouseX, mouseY, delta);
        if (isHovered && tooltip != null) g.deferTooltip(font(), tooltip.message(), mouseX, mouseY);
    }

    /** Default look: a plain box with the message centred. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF3F3F3F);
        Font font = font();
        String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, width - 4));
        g.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    protected static Font font() {
        return Minecraft.getInstance().font;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message == null ? Component.empty() : message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    public boolean isActive() {
        return active && visible;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    // ---- input ----

    /** A press of the left button on the widget; true when it was handled. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        // No click sound is played in this stub; the game's widget plays one before onClick.
        onClick(event, doubleClick);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() != 0) return false;
        onRelease(event);
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (!isActive() || event.button() != 0) return false;
        onDrag(event, deltaX, deltaY);
        return true;
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char character) {
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
    }

    // ---- host side ----

    /** Called by GuiGraphicsExtractor while drawing: the window rectangle {x1, y1, x2, y2}. */
    public void placedAt(int[] windowRect) {
        placed = windowRect;
    }

    /** Window rectangle where the widget was last drawn, or null if it was never drawn. */
    public int[] placedRect() {
        return placed == null ? null : placed.clone();
    }
}
