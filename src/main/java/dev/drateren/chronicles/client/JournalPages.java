/*
 * Drives the journal pages of the spirit dialog screen. Three mode flags and atlasMode pick which
 * helper (first light, encounters, research/map, journey or stories) builds buttons, draws and
 * refreshes; otherwise the task, history or atlas list is built from JournalClientState's view.
 * The page, selected and detailScroll fields are shared by init and render, so init and render
 * route on the same flags and clamp the same indices. tick polls the client states and marks the
 * screen changed when annotations move.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.journal.JournalView;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import dev.drateren.chronicles.net.EncounterRequestPayload;
import dev.drateren.chronicles.net.FirstLightPagePayload;
import dev.drateren.chronicles.net.JournalNetwork;
import dev.drateren.chronicles.net.JournalPagePayload;
import dev.drateren.chronicles.net.JournalRequestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class JournalPages {
    private final SpiritDialogScreen screen;
    /**
     * Mode flags: every header toggle and select clear the other flags, so outside showStories and
     * showFirstLight at most one is set.
     */
    private boolean history;
    private boolean storyMode;
    private boolean firstLightMode;
    private final JournalStories stories;
    private final JournalResearch research;
    private final JournalEncounters encounters;
    private final JournalJourney journey;
    private final JournalFirstLight firstLight;
    private enum AtlasMode { ENTRIES, MAP, RESEARCH, ENCOUNTERS }
    private AtlasMode atlasMode = AtlasMode.ENTRIES;
    /**
     * Zero-based server page; needsPage compares it against the cached response's page.
     */
    private int page;
    /**
     * Index into the current page's list; init and renderCollection clamp it because a newly
     * loaded page can be shorter.
     */
    private int selected;
    /**
     * Scroll offset counted in wrapped text lines; scroll lowers it without an upper bound, and
     * renderLines applies that bound.
     */
    private int detailScroll;
    /**
     * Starts at -1 so the first tick that reads a different revision triggers a redraw.
     */
    private long seenAnnotationRevision = -1;

    JournalPages(SpiritDialogScreen screen) {
        this.screen = screen;
        stories = new JournalStories(screen, this);
        research = new JournalResearch(screen, this);
        encounters = new JournalEncounters(screen, this);
        journey = new JournalJourney(screen, this);
        firstLight = new JournalFirstLight(screen);
        // A "map" target centres the terrain map on the midpoint of the first light thread's area.
        // Every other target opens the trials tab.
        firstLight.setNavigator(target -> {
            if (target.equals("map")) {
                FirstLightPagePayload.Data data = FirstLightClientState.data();
                if (data != null && data.thread() != null) {
                    FirstLightState.Area area = data.thread().area();
                    // Midpoint as min plus half the span, e.g. minX 100 and maxX 300 give 200.
                    TerrainMapClientState.focus(area.minX() + (area.maxX() - area.minX()) / 2, area.minZ() + (area.maxZ() - area.minZ()) / 2, 512);
                }
            }
            screen.open(target.equals("map") ? SpiritDialogScreen.Tab.MAP : SpiritDialogScreen.Tab.TRIALS);
        });
    }

    void resetSelection() {
        page = 0;
        selected = 0;
        detailScroll = 0;
    }

    /**
     * Cancels any map drag before switching. MAP, COLLECTIONS and TRIALS map to their atlas modes,
     * and every other tab falls back to ENTRIES.
     */
    void select(SpiritDialogScreen.Tab tab) {
        cancelPointer();
        history = false;
        storyMode = false;
        firstLightMode = false;
        atlasMode = switch (tab) {
            case MAP -> AtlasMode.MAP;
            case COLLECTIONS -> AtlasMode.RESEARCH;
            case TRIALS -> AtlasMode.ENCOUNTERS;
            default -> AtlasMode.ENTRIES;
        };
        resetSelection();
    }

    /**
     * The tab is opened first and the flag is set after it, then the stories are read.
     */
    void showStories() {
        screen.open(SpiritDialogScreen.Tab.TASKS);
        storyMode = true;
        stories.read();
        screen.changed();
    }

    void showFirstLight() {
        screen.open(SpiritDialogScreen.Tab.TASKS);
        firstLightMode = true;
        firstLight.refresh();
        screen.changed();
    }

    /**
     * Atlas takes priority over history, so a leftover history flag is ignored while the atlas is
     * shown.
     */
    private JournalRequestPayload.Section section() {
        return screen.atlas() ? JournalRequestPayload.Section.ATLAS : history ? JournalRequestPayload.Section.HISTORY : JournalRequestPayload.Section.TASKS;
    }

    /**
     * Checks whether the data the current mode needs is missing. For the plain journal, a cached
     * response is stale if its section or page differs, e.g. a cached HISTORY page 0 while TASKS
     * page 0 is wanted.
     */
    boolean needsPage() {
        if (firstLightMode) return FirstLightClientState.data() == null;
        if (screen.atlas() && atlasMode == AtlasMode.ENCOUNTERS) return EncounterClientState.data() == null;
        // At this point ownsFooter can only mean the MAP or RESEARCH atlas modes, so research data
        // is checked.
        if (ownsFooter()) return ResearchClientState.data() == null;
        JournalPagePayload response = JournalClientState.response();
        return response == null || response.section() != section() || response.page() != page;
    }

    /**
     * True for the modes drawn by helper pages instead of the JournalClientState list.
     */
    boolean ownsFooter() {
        return firstLightMode || screen.atlas() && atlasMode != AtlasMode.ENTRIES;
    }

    /**
     * Routes in the same priority order as needsPage, so the request matches the data that was
     * found missing.
     */
    void refresh() {
        if (firstLightMode) {
            firstLight.refresh();
        } else if (screen.atlas() && atlasMode == AtlasMode.ENCOUNTERS) {
            encounters.refresh();
        } else if (ownsFooter()) {
            research.refresh();
        } else {
            JournalClientState.request(JournalRequestPayload.Action.REFRESH, section(), page, "");
        }
    }

    void showEncounters() {
        screen.open(SpiritDialogScreen.Tab.TRIALS);
    }

    /**
     * A positive direction scrolls up by three lines, e.g. offset 5 and direction 1 give 2.
     */
    void scroll(int direction) {
        if (firstLightMode) firstLight.scroll(direction);
        else detailScroll = Math.max(0, detailScroll - direction * 3);
    }

    void resetDetailScroll() {
        detailScroll = 0;
    }

    /**
     * Pointer events reach the research map only on the MAP tab. Otherwise false is returned so
     * the screen handles them.
     */
    boolean mouseClicked(double x, double y, int button) {
        return screen.tab() == SpiritDialogScreen.Tab.MAP && research.mouseClicked(x, y, button);
    }

    boolean mouseDragged(double x, double y, int button) {
        return screen.tab() == SpiritDialogScreen.Tab.MAP && research.mouseDragged(x, y, button);
    }

    boolean mouseReleased(double x, double y, int button) {
        return screen.tab() == SpiritDialogScreen.Tab.MAP && research.mouseReleased(x, y, button);
    }

    boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return screen.tab() == SpiritDialogScreen.Tab.MAP && research.mouseScrolled(x, y, horizontal, vertical);
    }

    void cancelPointer() {
        research.cancelPointer();
    }

    TerrainMapRenderer.Rect mapBounds() {
        return research.mapBounds();
    }

    String selectedMapPlace() {
        return research.selectedPlace();
    }

    /**
     * Reads first light data on the journey or tasks view when the first light state is not busy,
     * and either no data has arrived yet or this is a periodic tick. Encounters and stories are
     * polled on the same rule.
     */
    void tick(boolean periodic) {
        if ((screen.journey() || screen.tab() == SpiritDialogScreen.Tab.TASKS) && !FirstLightClientState.busy() && (FirstLightClientState.data() == null || periodic)) FirstLightClientState.read();
        if (firstLightMode) firstLight.tick();
        if (seenAnnotationRevision != AnnotationClientState.revision()) {
            seenAnnotationRevision = AnnotationClientState.revision();
            screen.changed();
        }
        // On the atlas tab, asks for annotations for every discovery key on the loaded page.
        if (screen.tab() == SpiritDialogScreen.Tab.ATLAS && JournalClientState.view() != null) {
            AnnotationClientState.request(JournalClientState.view().discoveries().stream().map(DiscoveryEntry::key).toList());
        }
        if (screen.journey() && !EncounterClientState.busy() && (EncounterClientState.data() == null || periodic)) EncounterClientState.request(EncounterRequestPayload.Action.READ, "");
        if (!screen.atlas() && (storyMode || screen.journey()) && !StoryClientState.busy() && (StoryClientState.story() == null || periodic)) stories.read();
    }

    /**
     * Rebuilds the widgets for the current mode. The footer row sits 38 px above the box bottom.
     */
    void init(SpiritDialogScreen.Layout box, Consumer<Button> add) {
        int footer = box.top() + box.height() - 38;
        JournalButton refresh = JournalButton.colored(JournalTexts.tr("refresh"), b -> refresh())
                .bounds(box.left() + 12, footer, 72, 18).build();
        // The refresh button is enabled by the busy flag of whichever client state backs the
        // current mode.
        refresh.active = screen.atlas() && atlasMode == AtlasMode.ENCOUNTERS ? !EncounterClientState.busy() : ownsFooter() ? !ResearchClientState.busy() : !JournalClientState.busy();
        if (!screen.journey() && !firstLightMode && box.width() >= 260) add.accept(refresh);
        // Below a width of 250, the stories and history buttons stack on a second row, each half
        // wide. For width 240, halfHeader is 105, so stories sits at left+12 and history at
        // left+123.
        boolean compactHeader = box.width() < 250;
        int halfHeader = (box.width() - 30) / 2;
        // Toggles first light mode and clears the other modes, then requests fresh data.
        if (screen.tab() == SpiritDialogScreen.Tab.TASKS) add.accept(JournalButton.colored(JournalTexts.tr(firstLightMode ? "firstlight.back_task" : "firstlight.open"), b -> {
            firstLightMode = !firstLightMode;
            history = false;
            storyMode = false;
            resetSelection();
            refresh();
            screen.changed();
        }).bounds(box.left() + 12, box.contentTop() - 3, compactHeader ? box.width() - 24 : Math.max(68, box.width() - 184), 18).build());
        if (!screen.atlas() && !screen.journey()) add.accept(JournalButton.colored(JournalTexts.tr(history ? "current" : "history"), b -> {
            history = !history;
            storyMode = false;
            firstLightMode = false;
            resetSelection();
            refresh();
            screen.changed();
        }).bounds(compactHeader ? box.left() + 18 + halfHeader : box.left() + box.width() - 84, box.contentTop() + (compactHeader ? 19 : -3), compactHeader ? halfHeader : 72, 18).build());
        if (!screen.atlas() && !screen.journey()) add.accept(JournalButton.colored(JournalTexts.tr(storyMode ? "current" : "stories"), b -> {
            storyMode = !storyMode;
            history = false;
            firstLightMode = false;
            resetSelection();
            if (storyMode) stories.read();
            refresh();
            screen.changed();
        }).bounds(compactHeader ? box.left() + 12 : box.left() + box.width() - 160, box.contentTop() + (compactHeader ? 19 : -3), compactHeader ? halfHeader : 72, 18).build());
        // Shifts the body below the header buttons; render applies the same shift so that drawn
        // content lines up with the buttons.
        if (screen.tab() == SpiritDialogScreen.Tab.TASKS) box = taskBody(box);
        // The first helper mode that matches builds its own widgets and ends init.
        if (firstLightMode) { firstLight.init(box, add); return; }
        if (screen.atlas() && atlasMode == AtlasMode.ENCOUNTERS) { encounters.init(box, add); return; }
        if (ownsFooter()) { research.init(box, add, atlasMode == AtlasMode.MAP); return; }
        if (screen.journey()) { journey.init(box, add); return; }
        JournalView view = JournalClientState.view();
        if (view == null) return;
        if (!screen.atlas() && storyMode) { stories.init(box, add); return; }
        if (screen.atlas() || history) {
            int size = (screen.atlas() ? view.discoveries().size() : view.history().size());
            // With an empty list this clamps to 0.
            selected = Math.clamp(selected, 0, Math.max(0, size - 1));
            // Wide layouts list one 144 px button per entry, spaced 20 px apart, with labels
            // trimmed to 132 px and the full label in a tooltip. The selected row is disabled to
            // mark it.
            if (box.width() >= 430) {
                for (int i = 0; i < size; i++) {
                    int index = i;
                    Component label = screen.atlas() ? JournalTexts.discovery(view.discoveries().get(i)) : JournalTexts.quest(view.history().get(i));
                    String shortLabel = screen.getFont().plainSubstrByWidth(label.getString(), 132);
                    JournalButton row = JournalButton.colored(Component.literal(shortLabel), b -> {
                            selected = index;
                            detailScroll = 0;
                            screen.changed();
                        }).bounds(box.left() + 12, box.contentTop() + 20 + i * 20, 144, 18)
                            .tooltip(Tooltip.create(label)).build();
                    row.active = i != selected;
                    add.accept(row);
                }
            } else if (size > 1) {
                add.accept(JournalButton.colored(Component.literal("‹"), b -> {
                    selected = Math.floorMod(selected - 1, size);
                    detailScroll = 0;
                    screen.changed();
                }).bounds(box.left() + 12, box.contentTop() + 19, 20, 18).build());
                add.accept(JournalButton.colored(Component.literal("›"), b -> {
                    selected = (selected + 1) % size;
                    detailScroll = 0;
                    screen.changed();
                }).bounds(box.left() + box.width() - 32, box.contentTop() + 19, 20, 18).build());
            }
            // Biome discoveries get no annotation button. The entry is captured when init runs.
            if (screen.atlas() && size > 0 && view.discoveries().get(selected).key().kind() != DiscoveryKind.BIOME) {
                DiscoveryEntry entry = view.discoveries().get(selected);
                add.accept(JournalButton.colored(JournalTexts.tr(box.width() < 260 ? "annotation.edit_short" : "annotation.edit"),
                        b -> Minecraft.getInstance().setScreenAndShow(new AnnotationEditScreen(screen, entry)))
                        .bounds(box.left() + (box.width() < 260 ? 12 : 92), footer, box.width() < 260 ? 62 : Math.max(62, Math.min(90, box.width() - 200)), 18).build());
            }
            int total = screen.atlas() ? view.totalDiscoveries() : view.totalHistory();
            // Last zero-based page, e.g. total 25 with a page size of 10 gives (24)/10 = 2. Total
            // 0 gives 0.
            int maxPage = Math.max(0, (total - 1) / JournalNetwork.PAGE_SIZE);
            // Changing page resets the selection and scroll, then requests the new page.
            JournalButton previous = JournalButton.colored(Component.literal("‹"), b -> {
                    page = Math.max(0, page - 1);
                    selected = 0;
                    detailScroll = 0;
                    refresh();
                    screen.changed();
                }).bounds(box.left() + box.width() - 102, footer, 22, 18).build();
            previous.active = page > 0 && !JournalClientState.busy();
            add.accept(previous);
            JournalButton next = JournalButton.colored(Component.literal("›"), b -> {
                    page++;
                    selected = 0;
                    detailScroll = 0;
                    refresh();
                    screen.changed();
                }).bounds(box.left() + box.width() - 34, footer, 22, 18).build();
            next.active = page < maxPage && !JournalClientState.busy();
            add.accept(next);
        } else {
            // No active quest offers a take button. A READY quest offers turn-in (shown as hand
            // over for COLLECT quests), and REWARD_PENDING offers claim, which sends the reward id
            // instead of the quest id as the expected id. Other statuses get no button.
            QuestInstance quest = view.activeQuest();
            if (quest == null) {
                JournalButton take = JournalButton.colored(JournalTexts.tr("take"), b -> action(JournalRequestPayload.Action.TAKE_QUEST, ""))
                        .bounds(box.left() + (box.width() - Math.min(180, box.width() - 24)) / 2, box.contentBottom() - 22, Math.min(180, box.width() - 24), 20).build();
                take.active = !JournalClientState.busy();
                add.accept(take);
            } else if (quest.status() == QuestStatus.READY || quest.status() == QuestStatus.REWARD_PENDING) {
                boolean claim = quest.status() == QuestStatus.REWARD_PENDING;
                JournalButton b = JournalButton.colored(JournalTexts.tr(claim ? "claim" : quest.definition().type() == QuestType.COLLECT ? "hand_over" : "turn_in"),
                        ignored -> action(claim ? JournalRequestPayload.Action.CLAIM_REWARD : JournalRequestPayload.Action.TURN_IN, (claim ? quest.rewardId() : quest.id()).toString()))
                        .bounds(box.left() + box.width() - 12 - Math.min(158, box.width() - 24), footer, Math.min(158, box.width() - 24), 18).build();
                b.active = !JournalClientState.busy();
                add.accept(b);
            }
        }
    }

    /**
     * Sends the current section and page along, so the server's reply can refresh the same view.
     */
    void action(JournalRequestPayload.Action action, String expectedId) {
        JournalClientState.request(action, section(), page, expectedId);
        screen.changed();
    }

    /**
     * Follows init's routing, except that journey is checked before the task-body shift.
     */
    void render(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box, int mouseX, int mouseY) {
        if (screen.journey()) { journey.render(g, box); return; }
        if (screen.tab() == SpiritDialogScreen.Tab.TASKS) box = taskBody(box);
        if (firstLightMode) { firstLight.render(g, box); return; }
        if (screen.atlas() && atlasMode == AtlasMode.ENCOUNTERS) { encounters.render(g, box); return; }
        if (ownsFooter()) { research.render(g, box, atlasMode == AtlasMode.MAP); return; }
        Font font = screen.getFont();
        JournalView view = JournalClientState.view();
        // With no view loaded yet, shows loading while a request is pending, else the connection
        // message.
        if (view == null) {
            g.textWithWordWrap(font, JournalTexts.tr(JournalClientState.busy() ? "loading" : "empty_connection"),
                    box.left() + 14, box.contentTop() + 28, box.width() - 28, SpiritDialogScreen.MUTED, false);
            return;
        }
        if (!screen.atlas() && storyMode) { stories.render(g, box); return; }
        g.text(font, JournalTexts.tr(screen.atlas() ? "atlas_count" : history ? "history_count" : "tasks_heading",
                        screen.atlas() ? view.totalDiscoveries() : view.totalHistory()),
                box.left() + 14, box.contentTop() + 2, SpiritDialogScreen.INK, false);
        if (screen.atlas() || history) renderCollection(g, box);
        else if (view.activeQuest() != null) renderQuest(g, box, view.activeQuest(), false);
        else g.textWithWordWrap(font, JournalTexts.tr("no_active"), box.left() + 16, box.contentTop() + 30, box.width() - 32, SpiritDialogScreen.MUTED, false);
    }

    /**
     * Compact widths need a 47 px inset for the two header rows, others 25. E.g. height 200 at
     * width 240 gives top+47 and height 153.
     */
    private static SpiritDialogScreen.Layout taskBody(SpiritDialogScreen.Layout box) {
        int inset = box.width() < 250 ? 47 : 25;
        return new SpiritDialogScreen.Layout(box.left(), box.top() + inset, box.width(), box.height() - inset);
    }

    /**
     * Draws the selected entry's detail pane and the page counter. Wide layouts place it to the
     * right of the row buttons. Narrow ones place it under a centred, trimmed label between the
     * arrows.
     */
    private void renderCollection(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box) {
        JournalView view = JournalClientState.view();
        boolean atlas = screen.atlas();
        int size = atlas ? view.discoveries().size() : view.history().size();
        if (size == 0) {
            g.textWithWordWrap(screen.getFont(), JournalTexts.tr(atlas ? "atlas_empty" : "history_empty"),
                    box.left() + 16, box.contentTop() + 28, box.width() - 32, SpiritDialogScreen.MUTED, false);
            return;
        }
        selected = Math.clamp(selected, 0, size - 1);
        int x = box.left() + (box.width() >= 430 ? 170 : 14);
        int y = box.contentTop() + (box.width() >= 430 ? 22 : 43);
        int w = box.width() - (box.width() >= 430 ? 184 : 28);
        if (box.width() < 430) {
            Component label = atlas ? JournalTexts.discovery(view.discoveries().get(selected)) : JournalTexts.quest(view.history().get(selected));
            g.centeredText(screen.getFont(), Component.literal(screen.getFont().plainSubstrByWidth(label.getString(), box.width() - 88)), box.left() + box.width() / 2, box.contentTop() + 24, SpiritDialogScreen.INK);
        }
        List<Component> lines = new ArrayList<>();
        if (atlas) {
            DiscoveryEntry entry = view.discoveries().get(selected);
            lines.add(JournalTexts.discovery(entry));
            lines.add(JournalTexts.tr("kind." + entry.key().kind().name().toLowerCase(Locale.ROOT)).copy().append(": ").append(JournalTexts.canonicalDiscovery(entry)));
            DiscoveryAnnotation annotation = AnnotationClientState.lookup(entry.key());
            // A note is added only when it is not blank.
            if (annotation != null && !annotation.note().isBlank()) lines.add(Component.literal(annotation.note()));
            // The summary is tried as a translation key and falls back to the raw text.
            lines.add(Component.translatableWithFallback(entry.summary(), entry.summary()));
            DiscoveryPosition pos = entry.position();
            lines.add(JournalTexts.tr("recorded_at", pos.x(), pos.y(), pos.z()));
            lines.add(JournalTexts.tr("dimension", JournalTexts.label("dimension", pos.dimension())));
            lines.add(JournalTexts.tr("discovery_hint"));
        } else addQuestLines(lines, view.history().get(selected), true);
        renderLines(g, box, x, y, w, lines);
        int total = atlas ? view.totalDiscoveries() : view.totalHistory();
        // Page count is a ceiling division, e.g. total 25 with page size 10 gives 34/10 = 3,
        // showing "1/3". Total 0 still shows "1/1".
        g.centeredText(screen.getFont(), Component.literal((page + 1) + "/" + Math.max(1, (total + JournalNetwork.PAGE_SIZE - 1) / JournalNetwork.PAGE_SIZE)), box.left() + box.width() - 57, box.top() + box.height() - 33, SpiritDialogScreen.MUTED);
    }

    private void renderQuest(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box, QuestInstance quest, boolean completed) {
        ArrayList<Component> lines = new ArrayList<>();
        addQuestLines(lines, quest, completed);
        int x = box.left() + 16;
        int y = box.contentTop() + 25;
        int w = box.width() - 32;
        renderLines(g, box, x, y, w, lines);
    }

    /**
     * Passing completed = true, as history does, drops the trailing hint. Otherwise COLLECT quests
     * not awaiting their reward show the item cost, and pending rewards show a waiting note.
     */
    private void addQuestLines(List<Component> lines, QuestInstance quest, boolean completed) {
        lines.add(JournalTexts.quest(quest));
        lines.add(JournalTexts.tr("progress", quest.progress(), quest.definition().required()));
        lines.add(JournalTexts.tr("status." + quest.status().name().toLowerCase(Locale.ROOT)));
        RewardDefinition reward = quest.definition().reward();
        lines.add(JournalTexts.tr("reward", reward.count(), JournalTexts.item(reward.itemId())));
        if (!completed && quest.definition().type() == QuestType.COLLECT && quest.status() != QuestStatus.REWARD_PENDING)
            lines.add(JournalTexts.tr("collection_cost", quest.definition().required(), JournalTexts.target(quest)));
        else if (!completed && quest.status() == QuestStatus.REWARD_PENDING)
            lines.add(JournalTexts.tr("reward_waits"));
    }
    /**
     * Wraps every line to width w, then shows as many 11 px rows as fit. E.g. 100 px of space
     * gives capacity 9, so 15 wrapped rows allow offsets 0 to 6. Index 0 stays ink-coloured, so
     * the title is highlighted only while it is visible. The arrow marks overflow.
     */
    void renderLines(GuiGraphicsExtractor g, SpiritDialogScreen.Layout box, int x, int y, int w, List<Component> lines) {
        ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) wrapped.addAll(screen.getFont().split(line, w));
        int capacity = Math.max(1, (box.contentBottom() - y) / 11);
        detailScroll = Math.clamp(detailScroll, 0, Math.max(0, wrapped.size() - capacity));
        g.enableScissor(x, y, x + w, box.contentBottom());
        for (int i = detailScroll; i < Math.min(wrapped.size(), detailScroll + capacity); i++)
            g.text(screen.getFont(), wrapped.get(i), x, y + (i - detailScroll) * 11, i == 0 ? SpiritDialogScreen.INK : SpiritDialogScreen.MUTED, false);
        g.disableScissor();
        if (wrapped.size() > capacity) g.text(screen.getFont(), "↕", x + w - 8, box.contentBottom() - 9, SpiritDialogScreen.MUTED, false);
    }

}
