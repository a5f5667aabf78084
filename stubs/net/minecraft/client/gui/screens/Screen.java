// Stand-in for the host API (Minecraft's Screen): widgets laid out by init(), focus, pointer and key input, drawing.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public final Component title;
    public Minecraft minecraft;
    public Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title == null ? Component.empty() : title;
    }

    // ---- life cycle ----

    /** Shows the screen on a window of the given size: sets the fields and lays the widgets out. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    /** Lays out the widgets; width and height are set. */
    protected void init() {
    }

    /** Drops every widget and lays them out again with the current width and height. */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /** After a resize (width and height hold the new size). */
    protected void repositionElements() {
        rebuildWidgets();
    }

    /** The window changed size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    public void tick() {
    }

    /** The screen is going away (replaced or closed). */
    public void removed() {
    }

    /** Asks to close the screen (Escape); by default nothing is shown afterwards. */
    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public Component getTitle() {
        return title;
    }

    public Font getFont() {
        return font;
    }

    // ---- widgets and focus ----

    public <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        widgets.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        widgets.clear();
        focused = null;
        dragging = null;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    // ---- drawing ----

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    /** Draws the widgets in the order they were added. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** One whole frame: background, contents, then deferred elements such as tooltips. */
    public final void extractFrame(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractBackground(g, mouseX, mouseY, delta);
        extractRenderState(g, mouseX, mouseY, delta);
        g.extractDeferredElements(mouseX, mouseY, delta);
    }

    // ---- input ----

    private AbstractWidget widgetAt(double x, double y) {
        // Widgets added later are drawn on top, so they are hit first.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = widgets.get(i);
            if (widget.isMouseOver(x, y)) return widget;
        }
        return null;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the topmost widget under the pointer is asked in this stub; the game asks the
        // children in the order they were added until one handles the click.
        AbstractWidget widget = widgetAt(event.x(), event.y());
        if (widget != null && widget.mouseClicked(event, doubleClick)) {
            setFocused(widget);
            if (event.button() == 0) dragging = widget;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget widget = dragging;
        dragging = null;
        return widget != null && widget.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return dragging != null && dragging.mouseDragged(event, deltaX, deltaY);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        AbstractWidget widget = widgetAt(x, y);
        return widget != null && widget.mouseScrolled(x, y, horizontal, vertical);
    }

    public void mouseMoved(double x, double y) {
    }

    /** Escape closes; Tab moves the focus; anything else goes to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab only moves forward in this stub; in the game Shift+Tab moves back and the arrow keys
        // also move the focus.
        if (event.key() == InputConstants.KEY_TAB) {
            focusNext();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    private void focusNext() {
        List<AbstractWidget> candidates = widgets.stream().filter(AbstractWidget::isActive).toList();
        if (candidates.isEmpty()) return;
        int index = candidates.indexOf(focused);
        setFocused(candidates.get((index + 1) % candidates.size()));
    }
}
