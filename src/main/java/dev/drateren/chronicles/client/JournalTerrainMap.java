/*
 * Journal terrain-map page: lays out zoom, center, pan, stop and follow buttons plus clickable
 * markers for discoveries in the current world and dimension. It draws the map, an active survey
 * zone, guidance and text about the selected place, and turns right-button drags and wheel scrolls
 * into pans and zooms. Layout depends on box width: under 250 is compact, 250 to 369 puts controls
 * in the footer, 370 and up keeps them inline, and 260 or more places the detail text beside the
 * map. mouseClicked snapshots the viewport; mouseDragged pans relative to that snapshot;
 * mouseReleased either ends the drag or picks the nearest marker. The selected place id links the
 * markers, release picking, the follow button and the details.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.net.GuidanceS2CPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Journal page with the terrain map. Discovered places appear as markers, and
 * details of the selected place go to the text panel instead of being drawn
 * over the map.
 */
final class JournalTerrainMap {
    private final SpiritDialogScreen screen;
    private final JournalPages pages;

    /**
     * Key id of the selected discovery; empty means none, and an id with no visible place behaves
     * the same.
     */
    private String selected = "";

    /**
     * True from a right press inside the map until release, scroll or cancelPointer.
     */
    private boolean captured;
    /**
     * Set once the pointer has moved 4 px from the press, and stays set until cancelled.
     */
    private boolean dragging;
    /**
     * Press position and viewport at press time: drags are computed from this snapshot rather than
     * accumulated per event.
     */
    private double pressX;
    private double pressY;
    private double pressCenterX;
    private double pressCenterZ;
    private int pressSpan;
    private int pressSize;
    /**
     * Fractional wheel delta not yet turned into a zoom step, held within -4..4.
     */
    private double wheelRemainder;

    JournalTerrainMap(SpiritDialogScreen screen, JournalPages pages) {
        this.screen = screen;
        this.pages = pages;
    }

    /**
     * From 260 px the details panel sits beside the map.
     */
    private boolean wide(SpiritDialogScreen.Layout box) {
        return box.width() >= 260;
    }

    /**
     * Between 250 and 369 px the map controls move into the footer row.
     */
    private boolean footerControls(SpiritDialogScreen.Layout box) {
        return box.width() >= 250
                && box.width() < 370;
    }

    private TerrainMapRenderer.Rect rect(SpiritDialogScreen.Layout box) {
        // Inline controls (width 370 or more) push the map down to +47; otherwise it starts at
        // +22.
        int navTop = box.contentTop() + (box.width() >= 250
                && !footerControls(box) ? 47 : 22);
        int bottomReserve = wide(box) ? 6 : 19;
        int navBottom = box.contentBottom() - bottomReserve;
        // Example: width 400, contentTop 40, contentBottom 240 gives top 87, bottom 234, size
        // max(40, min(184, 147)) = 147. The size never drops below 40.
        int size = Math.max(40,
                Math.min(wide(box) ? box.width() / 2 - 16 : box.width() - 28, navBottom - navTop));
        return new TerrainMapRenderer.Rect(box.left() + 14, navTop, size);
    }

    /**
     * Uses the screen's current layout, so mouse handlers need no box argument.
     */
    TerrainMapRenderer.Rect bounds() {
        return rect(screen.layout());
    }

    String selectedPlace() {
        return selected;
    }

    private boolean contains(double x, double y) {
        var area = bounds();
        // Half-open on the right and bottom edges, matching size pixels from the origin.
        return x >= area.x() && y >= area.y() && x < area.x() + area.size() && y < area.y() + area.size();
    }

    boolean mouseClicked(double x, double y, int button) {
        // Right button starts a pan drag (or a marker pick on release).
        if (button != 1 || !contains(x, y)) return false;
        TerrainMapCamera.View view = TerrainMapClientState.displayViewport();
        captured = true;
        dragging = false;
        pressX = x;
        pressY = y;
        pressCenterX = view.centerX();
        pressCenterZ = view.centerZ();
        pressSpan = view.span();
        // Stored so the drag scale stays fixed for the whole gesture.
        pressSize = bounds().size();
        return true;
    }

