/*
 * Journal page for the First Light thread, driven entirely by the snapshot in
 * FirstLightClientState. The host screen calls init to build the buttons for the current thread
 * status, render to draw wrapped, scrollable text plus any feedback notice, and tick to poll for
 * fresh data every 40 ticks. Button actions either send FirstLightRequestPayload requests, toggle
 * guidance, or hand a page key to the navigator callback set by setNavigator. The scroll offset is
 * kept between frames and reset whenever the thread's id, status or branch changes.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.net.FirstLightRequestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Journal page for the First Light thread. */
public final class JournalFirstLight {
    private final SpiritDialogScreen screen;
    private Consumer<String> navigate = ignored -> {};
    /**
     * scroll is the index of the first visible wrapped line; seenPhase holds the last
     * id|status|branch key, so render can tell when the thread moved to a new phase.
     */
    private int ticks, scroll; private String seenPhase = "";
    /**
     * A positive direction moves toward the top, three lines per step, and is floored at 0; the
     * upper bound is applied later in render, once the line count is known.
     */
    public void scroll(int direction) { scroll = Math.max(0, scroll - direction * 3); }
    public JournalFirstLight(SpiritDialogScreen screen) { this.screen = screen; }
    public void setNavigator(Consumer<String> callback) { navigate = callback; }
    public void refresh() { FirstLightClientState.read(); }
    public void tick() {
        // The poll is skipped while a request is in flight, so reads do not pile up behind a slow
        // reply.
        if (++ticks % 40 == 0 && !FirstLightClientState.busy())
            refresh();
    }

    /**
     * With no data yet, a read is requested and no buttons are added; with data but no thread,
     * nothing is added either. Otherwise the status picks the buttons: OFFERED gets two choice
     * buttons, READY gets claim, ACTIVE gets branch actions, and any other status gets a map link.
     */
    public void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        var data = FirstLightClientState.data();
        var thread = data == null ? null : data.thread();

