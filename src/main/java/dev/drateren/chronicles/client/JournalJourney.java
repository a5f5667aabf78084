/*
 * JournalJourney picks one step key from the client-side encounter, journal, first-light and story
 * state, then uses that key to build the journey buttons and to draw the journey card. Both init
 * and render call nextStep again on their own, so the buttons and the card follow whatever state
 * the client holds at that moment. The step key also builds the translation keys
 * "journey.<step>.title", ".body", ".action" and ".why". Click handlers check the state again
 * before acting, because it can change between layout and click.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.quest.QuestStatus;
import dev.drateren.chronicles.net.JournalRequestPayload;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Derives the next action for the player from the current chronicle state. */
final class JournalJourney {
    /**
     * The screen supplies fonts, tab navigation and closing, while pages shows the first-light and
     * story views and sends journal requests.
     */
    private final SpiritDialogScreen screen;
    private final JournalPages pages;

    JournalJourney(SpiritDialogScreen screen, JournalPages pages) {
        this.screen = screen;
        this.pages = pages;
    }

    /**
     * Returns null until first-light data exists, so every caller checks for null before reading
     * the thread.
     */
    private static FirstLightState firstLight() {
        var data = FirstLightClientState.data();
        return data == null ? null : data.thread();
    }

    /**
     * All first-light step keys share this prefix, which routes rendering, button enabling and
     * annotation requests.
     */
    private static boolean firstLightStep(String step) { return step.startsWith("firstlight_"); }

    /**
     * Steps whose card body shows the active quest's text, progress bar and reward instead of
     * fixed step text.
     */
    private static boolean genericStep(String step) { return step.equals("quest") || step.equals("submit") || step.equals("reward"); }

    /**
     * The checks run in priority order. An active encounter wins even before the journal view
     * loads, and a READY first-light thread beats a READY quest, giving "firstlight_reward" over
     * "submit". init and render return early on a null view, so they never see "loading".
     */
    static String nextStep() {
        var encounters = EncounterClientState.data();
        if (encounters != null && encounters.encounters().stream().anyMatch(row -> row.status().equals("ACTIVE"))) return "trial_active";
        var view = JournalClientState.view();
        if (view == null) return "loading";
        var quest = view.activeQuest();
        var light = firstLight();
        if (light != null && light.status() == FirstLightState.Status.READY) return "firstlight_reward";
        if (quest != null && quest.status() == QuestStatus.REWARD_PENDING) return "reward";
        if (quest != null && quest.status() == QuestStatus.READY) return "submit";
        if (encounters != null && encounters.encounters().stream().flatMap(row -> row.rewards().stream()).anyMatch(reward -> !reward.claimed())) return "battle_reward";
        // An active thread wins over a quest only if it was accepted after the quest was issued:
        // acceptedAt 200 against issuedAt 150 gives a first-light step, while acceptedAt 100 falls
        // through to "quest". Unlisted branches fall back to the offer step.
        if (light != null && light.status() == FirstLightState.Status.ACTIVE && (quest == null || light.acceptedAt() > quest.issuedAt())) return switch (light.branch()) {
            case SURVEY -> "firstlight_survey";
            case OBSERVE -> "firstlight_observe";
            case ENCOUNTER -> "firstlight_encounter";
            default -> "firstlight_offer";
        };
        if (quest != null) return "quest";
        if (light != null && light.status() == FirstLightState.Status.OFFERED) return "firstlight_offer";
        if (view.totalDiscoveries() == 0) return "observe";
        // With a gateway, one NORMAL win without an EMPOWERED win gives "relic", courtyards with
        // no NORMAL win give "trial", and story plus journal history with no courtyards gives
        // "courtyard"; anything else ends at "story".
        if (encounters != null && encounters.gatewayAvailable()) {
            boolean normalWon = encounters.encounters().stream().anyMatch(row -> row.mode().equals("NORMAL") && row.status().equals("SUCCESS"));
            boolean empoweredWon = encounters.encounters().stream().anyMatch(row -> row.mode().equals("EMPOWERED") && row.status().equals("SUCCESS"));
            if (normalWon && !empoweredWon) return "relic";
            if (!encounters.courtyards().isEmpty() && !normalWon) return "trial";
            var stories = StoryClientState.story();
            if (stories != null && !stories.history().isEmpty() && view.totalHistory() > 0 && encounters.courtyards().isEmpty()) return "courtyard";
        }
        return "story";
    }

    private void openSurveyMap() {
        var light = firstLight();
        if (light != null && light.status() == FirstLightState.Status.ACTIVE && light.branch() == FirstLightState.Branch.SURVEY) {
            var area = light.area();
            // The midpoint is summed in long so two large coordinates can't overflow before
            // halving, e.g. 2,000,000,000 and 2,000,000,010 give 2,000,000,005.
            TerrainMapClientState.focus((int) (((long) area.minX() + area.maxX()) / 2L), (int) (((long) area.minZ() + area.maxZ()) / 2L), 512);
            screen.open(SpiritDialogScreen.Tab.MAP);
        } else pages.showFirstLight();
    }

