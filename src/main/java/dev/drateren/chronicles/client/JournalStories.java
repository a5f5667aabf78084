/*
 * Builds and draws the journal's story page from the client-side story snapshot. With no pending
 * plan, init adds one request button, and render explains why a story can or cannot be asked for,
 * then shows busy text, feedback and past outcome consequences. With a pending plan, init adds a
 * button for each of the first two choices plus a choose button, and render details the selected
 * choice's consequence, quest, reward and motive. The selected index is shared by both methods,
 * and choice buttons call screen.changed() after updating it.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.story.StoryChoice;
import dev.drateren.chronicles.core.story.StoryOutcome;
import dev.drateren.chronicles.core.story.StoryPlan;
import dev.drateren.chronicles.core.story.StorySnapshot;
import dev.drateren.chronicles.net.StoryRequestPayload;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Journal page that offers the pending story choice and lists past outcomes. */
final class JournalStories {
    private final SpiritDialogScreen screen;
    private final JournalPages pages;
    /**
     * Index of the highlighted choice, kept across init calls and across plans, so it is clamped
     * to 0..1 before each use.
     */
    private int selected;

    JournalStories(SpiritDialogScreen screen, JournalPages pages) {
        this.screen = screen;
        this.pages = pages;
    }

    void read() {
        // Only CHOOSE fills the plan and choice id fields in this class, so READ sends them empty.
        StoryClientState.request(StoryRequestPayload.Action.READ, "", "");
    }

    void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        StorySnapshot snapshot = StoryClientState.story();
        StoryPlan plan = snapshot == null ? null : snapshot.pending();
        // Shared by the request and choose buttons, which take the same right-aligned footer slot.
        int footer = box.top() + box.height() - 38;
        if (plan == null) {
            var view = JournalClientState.view();
            // Width is min(184, width - 24), right-aligned with a 12 px margin: a 300 px box gives
            // 184 px at left + 104, and a 150 px box gives 126 px at left + 12.
            var request = JournalButton.colored(
                            JournalTexts.tr("story_request"),
                            button -> StoryClientState.request(StoryRequestPayload.Action.REQUEST, "", ""))
                    .bounds(box.left() + box.width() - 12 - Math.min(184, box.width() - 24), footer,
                            Math.min(184, box.width() - 24), 18)
                    .build();
            // A request needs an idle state, a journal view, at least one discovery and no active
            // quest; render shows the matching reason text when one fails.
            request.active = !StoryClientState.busy()
                    && view != null
                    && view.totalDiscoveries() > 0
                    && view.activeQuest() == null;
            add.accept(request);
            return;
        }
        // Only two choices are offered, so a stale index from an earlier plan is pulled back into
        // range.
        selected = Math.clamp(selected, 0, 1);
        // Two buttons with 12 px side margins and a 6 px gap: a 300 px box gives 135 px each, the
        // second at left + 153.
        int width = (box.width() - 30) / 2;
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // get throws unless the plan has at least two choices.
            StoryChoice choice = plan.choices().get(index);
            // Truncated to leave 16 px padding; the tooltip carries the full label and its
            // consequence preview.
            MutableComponent label = Component.literal(
                    screen.getFont().plainSubstrByWidth(choice.label(), width - 16));
            Button button = JournalButton.colored(label, pressed -> {
                        selected = index;
                        pages.resetDetailScroll();
                        screen.changed();
                    })
                    .bounds(box.left() + 12 + i * (width + 6), box.contentTop() + 22, width, 18)
                    .tooltip(Tooltip.create(Component.literal(
                            choice.label() + "\n" + choice.consequencePreview())))
                    .build();
            // Disabling the selected button marks it as the current choice.
            button.active = index != selected;
            add.accept(button);
        }
        // Captured when the buttons are built, so CHOOSE sends the ids of the choice selected at
        // that moment.
        StoryChoice choice = plan.choices().get(selected);
        Button choose = JournalButton.colored(JournalTexts.tr("story_choose"),
                        b -> StoryClientState.request(StoryRequestPayload.Action.CHOOSE,
                                plan.id().toString(), choice.id()))
                .bounds(box.left() + box.width() - 12 - Math.min(184, box.width() - 24), footer,
                        Math.min(184, box.width() - 24), 18)
                .build();
        choose.active = !StoryClientState.busy();
        add.accept(choose);
    }

    void render(GuiGraphicsExtractor graphics, SpiritDialogScreen.Layout box) {
        StorySnapshot snapshot = StoryClientState.story();
        StoryPlan plan = snapshot == null ? null : snapshot.pending();
        ArrayList<Component> lines = new ArrayList<>();
        graphics.text(screen.getFont(), JournalTexts.tr("story_heading"),
                box.left() + 14, box.contentTop() + 2, SpiritDialogScreen.INK, false);
        if (plan != null) {
            // Clamped again because selected is only clamped inside init.
            StoryChoice choice = plan.choices().get(Math.clamp(selected, 0, 1));
            lines.add(Component.literal(plan.title()));
            lines.add(Component.literal(choice.label()));
            lines.add(JournalTexts.tr("consequence",
                    Component.literal(choice.consequencePreview())));
            QuestDefinition quest = choice.quest();
            lines.add(JournalTexts.quest(quest));
            lines.add(JournalTexts.tr("reward", quest.reward().count(),
                    JournalTexts.item(quest.reward().itemId())));
            // Only COLLECT quests show a collection cost.
            if (quest.type() == QuestType.COLLECT) {
                lines.add(JournalTexts.tr("collection_cost",
                        quest.required(), JournalTexts.target(quest)));
            }
            lines.add(Component.literal(plan.motive()));
            // Starts at +47 to sit below the choice buttons at +22, which are 18 px high.
            pages.renderLines(graphics, box, box.left() + 14, box.contentTop() + 47, box.width() - 28, lines);
            return;
        }
        var view = JournalClientState.view();
        // The first failing condition wins: no view or zero discoveries, then an active quest,
        // otherwise the empty message.
        lines.add(JournalTexts.tr(view == null || view.totalDiscoveries() == 0
                ? "story_need_discovery"
                : view.activeQuest() != null ? "story_finish_task" : "story_empty"));
        if (StoryClientState.busy()) lines.add(JournalTexts.tr("story_thinking"));
        if (!StoryClientState.feedback().isBlank()) lines.add(Component.literal(StoryClientState.feedback()));
        if (snapshot != null && !snapshot.history().isEmpty()) {
            lines.add(JournalTexts.tr("story_past"));
            for (StoryOutcome outcome : snapshot.history()) lines.add(Component.literal(outcome.consequence()));
        }
        // No choice row here, so the text starts higher, at +27.
        pages.renderLines(graphics, box, box.left() + 14, box.contentTop() + 27, box.width() - 28, lines);
    }
}