        if (data == null && !FirstLightClientState.busy()) refresh();
        if (thread == null) return;
        AnnotationClientState.request(List.of(thread.source()));
        int buttonY = box.top() + box.height() - 37;
        boolean guidanceToggle = thread.status() == FirstLightState.Status.ACTIVE
                && (thread.branch() == FirstLightState.Branch.SURVEY
                || thread.branch() == FirstLightState.Branch.ENCOUNTER);
        // Right-aligned action width is capped at 184 and keeps 12px margins, plus 26px more when
        // the toggle is shown. For example, a 200px box with the toggle gives min(184, 150) = 150,
        // placed at left+38, which clears the 20px toggle at left+12.
        int actionWidth = Math.min(184, box.width() - (guidanceToggle
                ? 50 : 24));
        int actionX = box.left() + box.width() - 12 - actionWidth;
        if (guidanceToggle) {
            var guided = GuidanceClientState.target(); var kind = thread.branch() == FirstLightState.Branch.SURVEY
                    ? GuidanceTarget.Kind.SURVEY : GuidanceTarget.Kind.ENCOUNTER;
            boolean active = guided != null && guided.kind() == kind && GuidanceClientState.enabled();
            // On the survey branch the toggle sits at the right end (left+width-32 to
            // left+width-12), after the map and mark pair. Otherwise it sits at the left, beside
            // the right-aligned action.
            int x = thread.branch() == FirstLightState.Branch.SURVEY
                    ? box.left() + box.width() - 32 : box.left() + 12;
            var guidance = new GuidanceToggle(x, buttonY, active);
            guidance.active = !GuidanceClientState.busy(); add.accept(guidance);
        }
        if (thread.status() == FirstLightState.Status.OFFERED) {
            // Two equal buttons share the width after two 12px margins and a 6px gap.
            int width = (box.width() - 30) / 2;
            addButton(add, box.left() + 12, buttonY, width, "survey", () -> FirstLightClientState.request(FirstLightRequestPayload.Action.CHOOSE, "SURVEY"));
            // The label follows the alternative branch, and the enum name of that branch is sent
            // as the choice.
            addButton(add, box.left() + 18 + width, buttonY, width, thread.alternative() == FirstLightState.Branch.ENCOUNTER ? "battle" : "observe", () -> FirstLightClientState.request(FirstLightRequestPayload.Action.CHOOSE, thread.alternative().name()));
        } else if (thread.status() == FirstLightState.Status.READY) {
            addButton(add, actionX, buttonY, actionWidth, "claim", () -> FirstLightClientState.request(FirstLightRequestPayload.Action.CLAIM, ""));
        } else if (thread.status() == FirstLightState.Status.ACTIVE) {
            if (thread.branch() == FirstLightState.Branch.SURVEY) {
                // The extra 26px leaves room for the toggle. At width 200 each button is 72px
                // wide, so map spans 12–84, mark spans 90–162 and the toggle spans 168–188.
                int width = (box.width() - 56) / 2;
                addButton(add, box.left() + 12, buttonY, width, "map", () -> navigate.accept("map"));
                addButton(add, box.left() + 18 + width, buttonY, width, "mark", () -> FirstLightClientState.request(FirstLightRequestPayload.Action.MARK, ""));
            } else {
                // Encounter opens the encounters page; the other active non-survey branch just
                // closes the screen.
                addButton(add, actionX, buttonY, actionWidth, thread.branch() == FirstLightState.Branch.ENCOUNTER ? "open_trials" : "close_explore", () -> {
                    if (thread.branch() == FirstLightState.Branch.ENCOUNTER) navigate.accept("encounters"); else screen.onClose();
                });
            }
        } else {
            addButton(add, actionX, buttonY, actionWidth, "map", () -> navigate.accept("map"));
        }
    }

    private void addButton(Consumer<Button> add, int x, int y, int width,
                           String key, Runnable action) {
        Button button;
        // Below 85px the full label does not fit, so map and mark switch to the compact control
        // with a short label; other keys always use the full journal button.
        if (width < 85 && (key.equals("map") || key.equals("mark"))) {
            button = new CompactFieldAction(x, y, width, key, action);
        } else {
            button = JournalButton.colored(tr(key), ignored -> action.run())
                    .bounds(x, y, width, 18).tooltip(Tooltip.create(tr(key))).build();
        }
        // The enabled state is fixed when the button is built, from the busy flag at that moment.
        button.active = !FirstLightClientState.busy();
        add.accept(button);
    }

    public void render(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box) {
        var data = FirstLightClientState.data();
        var thread = data == null ? null : data.thread(); int x = box.left() + 14;
        int top = box.contentTop() + 5, w = box.width() - 28;
        var body = new ArrayList<Component>(); body.add(tr("title"));
        if (thread == null) body.add(tr(data == null ? "loading" : "need_station"));
        else {
            // The key combines id, status and branch, so a new thread or any status or branch
            // change resets the scroll to the top.
            String phase = thread.id() + "|" + thread.status() + "|" + thread.branch();
            if (!phase.equals(seenPhase)) { seenPhase = phase; scroll = 0; }
            if (thread.status() == FirstLightState.Status.OFFERED && !data.narrativeTitle().isBlank())
                body.add(Component.literal(data.narrativeTitle()));
            if (thread.status() == FirstLightState.Status.OFFERED) {
                body.add(tr(thread.alternative() == FirstLightState.Branch.ENCOUNTER
                        ? "choice_summary_battle" : "choice_summary_observe"));
                body.add(tr("reward_short"));
                body.add(Component.empty());
                body.add(data.narrativeMotive().isBlank() ? tr("motive") : Component.literal(data.narrativeMotive()));
                body.add(Component.empty());
                body.add(tr("survey_preview", tr("direction." + thread.bearing())));
                body.add(Component.empty());
                body.add(tr(thread.alternative() == FirstLightState.Branch.ENCOUNTER
                        ? "battle_preview" : "observe_preview"));
            } else {
                if (thread.status() == FirstLightState.Status.ACTIVE) body.add(tr("progress", thread.progress(), thread.required()));
                // Claimed shows done, ready shows ready, and any other status shows a goal text
                // picked by the lower-cased branch name. Each gets the bearing's direction text.
                body.add(tr(thread.status() == FirstLightState.Status.CLAIMED ? "done" : thread.status() == FirstLightState.Status.READY ? "ready" : "goal_" + thread.branch().name().toLowerCase(Locale.ROOT), tr("direction." + thread.bearing())));
            }
            if (thread.status() != FirstLightState.Status.OFFERED) {
                body.add(Component.empty()); body.add(tr("reward_short"));
            }
            var annotation = AnnotationClientState.lookup(thread.source());
            Component source = JournalTexts.placeTitle(thread.sourceTitle());
            // A non-blank annotation label is prefixed to the place title, joined by a middle dot.
            if (annotation != null && !annotation.label().isBlank()) source = Component.literal(annotation.label() + " \u00b7 ").append(source);
            body.add(tr("source", source));
        }
        var lines = new ArrayList<FormattedCharSequence>();
        for (var paragraph : body) {
            var wrapped = screen.getFont().split(paragraph, w);
            // An empty component splits into no lines, so an explicit empty line keeps it as a
            // blank spacer between paragraphs.
            if (wrapped.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
            else lines.addAll(wrapped);
        }
        int bottom = box.top() + box.height() - 66;
        // Text rows are 11px apart, with 12px reserved above the bottom edge and at least one row
        // always shown. For example, a 122px span gives (122-12)/11 = 10 rows.
        int visible = Math.max(1, (bottom - top - 12) / 11);
        // Clamping here bounds the offset left by scroll(). For example, 25 lines with 10 visible
        // allows offsets 0 to 15.
        scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() - visible));
        // The scissor clips partly covered glyphs to the text area.
        g.enableScissor(x, top, x + w, bottom);
        for (int line = scroll; line < Math.min(lines.size(), scroll + visible); line++)
            g.text(screen.getFont(), lines.get(line), x, top + (line - scroll) * 11, SpiritDialogScreen.INK, false);
        g.disableScissor();
        if (lines.size() > visible) g.text(screen.getFont(), tr("scroll"), x + w - 72, bottom - 9, SpiritDialogScreen.MUTED, false);
        // The notice goes below the text area and is cut to two lines; blank feedback and the
        // ready message key are not shown.
        if (!FirstLightClientState.feedback().isBlank()
                && !FirstLightClientState.feedback().equals("journal.drateren_chronicles.firstlight.ready")) {
            var notice = screen.getFont().split(Component.translatable(
                    FirstLightClientState.feedback()), w);
            for (int line = 0; line < Math.min(2, notice.size()); line++) {
                g.text(screen.getFont(), notice.get(line), x, box.top() + box.height() - 61 + line * 11, noticeColor(), false);
            }
        }
    }

    /**
     * Narrow field button whose label comes from a short guidance key ("guidance.map_short" or
     * "guidance.mark_short").
     */
    private static final class CompactFieldAction extends Button {
        private final String key;

        CompactFieldAction(int x, int y, int width, String key, Runnable action) {
            super(x, y, width, 18, tr(key), button -> action.run(), DEFAULT_NARRATION);
            this.key = key; setTooltip(Tooltip.create(tr(key)));
        }

        @Override protected void extractContents(GuiGraphicsExtractor graphics,
                                                 int pointerX, int pointerY,
                                                 float delta) {
            drawControl(graphics, this, JournalTexts.tr("guidance." + key + "_short"), false);
        }
    }

    /**
     * 20px icon button whose look and click action are fixed at construction: following calls
     * stop, otherwise followExpedition.
     */
    private static final class GuidanceToggle extends Button {
        private final boolean following;

        GuidanceToggle(int x, int y, boolean following) {
            super(x, y, 20, 18, JournalTexts.tr(following ? "guidance.stop"
                            : "guidance.follow_expedition"), button -> {
                if (following) GuidanceClientState.stop();
                else GuidanceClientState.followExpedition();
            }, DEFAULT_NARRATION);
            this.following = following;
            setTooltip(Tooltip.create(JournalTexts.tr(following
                    ? "guidance.stop_hint" : "guidance.follow_expedition_hint")));
        }

        @Override protected void extractContents(GuiGraphicsExtractor graphics,
                                                 int pointerX, int pointerY,
                                                 float delta) {
            drawControl(graphics, this, Component.literal(following ? "×" : "↑"), following);
        }
    }

    /**
     * Draws a 1px-lower backing fill, then the face, whose color comes from the active flag, then
     * hover or focus. The label is centered horizontally, and a focused button also gets an
     * outline.
     */
    private static void drawControl(GuiGraphicsExtractor graphics, Button button,
                                    Component label, boolean active) {
        int x = button.getX(); int y = button.getY(); int width = button.getWidth();
        graphics.fill(x, y + 1, x + width, y + 18, 0xFFAB967C);
        graphics.fill(x, y, x + width, y + 17, active ? 0xFF668976
                : button.isHoveredOrFocused() ? 0xFFF7EDD9
                : 0xFFE7D6B8);
        var font = Minecraft.getInstance().font;
        graphics.text(font, label, x + (width - font.width(label)) / 2, y + 5,
                active ? 0xFFFFF1DA : button.active
                        ? SpiritDialogScreen.INK : SpiritDialogScreen.MUTED, false);
        if (button.isFocused()) graphics.outline(x, y, width, 18, 0xFF426F65);
    }

    private int noticeColor() {
        // Errors use their own color; other feedback uses the muted ink.
        return FirstLightClientState.error() ? 0xFF963F35 : SpiritDialogScreen.MUTED;
    }

    /**
     * Every page key is resolved under the journal's firstlight translation prefix.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("journal.drateren_chronicles.firstlight." + key, args);
    }
}
