/*
 * Draws the research page of the journal and hands every map-tab call on to a JournalTerrainMap it
 * owns. The research page reads its series list from ResearchClientState and keeps only the chosen
 * tab index here. init builds one tab button per series plus an optional claim button, and render
 * draws the chosen series' details below those tabs. Both methods read the shared client data
 * again each time and return early when nothing has arrived yet.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.research.ResearchDefinition;
import dev.drateren.chronicles.core.research.ResearchProgress;
import dev.drateren.chronicles.net.ResearchPagePayload;
import dev.drateren.chronicles.net.ResearchRequestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

final class JournalResearch {
    private final SpiritDialogScreen screen;
    private final JournalPages pages;
    private final JournalTerrainMap terrain;
    /**
     * Index into the current series list. It can point past the end after the list shrinks, so
     * every reader clamps it first.
     */
    private int selectedSeries;

    JournalResearch(SpiritDialogScreen screen, JournalPages pages) {
        this.screen = screen;
        this.pages = pages;
        this.terrain = new JournalTerrainMap(screen, pages);
    }

    /**
     * Asks the server for fresh research data with an empty argument, and refreshes the terrain
     * state only when the map tab is open.
     */
    void refresh() {
        ResearchClientState.request(ResearchRequestPayload.Action.READ, "");
        if (screen.tab() == SpiritDialogScreen.Tab.MAP) TerrainMapClientState.refresh();
    }

    boolean mouseClicked(double x, double y, int button) {
        return terrain.mouseClicked(x, y, button);
    }

    boolean mouseDragged(double x, double y, int button) {
        return terrain.mouseDragged(x, y, button);
    }

    boolean mouseReleased(double x, double y, int button) {
        return terrain.mouseReleased(x, y, button);
    }

    boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return terrain.mouseScrolled(x, y, horizontal, vertical);
    }

    void cancelPointer() {
        terrain.cancelPointer();
    }

    TerrainMapRenderer.Rect mapBounds() {
        return terrain.bounds();
    }

    String selectedPlace() {
        return terrain.selectedPlace();
    }

    /**
     * Adds this page's widgets through add. The map flag picks the terrain widgets instead of the
     * research ones.
     */
    void init(SpiritDialogScreen.Layout box, Consumer<Button> add, boolean map) {
        if (map) {
            terrain.init(box, add);
            return;
        }

        ResearchPagePayload.Data data = ResearchClientState.data();
        // Nothing is built until the first research reply arrives. The page then shows only the
        // loading or connection text from render.
        if (data == null) return;
        int footer = box.top() + box.height() - 38;
        if (data.series().isEmpty()) return;
        // Clamps the index because the series count may have dropped since the last init.
        selectedSeries = Math.clamp(selectedSeries, 0, data.series().size() - 1);
        // Splits the row into equal tabs with 6-pixel gaps. For example, a 330-wide box with 3
        // series gives width 100, tabs at left+12, +118 and +224, and the last one ends 6 pixels
        // short of the right edge.
        int width = (box.width() - 30) / data.series().size();
        for (int i = 0; i < data.series().size(); i++) {
            int index = i;
            ResearchProgress progress = data.series().get(i);
            MutableComponent label = Component.translatable(progress.definition().title());
            JournalButton button = JournalButton.colored(
                            Component.literal(screen.getFont().plainSubstrByWidth(label.getString(), width - 14)),
                            ignored -> {
                                // Captures the loop copy index, since i itself changes. Scroll is
                                // reset so a new series starts at its top.
                                selectedSeries = index;
                                pages.resetDetailScroll();
                                screen.changed();
                            })
                    .bounds(box.left() + 12 + i * (width + 6), box.contentTop() + 22, width, 18)
                    .tooltip(Tooltip.create(label))
                    .build();
            // The chosen tab is disabled, so it reads as selected and cannot be clicked again.
            button.active = i != selectedSeries;
            add.accept(button);
        }

        ResearchProgress progress = data.series().get(selectedSeries);
        // A claim button appears only for a grant that exists and is unclaimed.
        if (progress.grant() != null && !progress.grant().claimed()) {
            JournalButton claim = JournalButton.colored(JournalTexts.tr("claim"), ignored ->
                            ResearchClientState.request(
                                    ResearchRequestPayload.Action.CLAIM,
                                    progress.grant().id().toString()))
                    .bounds(box.left() + box.width() - 170, footer, 158, 18)
                    .build();
            // Disabled while a request is pending, so one grant is not sent twice.
            claim.active = !ResearchClientState.busy();
            add.accept(claim);
        }
    }

    /**
     * Draws the heading, then the details of the chosen series, then the first line of any server
     * notice at the bottom.
     */
    void render(GuiGraphicsExtractor graphics, SpiritDialogScreen.Layout box, boolean map) {
        if (map) {
            terrain.render(graphics, box);
            return;
        }

        graphics.text(
                screen.getFont(),
                JournalTexts.tr(map ? "map_heading" : "research_heading"),
                box.left() + 14,
                box.contentTop() + 2,
                SpiritDialogScreen.INK,
                false);
        ResearchPagePayload.Data data = ResearchClientState.data();
        if (data == null) {
            // A pending request shows the loading text. Otherwise missing data is treated as no
            // connection.
            graphics.textWithWordWrap(
                    screen.getFont(),
                    JournalTexts.tr(ResearchClientState.busy() ? "loading" : "empty_connection"),
                    box.left() + 14,
                    box.contentTop() + 30,
                    box.width() - 28,
                    SpiritDialogScreen.MUTED,
                    false);
            return;
        }
        renderSeries(graphics, box);
        ResearchPagePayload response = ResearchClientState.response();
        if (response != null && !response.noticeKey().isEmpty()) {
            List<FormattedCharSequence> text = screen.getFont()
                    .split(Component.translatable(response.noticeKey()), box.width() - 28);
            // Only the first wrapped line of the notice is drawn, and error notices use a reddish
            // colour.
            if (!text.isEmpty())
                graphics.text(
                        screen.getFont(),
                        text.getFirst(),
                        box.left() + 14,
                        box.top() + box.height() - 15,
                        response.error() ? 0xFF963F35 : SpiritDialogScreen.MUTED,
                        false);
        }
    }

    /**
     * Called only after render has checked that data is not null. It fills one line list and
     * passes it to the shared pages renderer.
     */
    private void renderSeries(GuiGraphicsExtractor graphics, SpiritDialogScreen.Layout box) {
        ResearchPagePayload.Data data = ResearchClientState.data();
        if (data.series().isEmpty()) return;
        // Clamps on its own because render may run before init has clamped a shrunken list.
        ResearchProgress progress =
                data.series().get(Math.clamp(selectedSeries, 0, data.series().size() - 1));
        ResearchDefinition definition = progress.definition();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(definition.title()));
        lines.add(JournalTexts.tr(
                "research.goal." + definition.kind().name().toLowerCase(Locale.ROOT),
                definition.requiredDistinct()));
        lines.add(JournalTexts.tr("progress", progress.count(), definition.requiredDistinct()));
        lines.add(JournalTexts.tr(
                "reward", definition.reward().count(), JournalTexts.item(definition.reward().itemId())));
        // No grant yet means in progress, a claimed grant means complete, and anything else means
        // ready to claim.
        lines.add(JournalTexts.tr(progress.grant() == null
                ? "research.in_progress"
                : progress.grant().claimed() ? "research.complete" : "research.ready"));
        lines.add(JournalTexts.tr("research.once"));
        lines.add(JournalTexts.tr("camp_hint"));
        // Starts at contentTop+47, just under the tab row, which spans +22 to +40.
        pages.renderLines(graphics, box, box.left() + 14, box.contentTop() + 47, box.width() - 28, lines);
    }
}
