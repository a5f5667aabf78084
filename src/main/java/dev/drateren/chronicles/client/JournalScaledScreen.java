/*
 * Draws and drives a screen at a user-chosen scale by treating everything inside it as logical
 * pixels, which are physical pixels divided by journalScale. init turns the real screen size into
 * a scale and a logical width and height, then calls initJournal. The two draw methods push a
 * scale matrix around the subclass drawing. Every mouse entry point divides positions by the same
 * factor before calling overridable journal hooks, so subclasses and widgets work entirely in
 * logical coordinates.
 */
package dev.drateren.chronicles.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

abstract class JournalScaledScreen extends Screen {
    private int viewportWidth;
    private int viewportHeight;
    private float journalScale = 1.0F;
    /**
     * True only while rebuildWidgets runs. It stops init from treating the already-scaled width
     * and height as the real screen size.
     */
    private boolean rebuilding;

    protected JournalScaledScreen(Component title) {
        super(title);
    }

    /**
     * Default panel size, kept between 290x220 and 660x390 and sized from the real viewport.
     */
    protected int panelWidth() {
        return Math.max(290, Math.min(660, viewportWidth - 20));
    }

    protected int panelHeight() {
        return Math.max(220, Math.min(390, viewportHeight - 18));
    }

    protected final int viewportWidth() {
        return viewportWidth;
    }

    protected final int viewportHeight() {
        return viewportHeight;
    }

    final float journalScale() {
        return journalScale;
    }

    @Override
    protected final void init() {
        if (!rebuilding) {
            viewportWidth = width;
            viewportHeight = height;
        }
        // The scale that still fits the panel with 4 pixels of margin on each side. For example,
        // in a 480x270 viewport the panel is 460x252 and fit = min(472/460, 262/252) ≈ 1.026, so a
        // preference of 1.15 drops to 1.026 while 1.0 stays.
        float fit = Math.min((viewportWidth - 8f) / panelWidth(), (viewportHeight - 8f) / panelHeight());
        journalScale = Math.max(0.1f, Math.min((float) ClientUiSettings.snapshot().journalScale(), fit));
        // Rounded up so the logical area covers the whole viewport. In the example above,
        // 480/1.026 gives a logical width of 468.
        width = (int) Math.ceil(viewportWidth / journalScale);
        height = (int) Math.ceil(viewportHeight / journalScale);
        initJournal();
    }

    protected abstract void initJournal();

    @Override
    protected final void rebuildWidgets() {
        rebuilding = true;
        try {
            super.rebuildWidgets();
        } finally {
            rebuilding = false;
        }
    }

    /**
     * Takes the width and height present at this point as the new real viewport before rebuilding,
     * because the rebuild keeps whatever this stores.
     */
    @Override
    protected final void repositionElements() {
        viewportWidth = width;
        viewportHeight = height;
        rebuildWidgets();
    }

    @Override
    public final void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The screen-wide background is drawn unscaled. Only the journal panel is drawn inside the
        // scale matrix.
        super.extractBackground(g, mouseX, mouseY, delta);
        g.pose().pushMatrix();
        // try/finally keeps the pose stack balanced even if subclass drawing throws.
        try {
            g.pose().scale(journalScale, journalScale);
            extractJournalBackground(g);
        } finally {
            g.pose().popMatrix();
        }
    }

    protected abstract void extractJournalBackground(GuiGraphicsExtractor g);

    @Override
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Mouse positions are floored into logical pixels so hover checks match the scaled
        // widgets.
        int x = (int) Math.floor(mouseX / journalScale);
        int y = (int) Math.floor(mouseY / journalScale);
        g.pose().pushMatrix();
        try {
            g.pose().scale(journalScale, journalScale);
            extractJournalContents(g, x, y, delta);
            // Widgets and deferred elements such as tooltips are drawn inside the same matrix,
            // with the same logical mouse position.
            super.extractRenderState(g, x, y, delta);
            g.extractDeferredElements(x, y, delta);
        } finally {
            g.pose().popMatrix();
        }
    }

    protected abstract void extractJournalContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    private MouseButtonEvent logical(MouseButtonEvent event) {
        return new MouseButtonEvent(event.x() / journalScale, event.y() / journalScale, event.buttonInfo());
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(x / journalScale, y / journalScale);
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return journalMouseClicked(logical(event), doubleClick);
    }

    /**
     * Subclasses override these journal hooks rather than the final entry points, so they always
     * receive scaled coordinates.
     */
    protected boolean journalMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drag deltas are scaled like positions. Scroll amounts in mouseScrolled are left
        // unchanged.
        return journalMouseDragged(logical(event), deltaX / journalScale, deltaY / journalScale);
    }

    protected boolean journalMouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return journalMouseReleased(logical(event));
    }

    protected boolean journalMouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public final boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return journalMouseScrolled(x / journalScale, y / journalScale, horizontal, vertical);
    }

    protected boolean journalMouseScrolled(double x, double y, double horizontal, double vertical) {
        return super.mouseScrolled(x, y, horizontal, vertical);
    }
}