    boolean mouseDragged(double x, double y, int button) {
        if (!captured || button != 1) return false;
        double dx = x - pressX;
        double dy = y - pressY;
        // Movement below 4 pixels still counts as a click.
        if (!dragging && dx * dx + dy * dy < 16.0) return true;
        dragging = true;
        // Scale is span / size map units per pixel, subtracted so the map follows the cursor: span
        // 256, size 128 and dx 10 move the center 20 units toward negative x.
        TerrainMapClientState.moveTo(pressCenterX - dx * pressSpan / pressSize,
                pressCenterZ - dy * pressSpan / pressSize);
        screen.changed();
        return true;
    }

    boolean mouseReleased(double x, double y, int button) {
        if (!captured || button != 1) return false;
        // Applies the final movement first, which can still turn the gesture into a drag.
        mouseDragged(x, y, button);
        boolean selectMarker = !dragging && contains(x, y);
        cancelPointer();
        if (selectMarker) {
            var view = TerrainMapClientState.displayViewport();
            var area = bounds();
            DiscoveryEntry closest = null;
            // 49 is a 7 px radius squared; with <=, a later place at equal distance wins.
            double best = 49.0;
            for (DiscoveryEntry entry : visiblePlaces()) {
                if (!view.contains(entry.position().x(), entry.position().z())) continue;
                // Projected without rounding, unlike the marker buttons built in init.
                double px = area.x() + view.u(entry.position().x()) * area.size();
                double py = area.y() + view.v(entry.position().z()) * area.size();
                double squared = (x - px) * (x - px) + (y - py) * (y - py);
                if (squared <= best) {
                    best = squared;
                    closest = entry;
                }
            }
            if (closest != null) {
                selected = closest.key().id();
                pages.resetDetailScroll();
                screen.changed();
            }
        }
        return true;
    }

    boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!contains(x, y)) return false;
        // A non-finite delta is consumed but leaves wheelRemainder untouched.
        if (!Double.isFinite(vertical)) return true;
        cancelPointer();
        var area = bounds();
        // Fractional wheel deltas accumulate until they make whole zoom steps.
        wheelRemainder = Math.max(-4.0, Math.min(4.0, wheelRemainder + vertical));
        int steps = (int) wheelRemainder;
        wheelRemainder -= steps;
        for (int i = 0; i < Math.abs(steps); i++) {
            // Anchors each step at the cursor's 0..1 position within the map; steps > 0 passes the
            // same flag as the + button.
            TerrainMapClientState.zoomAt(steps > 0, (x - area.x()) / area.size(), (y - area.y()) / area.size());
        }
        if (steps != 0) screen.changed();
        return true;
    }

    void cancelPointer() {
        captured = false;
        dragging = false;
    }
    void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        // Also called by render, so the map state is active whichever runs first.
        TerrainMapClientState.activate();
        int x = box.left() + 12;
        int y = box.contentTop() + 18;
        boolean compact = box.width() < 250;
        int compactFooter = box.contentBottom() + 1;
        // Fixed at build time: pan buttons move by a quarter of the span that was current when
        // init ran.
        int amount = TerrainMapClientState.span() / 4;
        int panX;
        int panY;
        if (compact) {
            add.accept(button("\u2212", "terrain.zoom_out", x, compactFooter, 18,
                    () -> TerrainMapClientState.zoom(false)));
            add.accept(button("+", "terrain.zoom_in", box.left() + 66, compactFooter, 18,
                    () -> TerrainMapClientState.zoom(true)));
            add.accept(button("\u25ce", "terrain.center", box.left() + 87, compactFooter, 18,
                    TerrainMapClientState::center));
            panX = x;
            panY = compactFooter + 21;
        } else if (footerControls(box)) {
            // Footer row starts 94 px in, leaving room for the follow button on its left.
            int fx = box.left() + 94;
            int fy = box.top() + box.height() - 38;
            add.accept(button("\u2212", "terrain.zoom_out", fx, fy, 18,
                    () -> TerrainMapClientState.zoom(false)));
            add.accept(button("+", "terrain.zoom_in", fx + 21, fy, 18,
                    () -> TerrainMapClientState.zoom(true)));
            add.accept(button("\u25ce", "terrain.center", fx + 42, fy, 18,
                    TerrainMapClientState::center));
            panX = fx + 63;
            panY = fy;
        } else {
            add.accept(button("\u2212", "terrain.zoom_out", x, y, 20,
                    () -> TerrainMapClientState.zoom(false)));
            add.accept(button("+", "terrain.zoom_in", x + 69, y, 20,
                    () -> TerrainMapClientState.zoom(true)));
            if (box.width() < 250) {
                add.accept(button("\u25ce", "terrain.center", x + 94, y, 20, TerrainMapClientState::center));
            } else {
                add.accept(JournalButton.colored(JournalTexts.tr("terrain.center"), pressed -> {
                            TerrainMapClientState.center();
                            screen.changed();
                        })
                        .bounds(x + 94, y, Math.max(48, Math.min(74, box.width() - 118)), 18).build());
            }
            // From 370 px the pan arrows share the zoom row; narrower boxes put them on the next
            // row.
            panX = box.width() >= 370 ? x + 175 : x;
            panY = box.width() >= 370 ? y : y + 22;
        }
        // Compact and footer layouts use 18 px squares to fit their rows; inline uses 20.
        int bw = compact || footerControls(box) ? 18 : 20;
        int spacing = bw + 3;
        add.accept(button("\u2190", "terrain.west", panX, panY, bw, () -> TerrainMapClientState.pan(-amount, 0)));
        add.accept(button("\u2191", "terrain.north", panX + spacing, panY, bw, () -> TerrainMapClientState.pan(0, -amount)));
        add.accept(button("\u2193", "terrain.south", panX + spacing * 2, panY, bw, () -> TerrainMapClientState.pan(0, amount)));
        add.accept(button("\u2192", "terrain.east", panX + spacing * 3, panY, bw, () -> TerrainMapClientState.pan(amount, 0)));

        // Compact puts the stop button beside the pan arrows; otherwise it sits near the
        // top-right, further in when the footer layout is used.
        int stopX = compact ? box.left() + 96
                : box.left() + box.width() - (footerControls(box) ? 64 : 32);
        int stopY = compact ? compactFooter + 21 : box.contentTop() - 3;
        Button stop = button("\u00d7", "guidance.stop_hint", stopX, stopY, compact ? 18 : 20,
                GuidanceClientState::stop);
        // Stop is only usable while guidance is on and no guidance request is pending.
        stop.active = GuidanceClientState.enabled() && !GuidanceClientState.busy();
        add.accept(stop);

        var selectedEntry = visiblePlaces().stream()
                .filter(entry -> entry.key().id().equals(selected)).findFirst().orElse(null);
        var target = GuidanceClientState.target();
        // With no selection, any enabled guidance counts, so the button offers stop. With a
        // selection, it counts only when the target is that same place.
        boolean alreadyFollowing = selectedEntry == null
                ? GuidanceClientState.enabled()
                : target != null && target.kind() == GuidanceTarget.Kind.PLACE
                && target.id().equals(selectedEntry.key().id());
        int followX;
        int followY;
        int followWidth;
        // Example: width 260 uses the first branch, putting the button under the details panel
        // beside the map.
        if (footerControls(box) && wide(box)) {
            var area = rect(box);
            followX = area.x() + area.size() + 14;
            followY = box.contentBottom() - 20;
            followWidth = box.width() - area.size() - 42;
        } else if (footerControls(box)) {
            // The map fills the width here, so the button takes the footer row left of the zoom
            // buttons.
            followX = box.left() + 14;
            followY = box.top() + box.height() - 38;
            followWidth = 77;
        } else if (compact) {
            followX = box.left() + 108;
            followY = compactFooter;
            followWidth = Math.max(42, box.width() - 120);
        } else {
            followX = box.left() + 94;
            followY = box.top() + box.height() - 38;
            followWidth = Math.max(42, box.width() - 106);
        }
        // Label, action and tooltip are chosen once per init from alreadyFollowing.
        var follow = JournalButton.colored(JournalTexts.tr(alreadyFollowing
                        ? "guidance.stop" : "guidance.follow_short"), button -> {
                    if (alreadyFollowing) {
                        GuidanceClientState.stop();
                    } else if (selectedEntry != null) {
                        GuidanceClientState.pin(selectedEntry.key().id());
                    }
                })
                .bounds(followX, followY, followWidth, 18)
                .tooltip(Tooltip.create(JournalTexts.tr(alreadyFollowing
                        ? "guidance.stop_hint" : "guidance.follow_hint")))
                .build();
        // With nothing selected and no guidance to stop, the button stays disabled.
        follow.active = !GuidanceClientState.busy()
                && (alreadyFollowing || selectedEntry != null);
        add.accept(follow);

        var data = ResearchClientState.data();
        // Without research data there are no markers and no annotation request.
        if (data == null) return;
        // Asks for annotations for every place, not only visible ones; render reads them through
        // lookup.
        AnnotationClientState.request(data.places().stream().map(DiscoveryEntry::key).toList());
        TerrainMapCamera.View view = TerrainMapClientState.displayViewport();
        TerrainMapRenderer.Rect r = rect(box);
        for (DiscoveryEntry entry : visiblePlaces()) {
            if (!view.contains(entry.position().x(), entry.position().z())) continue;
            // Rounded to whole pixels; the marker is a 10 px square centered on this point, hence
            // the -5.
            int px = r.x() + (int) Math.round(view.u(entry.position().x()) * r.size());
            int pz = r.y() + (int) Math.round(view.v(entry.position().z()) * r.size());
            Component label = JournalTexts.discovery(entry);
            MutableComponent tooltip = label.copy()
                    .append("\n").append(JournalTexts.canonicalDiscovery(entry))
                    .append("\n").append(JournalTexts.tr("recorded_at",
                            entry.position().x(), entry.position().y(), entry.position().z()));
            add.accept(new Marker(px - 5, pz - 5, label, Tooltip.create(tooltip),
                    selected.equals(entry.key().id()), () -> {
                        selected = entry.key().id();
                        pages.resetDetailScroll();
                        screen.changed();
                    }));
        }
    }

    private Button button(String label, String hint, int x, int y, int w, Runnable action) {
        return new Control(x, y, w, Component.literal(label), Tooltip.create(JournalTexts.tr(hint)), () -> {
            action.run();
            screen.changed();
        });
    }

    /**
     * Empty when data or the level is missing, or when a loaded terrain page belongs to another
     * world; with no terrain page, only the dimension filter applies.
     */
    private List<DiscoveryEntry> visiblePlaces() {
        var data = ResearchClientState.data();
        var level = Minecraft.getInstance().level;
        var terrain = TerrainMapClientState.page();
        if (data == null || level == null || terrain != null
                && !data.worldId().equals(terrain.worldId())) return List.of();
        return data.places().stream()
                .filter(entry -> entry.position().dimension().equals(level.dimension().identifier().toString()))
                .toList();
    }

    void render(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box) {
        TerrainMapClientState.activate();
        TerrainMapRenderer.Rect r = rect(box);
        var view = TerrainMapClientState.displayViewport();
        g.text(screen.getFont(), JournalTexts.tr("terrain.heading"),
                box.left() + 14, box.contentTop() + 2, SpiritDialogScreen.INK, false);
        boolean compact = box.width() < 250;
        // The span value sits in a different spot in each layout, beside the zoom controls.
        g.text(screen.getFont(), Integer.toString(TerrainMapClientState.span()),
                box.left() + (compact ? 35 : footerControls(box) ? box.width() - 39 : 36),
                compact ? box.contentBottom() + 6
                        : box.contentTop() + (footerControls(box) ? 2 : 23),
                SpiritDialogScreen.INK, false);
        TerrainMapRenderer.draw(g, r, view);
        var light = FirstLightClientState.data();
        if (light != null && light.thread() != null) {
            var thread = light.thread();
            // The survey zone and its marks are drawn only for an active SURVEY thread.
            if (thread.status() == FirstLightState.Status.ACTIVE
                    && thread.branch() == FirstLightState.Branch.SURVEY) {
                var area = thread.area();
                TerrainMapRenderer.zone(g, view, r, area.dimension(), area.minX(), area.minZ(),
                        area.maxX(), area.maxZ(), 0xFFE9C473);
                for (DiscoveryPosition mark : thread.marks()) {
                    TerrainMapRenderer.point(g, view, r, mark.x(), mark.z(), 0xFFFFDF85);
                }
            }
        }
        TerrainMapRenderer.guidance(g, view, r);
        var selectedEntry = visiblePlaces().stream()
                .filter(entry -> entry.key().id().equals(selected)).findFirst().orElse(null);
        ArrayList<Component> lines = new ArrayList<>();
        if (selectedEntry == null) {
            lines.add(JournalTexts.tr("terrain.hint"));
            lines.add(JournalTexts.tr("terrain.fog"));
        } else {
            lines.add(JournalTexts.discovery(selectedEntry));
            lines.add(JournalTexts.canonicalDiscovery(selectedEntry));
            lines.add(JournalTexts.tr("recorded_at", selectedEntry.position().x(),
                    selectedEntry.position().y(), selectedEntry.position().z()));
            // A non-blank annotation note replaces the summary, which is treated as a translation
            // key with itself as fallback.
            var annotation = AnnotationClientState.lookup(selectedEntry.key());
            if (annotation != null && !annotation.note().isBlank()) {
                lines.add(Component.literal(annotation.note()));
            } else {
                lines.add(Component.translatableWithFallback(
                        selectedEntry.summary(), selectedEntry.summary()));
            }
        }
        String notice = TerrainMapClientState.notice();
        GuidanceS2CPayload guidance = GuidanceClientState.page();
        // A guidance error notice appears only when the terrain map has no notice of its own.
        if (notice.isEmpty() && guidance != null && GuidanceClientState.error()) notice = GuidanceClientState.notice();
        if (wide(box)) {
            // The footer layout shortens the panel by 24 px so its text stays clear of the footer
            // buttons.
            SpiritDialogScreen.Layout details = footerControls(box)
                    ? new SpiritDialogScreen.Layout(box.left(), box.top(), box.width(), box.height() - 24)
                    : box;
            pages.renderLines(g, details, r.x() + r.size() + 14, r.y(),
                    box.width() - r.size() - 42, lines);
        } else if (!lines.isEmpty() && (!compact || notice.isEmpty())) {
            g.text(screen.getFont(), screen.getFont().plainSubstrByWidth(lines.getFirst().getString(),
                    footerControls(box) ? r.size() : box.width() - 28),
                    box.left() + 14, r.y() + r.size() + 6, SpiritDialogScreen.MUTED, false);
        }
        // The notice is a translation key, drawn in red at the footer, or below the map when
        // compact.
        if (!notice.isEmpty()) g.text(screen.getFont(), screen.getFont().plainSubstrByWidth(
                        Component.translatable(notice).getString(), box.width() - 28), box.left() + 14,
                compact ? r.y() + r.size() + 6
                        : box.top() + box.height() - 15, 0xFF963F35, false);
    }

    /**
     * 10 px marker button drawn as a dark cross with a colored square center; the selected color
     * takes precedence over hover.
     */
    private static final class Marker extends Button {
        private final boolean selected;

        Marker(int x, int y, Component label, Tooltip tooltip, boolean selected, Runnable click) {
            super(x, y, 10, 10, label, b -> click.run(), DEFAULT_NARRATION);
            this.selected = selected;
            setTooltip(tooltip);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            int cx = getX() + 5;
            int cz = getY() + 5;
            int color = selected ? 0xFFE3A570 : isHoveredOrFocused() ? 0xFFFFEBC1 : 0xFFE9D1A1;
            // A 3x9 and a 9x3 bar form the dark cross, and a 5x5 square fills the middle.
            g.fill(cx - 1, cz - 4, cx + 2,
                    cz + 5, 0xFF4C3933);
            g.fill(cx - 4, cz - 1, cx + 5,
                    cz + 2, 0xFF4C3933);
            g.fill(cx - 2, cz - 2, cx + 3,
                    cz + 3, color);
            if (isFocused()) g.outline(getX(), getY(), 10, 10, 0xFFFFFFFF);
        }
    }

    /**
     * Flat 18 px-high button with its label centered horizontally and a dark outline when focused.
     */
    private static final class Control extends Button {
        Control(int x, int y, int width, Component label, Tooltip tooltip, Runnable click) {
            super(x, y, width, 18, label, b -> click.run(), DEFAULT_NARRATION);
            setTooltip(tooltip);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            // Drawn first and one pixel lower, so its bottom edge shows as a shadow under the
            // face.
            g.fill(x, y + 1, x + w, y + 18, 0xFFAB967C);
            g.fill(x, y, x + w, y + 17,
                    isHoveredOrFocused() ? 0xFFF7EDD9 : 0xFFE7D6B8);
            var font = Minecraft.getInstance().font;
            g.text(font, getMessage(),
                    x + (w - font.width(getMessage())) / 2, y + 5, SpiritDialogScreen.INK, false);
            if (isFocused()) g.outline(x, y, w, 18, 0xFF426F65);
        }
    }
}
