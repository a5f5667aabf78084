/*
 * Builds the buttons and text for the encounters section of the spirit dialog screen, using the
 * data and last response held in `EncounterClientState`. It has two modes. Preparing picks a
 * courtyard and sends a normal or empowered prepare request; viewing shows one existing encounter
 * with start, leave and claim actions. `init` runs on each rebuild, handling each new response
 * once by comparing revisions, before it lays out buttons. `render` then turns the same state into
 * text lines drawn through `pages`. The selected indices and the mode live in this object across
 * rebuilds, and every local button calls `screen.changed()` after altering them.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.encounter.EncounterReward;
import dev.drateren.chronicles.net.EncounterPagePayload;
import dev.drateren.chronicles.net.EncounterRequestPayload;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class JournalEncounters {
    private final SpiritDialogScreen screen;
    private final JournalPages pages;
    private int selectedCourt;
    private int selectedEncounter;
    private boolean preparing;
    /**
     * This is compared with `EncounterClientState.revision()` so that the error and mode updates
     * in `init` run once per state change, not on every rebuild.
     */
    private long seenRevision = -1;
    private String actionError = "";
    /**
     * Wall-clock milliseconds until which `actionError` is still shown by `render`.
     */
    private long actionErrorUntil;

    JournalEncounters(SpiritDialogScreen screen, JournalPages pages) {
        this.screen = screen;
        this.pages = pages;
    }

    /**
     * A READ action with an empty id asks the server for fresh data without changing anything.
     */
    void refresh() {
        EncounterClientState.request(EncounterRequestPayload.Action.READ, "");
    }

    void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        EncounterPagePayload.Data data = EncounterClientState.data();
        // No buttons are laid out until some data has arrived.
        if (data == null) return;
        if (seenRevision != EncounterClientState.revision()) {
            EncounterPagePayload response = EncounterClientState.response();
            // A failed response with feedback keeps that message for 6 seconds. A successful
            // non-READ action clears it, while a plain READ leaves it alone, so a refresh does not
            // erase the error early.
            if (response != null && response.error() && !response.feedback().isBlank()) {
                actionError = response.feedback();
                actionErrorUntil = System.currentTimeMillis() + 6_000;
            } else if (response != null && !response.error()
                    && EncounterClientState.lastAction() != EncounterRequestPayload.Action.READ) {
                actionError = "";
            }
            // Once a prepare action has succeeded and nothing is in flight, the section leaves
            // preparing mode so the new encounter is shown.
            if (!EncounterClientState.busy()
                    && EncounterClientState.response() != null
                    && !EncounterClientState.response().error()
                    && (EncounterClientState.lastAction()
                            == EncounterRequestPayload.Action.PREPARE_NORMAL
                    || EncounterClientState.lastAction()
                            == EncounterRequestPayload.Action.PREPARE_EMPOWERED)) {
                preparing = false;
            }
            seenRevision = EncounterClientState.revision();
        }
        // With no encounters there is nothing to view, so preparing mode is forced.
        if (data.encounters().isEmpty()) preparing = true;
        int footer = box.top() + box.height() - 38;
        // Boxes narrower than 260 px start the left action button 12 px in, otherwise 92 px; the
        // remaining width is split between two buttons. For example, width 300 gives
        // (300-92-16)/2=96.
        int actionLeft = box.width() < 260 ? 12 : 92;
        int actionWidth = (box.width() - actionLeft - 16) / 2;
        if (preparing) {
            // `Math.max` keeps the upper bound at 0 for an empty list, so the index becomes 0 and
            // `id` falls back to an empty string.
            selectedCourt = Math.clamp(selectedCourt, 0, Math.max(0, data.courtyards().size() - 1));
            if (data.courtyards().size() > 1) selector(box, add, data.courtyards().size(), true);
            String id = data.courtyards().isEmpty() ? ""
                    : data.courtyards().get(selectedCourt).id();
            Button normal = JournalButton.colored(JournalTexts.tr("encounter.normal"),
                    button -> EncounterClientState.request(
                            EncounterRequestPayload.Action.PREPARE_NORMAL, id))
                    .bounds(box.left() + actionLeft, footer, actionWidth, 18)
                    .tooltip(Tooltip.create(JournalTexts.tr("encounter.adaptive_hint"))).build();
            Button empowered = JournalButton.colored(JournalTexts.tr("encounter.empowered"),
                    button -> EncounterClientState.request(
                            EncounterRequestPayload.Action.PREPARE_EMPOWERED, id))
                    .bounds(box.left() + box.width() - actionWidth - 12, footer, actionWidth, 18)
                    .tooltip(Tooltip.create(JournalTexts.tr("encounter.adaptive_hint"))).build();
            // Both prepare buttons are disabled when there is no gateway, no courtyard id, or a
            // request already in flight.
            normal.active = empowered.active = data.gatewayAvailable()
                    && !id.isEmpty() && !EncounterClientState.busy();
            add.accept(normal);
            add.accept(empowered);
            // The way back to viewing is offered only when there is an encounter to view.
            if (!data.encounters().isEmpty()) {
                add.accept(JournalButton.colored(JournalTexts.tr("encounter.own"),
                        button -> {
                            preparing = false;
                            pages.resetDetailScroll();
                            screen.changed();
                        }).bounds(box.left() + box.width() - 118, box.contentTop() - 3, 106, 18)
                        .build());
            }
            return;
        }
        // The list is not empty here, because an empty list forced preparing mode and returned
        // above, so the upper bound is at least 0.
        selectedEncounter = Math.clamp(
                selectedEncounter,
                0,
                data.encounters().size() - 1);
        if (data.encounters().size() > 1) {
            selector(box, add, data.encounters().size(), false);
        }
        EncounterPagePayload.Row row = data.encounters().get(selectedEncounter);
        add.accept(JournalButton.colored(JournalTexts.tr("encounter.new"),
                button -> {
                    preparing = true;
                    pages.resetDetailScroll();
                    screen.changed();
                }).bounds(box.left() + box.width() - 118, box.contentTop() - 3, 106, 18).build());
        // Only the party leader of an encounter still in LOBBY gets a start button.
        if (row.status().equals("LOBBY") && row.leader()) {
            Button start = JournalButton.colored(JournalTexts.tr("encounter.start"),
                    button -> EncounterClientState.request(
                            EncounterRequestPayload.Action.START, row.id().toString()))
                    .bounds(box.left() + box.width() - actionWidth - 12, footer, actionWidth, 18)
                    .tooltip(Tooltip.create(JournalTexts.tr("encounter.adaptive_hint"))).build();
            start.active = data.gatewayAvailable() && !EncounterClientState.busy();
            add.accept(start);
        }
        if (row.status().equals("LOBBY") || row.status().equals("ACTIVE")) {
            Button leave = JournalButton.colored(JournalTexts.tr("encounter.leave"),
                    button -> EncounterClientState.request(
                            EncounterRequestPayload.Action.LEAVE, row.id().toString()))
                    .bounds(box.left() + actionLeft, footer, actionWidth, 18).build();
            leave.active = !EncounterClientState.busy();
            add.accept(leave);
        }
        // Only the first unclaimed reward gets a claim button, so several rewards are claimed one
        // click at a time.
        EncounterReward reward = row.rewards().stream().filter(value -> !value.claimed())
                .findFirst().orElse(null);
        if (reward != null) {
            Button claim = JournalButton.colored(JournalTexts.tr("claim"),
                    button -> EncounterClientState.request(
                            EncounterRequestPayload.Action.CLAIM, reward.id().toString()))
                    .bounds(box.left() + box.width() - 170, footer, 158, 18).build();
            claim.active = !EncounterClientState.busy();
            add.accept(claim);
        }
    }

    /**
     * Adds two arrow buttons that step the courtyard or encounter index and wrap around.
     * `floorMod` turns the step back from 0 into count-1; for example, with count 3, index 0 goes
     * to 2, and going forward 2 wraps to 0.
     */
    private void selector(SpiritDialogScreen.Layout box, Consumer<Button> add, int count,
            boolean courtyard) {
        add.accept(JournalButton.colored(Component.literal("‹"),
                button -> {
                    if (courtyard) {
                        selectedCourt = Math.floorMod(selectedCourt - 1, count);
                    } else {
                        selectedEncounter = Math.floorMod(selectedEncounter - 1, count);
                    }
                    pages.resetDetailScroll();
                    screen.changed();
                }).bounds(box.left() + 12, box.contentTop() + 20, 20, 18).build());
        add.accept(JournalButton.colored(Component.literal("›"),
                button -> {
                    if (courtyard) {
                        selectedCourt = (selectedCourt + 1) % count;
                    } else {
                        selectedEncounter = (selectedEncounter + 1) % count;
                    }
                    pages.resetDetailScroll();
                    screen.changed();
                }).bounds(box.left() + 36, box.contentTop() + 20, 20, 18).build());
    }

    void render(GuiGraphicsExtractor graphics, SpiritDialogScreen.Layout box) {
        graphics.text(screen.getFont(), JournalTexts.tr("encounter.heading"),
                box.left() + 14, box.contentTop() + 2, SpiritDialogScreen.INK, false);
        EncounterPagePayload.Data data = EncounterClientState.data();
        ArrayList<Component> lines = new ArrayList<>();
        // Before any data arrives, a loading line is shown while a request is busy, otherwise the
        // empty-connection line.
        if (data == null) {
            lines.add(JournalTexts.tr(EncounterClientState.busy() ? "loading"
                    : "empty_connection"));
        } else if (preparing) {
            if (!data.gatewayAvailable()) {
                lines.add(JournalTexts.tr("encounter.executor_absent"));
            }
            if (data.courtyards().isEmpty()) {
                lines.add(JournalTexts.tr("encounter.no_courtyard"));
            } else {
                // The index is clamped again because the data may have changed since `init` last
                // clamped it.
                EncounterPagePayload.Courtyard court = data.courtyards().get(Math.clamp(
                        selectedCourt,
                        0,
                        data.courtyards().size() - 1));
                lines.add(JournalTexts.placeTitle(court.title()));
                lines.add(JournalTexts.tr(
                        "recorded_at",
                        court.position().x(),
                        court.position().y(),
                        court.position().z()));
            }
            lines.add(JournalTexts.tr("encounter.prepare_hint"));
            lines.add(JournalTexts.tr("encounter.conditions"));
            lines.add(JournalTexts.tr("encounter.reward"));
        } else if (!data.encounters().isEmpty()) {
            EncounterPagePayload.Row row = data.encounters().get(Math.clamp(
                    selectedEncounter,
                    0,
                    data.encounters().size() - 1));
            lines.add(JournalTexts.placeTitle(row.title()));
            lines.add(JournalTexts.tr(
                    "encounter.mode",
                    JournalTexts.tr("encounter." + row.mode().toLowerCase(Locale.ROOT))));
            lines.add(JournalTexts.tr(
                    "encounter.status." + row.status().toLowerCase(Locale.ROOT)));
            lines.add(JournalTexts.tr("encounter.party", row.participants()));
            lines.add(JournalTexts.tr("encounter.reward"));
            if (row.status().equals("LOBBY") || row.status().equals("ACTIVE")) {
                lines.add(JournalTexts.tr("encounter.conditions"));
            }
            if (!row.rewards().isEmpty()) {
                lines.add(JournalTexts.tr(row.rewards().stream().allMatch(reward -> reward.claimed())
                        ? "status.rewarded" : "status.reward_pending"));
            }
        }
        EncounterPagePayload response = EncounterClientState.response();
        // A current action error goes first, in red. Only when no error is showing is the
        // response's feedback added as a plain line at the end.
        if (!actionError.isBlank() && System.currentTimeMillis() < actionErrorUntil) {
            lines.addFirst(Component.literal(actionError).withStyle(ChatFormatting.RED));
        } else if (response != null && !response.feedback().isBlank()) {
            lines.add(Component.literal(response.feedback()));
        }
        // A failed response without feedback still gets a generic failure line.
        if (response != null && response.error() && response.feedback().isBlank()) {
            lines.add(JournalTexts.tr("action_failed"));
        }
        // Text starts 44 px below the content top when a selector row is shown, which happens only
        // with more than one courtyard or encounter; otherwise it starts 24 px below.
        pages.renderLines(graphics, box, box.left() + 14,
                box.contentTop() + (data != null && (preparing ? data.courtyards().size()
                        : data.encounters().size()) > 1 ? 44 : 24),
                box.width() - 28, lines);
    }
}