    void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        var view = JournalClientState.view();
        if (view == null) return;
        String step = nextStep();
        var capturedQuest = view.activeQuest();
        var light = firstLight();
        // Asks for an annotation of the thread's source so renderFirstLight can show its label
        // once it arrives.
        if (firstLightStep(step) && light != null) AnnotationClientState.request(List.of(light.source()));
        // The primary button is capped at 210 px and keeps a 14 px margin inside the box on each
        // side.
        int w = Math.min(210, box.width() - 28), x = box.left() + 14;
        var primary = JournalButton.colored(JournalTexts.tr("journey." + step + ".action"), ignored -> {
            var current = JournalClientState.view();
            var quest = current == null ? null : current.activeQuest();
            // step and capturedQuest are fixed at layout time. On click, reward and submit abort
            // with screen.changed() if the quest is gone, has another id, or the step moved on, so
            // a stale button never claims or turns in the wrong quest. This check also ensures
            // quest is non-null in those two cases below.
            if ((step.equals("reward") || step.equals("submit")) && (quest == null || capturedQuest == null || !quest.id().equals(capturedQuest.id()) || !step.equals(nextStep()))) {
                screen.changed(); return;
            }
            switch (step) {
                case "quest" -> screen.open(SpiritDialogScreen.Tab.TASKS);
                case "reward" -> pages.action(JournalRequestPayload.Action.CLAIM_REWARD, quest.rewardId().toString());
                case "submit" -> pages.action(JournalRequestPayload.Action.TURN_IN, quest.id().toString());
                case "firstlight_offer", "firstlight_reward", "firstlight_observe", "firstlight_encounter" -> pages.showFirstLight();
                case "firstlight_survey" -> openSurveyMap();
                case "trial", "battle_reward", "relic" -> screen.open(SpiritDialogScreen.Tab.TRIALS);
                case "story" -> pages.showStories();
                // Covers the remaining steps, such as "trial_active", "observe" and "courtyard",
                // by closing the screen.
                default -> screen.onClose();
            }
        }).accent(0xFF557C69).selected(true).bounds(x, box.contentBottom() + 5, w, 22).build();
        // Disabled while the matching state is busy, so repeated clicks during a pending request
        // do nothing.
        primary.active = firstLightStep(step) ? !FirstLightClientState.busy() : !JournalClientState.busy();
        add.accept(primary);
        // The secondary button appears only on boxes wider than 350 px and takes the rest of the
        // row: width minus 28 for margins, minus w, minus an 8 px gap.
        if (box.width() > 350) add.accept(JournalButton.colored(JournalTexts.tr(firstLightStep(step) ? "journey.firstlight.details" : "journey.records"), ignored -> {
            if (firstLightStep(step)) pages.showFirstLight(); else screen.open(SpiritDialogScreen.Tab.ATLAS);
        }).bounds(x + w + 8, box.contentBottom() + 5, box.width() - w - 36, 22).build());
    }

    private void renderFirstLight(GuiGraphicsExtractor g, String step, int x, int y, int width, int bottom) {
        var light = firstLight();
        if (light == null) return;
        var annotation = AnnotationClientState.lookup(light.source());
        var canonical = JournalTexts.placeTitle(light.sourceTitle());
        // A non-blank annotation label takes precedence over the canonical place title.
        var label = annotation != null && !annotation.label().isBlank() ? Component.literal(annotation.label()) : canonical;
        Component source = JournalTexts.tr("journey.firstlight.source", label);
        g.text(screen.getFont(), screen.getFont().plainSubstrByWidth(source.getString(), width), x, y, SpiritDialogScreen.MUTED, false);
        y += 13;
        // Lines advance 13 px, and the progress line is drawn only if its 9 px of text fit above
        // bottom.
        if (light.status() == FirstLightState.Status.ACTIVE && y + 9 <= bottom) {
            g.text(screen.getFont(), JournalTexts.tr("firstlight.progress", light.progress(), light.required()), x, y, SpiritDialogScreen.MUTED, false); y += 13;
        }
        // The offer body depends on the alternative branch: ENCOUNTER uses "body_encounter", any
        // other uses "body_observe".
        String suffix = step.equals("firstlight_offer") ? "body_" + (light.alternative() == FirstLightState.Branch.ENCOUNTER ? "encounter" : "observe") : "body";
        y = g.textWithWordWrap(screen.getFont(), JournalTexts.tr("journey." + step + "." + suffix), x, y, width, SpiritDialogScreen.INK, false) + 6;
        if (light.status() == FirstLightState.Status.READY && y + 18 <= bottom) g.textWithWordWrap(screen.getFont(), JournalTexts.tr("firstlight.reward_short"), x, y, width, SpiritDialogScreen.MUTED, false);
    }

    void render(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box) {
        var font = screen.getFont();
        int x = box.left() + 14, y = box.contentTop() + 3, w = box.width() - 28;
        g.text(font, JournalTexts.tr("journey.heading"), x, y, SpiritDialogScreen.MUTED, false);
        var view = JournalClientState.view();
        if (view == null) {
            g.textWithWordWrap(font, JournalTexts.tr(JournalClientState.busy() ? "loading" : "empty_connection"), x, y + 28, w, SpiritDialogScreen.MUTED, false);
            return;
        }
        String step = nextStep();
        var quest = view.activeQuest();
        int cardTop = y + 23;
        // The card runs from cardTop to 4 px above the content bottom, with a 3 px accent strip on
        // its left edge.
        g.fill(x, cardTop, x + w, box.contentBottom() - 4, 0xFFE3D9BD);
        g.fill(x, cardTop, x + 3, box.contentBottom() - 4, 0xFF6C907A);
        var icon = switch (step) {
            case "quest" -> Items.WRITABLE_BOOK;
            case "submit" -> Items.EMERALD;
            case "reward", "firstlight_reward" -> Items.CHEST;
            case "firstlight_observe" -> Items.SPYGLASS;
            case "firstlight_survey" -> Items.COMPASS;
            case "firstlight_encounter" -> Items.IRON_SWORD;
            case "trial", "trial_active" -> Items.IRON_SWORD;
            case "relic", "battle_reward" -> Items.SOUL_LANTERN;
            case "story", "firstlight_offer" -> Items.ENCHANTED_BOOK;
            default -> Items.SPYGLASS;
        };
        g.fakeItem(new ItemStack(icon), x + 12, cardTop + 11);
        // The title is cut to leave 50 px for the icon, and the minimum of 1 keeps the width
        // positive in very narrow boxes.
        g.text(font, font.plainSubstrByWidth(JournalTexts.tr("journey." + step + ".title").getString(), Math.max(1, w - 50)), x + 37, cardTop + 15, SpiritDialogScreen.INK, false);
        int bodyY = cardTop + 32, bodyW = w - 26, maxBottom = box.contentBottom() - 10;
        // Clips the body to the card so long wrapped text cannot spill past maxBottom.
        g.enableScissor(x + 10, bodyY, x + w - 9, maxBottom);
        if (firstLightStep(step)) renderFirstLight(g, step, x + 13, bodyY, bodyW, maxBottom);
        else if (genericStep(step) && quest != null) {
            int nextY = g.textWithWordWrap(font, JournalTexts.quest(quest), x + 13, bodyY, bodyW, SpiritDialogScreen.INK, false) + 6;
            g.text(font, JournalTexts.tr("progress", quest.progress(), quest.definition().required()), x + 13, nextY, SpiritDialogScreen.MUTED, false); nextY += 13;
            int barW = Math.max(10, bodyW); g.fill(x + 13, nextY, x + 13 + barW, nextY + 3, 0xFFC7B99C);
            // The fill fraction is capped at 1.0: progress 3 of 4 on a 200 px bar fills 150 px,
            // and 6 of 4 fills all 200.
            g.fill(x + 13, nextY, x + 13 + (int) (barW * Math.min(1.0, (double) quest.progress() / quest.definition().required())), nextY + 3, 0xFF6C907A); nextY += 10;
            g.textWithWordWrap(font, JournalTexts.tr("reward", quest.definition().reward().count(), JournalTexts.item(quest.definition().reward().itemId())), x + 13, nextY, bodyW, SpiritDialogScreen.MUTED, false);
        } else {
            int nextY = g.textWithWordWrap(font, JournalTexts.tr("journey." + step + ".body"), x + 13, bodyY, bodyW, SpiritDialogScreen.INK, false) + 9;
            Component why = JournalTexts.tr("journey." + step + ".why");
            // The explanation is drawn only if all its wrapped 9 px lines fit, so it never appears
            // half clipped.
            if (nextY + font.split(why, bodyW).size() * 9 <= maxBottom) g.textWithWordWrap(font, why, x + 13, nextY, bodyW, SpiritDialogScreen.MUTED, false);
        }
        g.disableScissor();
        // Drawn after the scissor is released, 15 px above the box bottom, so the clip does not
        // cut it off.
        g.text(font, JournalTexts.tr("journey.count", view.totalDiscoveries()), x, box.top() + box.height() - 15, SpiritDialogScreen.MUTED, false);
    }
}
