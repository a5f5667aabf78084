/*
 * Shows the spirit journal: a left column of tab buttons beside a content box. The conversation
 * tab draws DialogHistory itself with a text box and send button; every other tab hands setup,
 * drawing, pointer input and periodic refreshes to JournalPages. On each tick the widgets are
 * rebuilt when the screen is marked dirty or when any client state revision differs from the
 * snapshot taken at the end of initJournal, so incoming data appears without reopening. Typed text
 * survives rebuilds and visits to the settings screen through draft.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.net.JournalPagePayload;
import dev.drateren.chronicles.net.SpiritChatC2SPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SpiritDialogScreen extends JournalScaledScreen {
    static final int INK = 0xFF493B36;
    static final int MUTED = 0xFF796555;

    enum Tab {
        JOURNEY,
        TASKS,
        ATLAS,
        MAP,
        COLLECTIONS,
        TRIALS,
        CONVERSATION
    }

    private Tab tab = Tab.JOURNEY;
    private final JournalPages pages = new JournalPages(this);
    private EditBox input;
    private String draft = "";
    private int scroll;
    private int maxScroll;
    /**
     * Revision snapshots written at the end of initJournal; tick compares each with its state
     * class and rebuilds on any mismatch.
     */
    private long seenRevision = -1;
    private long seenStoryRevision = -1;
    private long seenResearchRevision = -1;
    private long seenEncounterRevision = -1;
    private long seenAnnotationRevision = -1;
    private long seenTerrainRevision = -1;
    private long seenFirstLightRevision = -1;
    private long seenGuidanceRevision = -1;
    private int ticks;
    /**
     * Set by select and changed, cleared in tick just before rebuildWidgets.
     */
    private boolean dirty;

    public SpiritDialogScreen() {
        super(JournalTexts.tr("title"));
    }

    /**
     * contentTop sits 13 pixels below top and contentBottom leaves 43 pixels at the bottom, the
     * band where the conversation input row is placed.
     */
    record Layout(int left, int top, int width, int height) {
        int contentTop() {
            return top + 13;
        }

        int contentBottom() {
            return top + height - 43;
        }
    }

    private Layout frame() {
        int w = panelWidth();
        int h = panelHeight();
        // Centres the panel in the screen.
        return new Layout((width - w) / 2, (height - h) / 2, w, h);
    }

    private int navWidth() {
        // The tab column narrows from 116 to 104 pixels when the panel is under 480 wide.
        return frame().width() < 480 ? 104 : 116;
    }

    Layout layout() {
        Layout f = frame();
        // The content box starts 8 pixels right of the tab column and 31 below the frame top, just
        // under the title rule drawn at 30. A 500-wide frame gives a 116 column and a content
        // width of 500 - 116 - 16 = 368.
        return new Layout(f.left() + navWidth() + 8, f.top() + 31,
                f.width() - navWidth() - 16, f.height() - 37);
    }

    boolean journey() {
        return tab == Tab.JOURNEY;
    }

    Tab tab() {
        return tab;
    }

    void open(Tab selected) {
        select(selected);
    }

    JournalPages pagesForInputChecks() {
        return pages;
    }

    @Override
    protected void initJournal() {
        Layout box = layout();
        // The text box is discarded and recreated on every rebuild, so its text is saved first and
        // restored below.
        if (input != null) {
            draft = input.getValue();
        }
        input = null;
        Layout frame = frame();
        // Icons and colours are indexed by Tab.ordinal, so both arrays need one entry per Tab in
        // declaration order; a new tab without entries throws ArrayIndexOutOfBoundsException here.
        Item[] icons = {Items.COMPASS, Items.WRITABLE_BOOK, Items.SPYGLASS, Items.MAP,
                Items.BUNDLE, Items.IRON_SWORD, Items.SOUL_LANTERN};
        int[] colors = {0xFF547C6B, 0xFFAB7854, 0xFF7A668A, 0xFF597C8C,
                0xFF9A7549, 0xFFA46354, 0xFF6E7C95};
        // Spreads the seven buttons over the frame height, capped at 27: height 250 gives (250 -
        // 49) / 7 = 28, capped to 27, while height 200 gives 21.
        int navStep = Math.min(27, (frame.height() - 49) / 7);
        for (Tab candidate : Tab.values()) {
            Component label = JournalTexts.tr("tab." + candidate.name().toLowerCase(Locale.ROOT));
            JournalButton button = addRenderableWidget(JournalButton.colored(label, b -> select(candidate))
                    .bounds(frame.left() + 8, frame.top() + 41 + candidate.ordinal() * navStep,
                            navWidth() - 8, navStep - 2)
                    .icon(new ItemStack(icons[candidate.ordinal()]))
                    .accent(colors[candidate.ordinal()])
                    .selected(candidate == tab)
                    .tooltip(Tooltip.create(label))
                    .build());
            // The current tab's button is disabled so it cannot be reselected.
            button.active = candidate != tab;
        }
        addRenderableWidget(JournalButton.colored(Component.literal("\u00d7"), b -> onClose())
                .bounds(frame.left() + frame.width() - 29, frame.top() + 8, 18, 18)
                .build());
        addRenderableWidget(new JournalSettingsButton(frame.left() + frame.width() - 51,
                frame.top() + 8, b -> {
                    // Saves the typed text before switching screens so it is restored when the
                    // screen is built again.
                    if (input != null) {
                        draft = input.getValue();
                    }
                    minecraft.setScreenAndShow(new JournalSettingsScreen(this));
                }));
        if (tab == Tab.CONVERSATION) {
            input = new EditBox(font, box.left() + 12, box.top() + box.height() - 38,
                    box.width() - 100, 20, JournalTexts.tr("input"));
            input.setMaxLength(300);
            input.setValue(draft);
            input.setHint(JournalTexts.tr("input"));
            addRenderableWidget(input);
            addRenderableWidget(JournalButton.colored(JournalTexts.tr("send"), b -> send())
                    .bounds(box.left() + box.width() - 82, box.top() + box.height() - 38, 70, 20)
                    .build());
            setInitialFocus(input);
        } else {
            pages.init(box, this::addRenderableWidget);
        }
        // Taken after the widgets are built, so tick rebuilds only for changes that arrive later.
        seenRevision = JournalClientState.revision();
        seenStoryRevision = StoryClientState.revision();
        seenResearchRevision = ResearchClientState.revision();
        seenEncounterRevision = EncounterClientState.revision();
        seenAnnotationRevision = AnnotationClientState.revision();
        seenTerrainRevision = TerrainMapClientState.revision();
        seenFirstLightRevision = FirstLightClientState.revision();
        seenGuidanceRevision = GuidanceClientState.revision();
    }

    private void select(Tab selected) {
        tab = selected;
        pages.select(selected);
        // The conversation tab has no page to fetch; other tabs ask for fresh data. The rebuild
        // itself waits for the next tick through dirty.
        if (tab != Tab.CONVERSATION) {
            pages.refresh();
        }
        dirty = true;
    }

    void changed() {
        dirty = true;
    }

    boolean atlas() {
        return tab == Tab.ATLAS || tab == Tab.MAP || tab == Tab.COLLECTIONS || tab == Tab.TRIALS;
    }

    @Override
    public void tick() {
        ticks++;
        if (tab != Tab.CONVERSATION) {
            // pages.tick gets true once every 40 ticks; a refresh follows on that beat or whenever
            // pages reports it needs a page, but never while a journal request is still busy.
            pages.tick(ticks % 40 == 0);
        }
        if (tab != Tab.CONVERSATION && !JournalClientState.busy()
                && (ticks % 40 == 0 || pages.needsPage())) {
            pages.refresh();
        }
        // Because && binds tighter than ||, only the guidance check is skipped on the conversation
        // tab; every other revision triggers a rebuild on any tab.
        if (dirty
                || seenRevision != JournalClientState.revision()
                || seenStoryRevision != StoryClientState.revision()
                || seenResearchRevision != ResearchClientState.revision()
                || seenEncounterRevision != EncounterClientState.revision()
                || seenAnnotationRevision != AnnotationClientState.revision()
                || seenTerrainRevision != TerrainMapClientState.revision()
                || seenFirstLightRevision != FirstLightClientState.revision()
                || tab != Tab.CONVERSATION && seenGuidanceRevision != GuidanceClientState.revision()) {
            dirty = false;
            rebuildWidgets();
        }
    }

    @Override
    protected void extractJournalBackground(GuiGraphicsExtractor g) {
        Layout b = frame();
        g.fill(b.left() + 3, b.top() + 4, b.left() + b.width() + 4, b.top() + b.height() + 4,
                0x66281E21);
        g.fill(b.left() - 2, b.top() - 2, b.left() + b.width() + 2, b.top() + b.height() + 2,
                0xFF5C4841);
        g.fill(b.left(), b.top(), b.left() + b.width(), b.top() + b.height(), 0xFFE8D8BB);
        g.fill(b.left() + 4, b.top() + 4, b.left() + navWidth() + 3, b.top() + b.height() - 4,
                0xFFDBC5A3);
        g.fill(b.left() + navWidth() + 4, b.top() + 32, b.left() + b.width() - 4,
                b.top() + b.height() - 5, 0xFFF3E8D2);
        g.fill(b.left() + 8, b.top() + 30, b.left() + b.width() - 8, b.top() + 31, 0xFFBC9C78);
        g.fill(b.left() + navWidth() + 2, b.top() + 35, b.left() + navWidth() + 3,
                b.top() + b.height() - 8, 0xFFB79A77);
        // The field notes mark is drawn only when the frame is taller than 280 pixels.
        if (b.height() > 280) {
            g.fakeItem(new ItemStack(Items.PAPER), b.left() + 16, b.top() + b.height() - 46);
            g.text(font, JournalTexts.tr("ui.field_notes"), b.left() + 36,
                    b.top() + b.height() - 42, MUTED, false);
        }
    }

    @Override
    protected void extractJournalContents(GuiGraphicsExtractor g,
            int mouseX, int mouseY, float delta) {
        Layout box = layout();
        Layout frame = frame();
        g.text(font, JournalTexts.tr("title"), frame.left() + 14, frame.top() + 13,
                INK, false);
        if (tab == Tab.CONVERSATION) {
            renderConversation(g, box);
        } else {
            pages.render(g, box, mouseX, mouseY);
        }
        // The footer shows the first wrapped line of, in order of priority, a local notice key, a
        // loading message while busy, or the server's notice key, in red when the response carries
        // the error flag. It is skipped on the journey tab and whenever pages draws its own
        // footer.
        if (tab != Tab.CONVERSATION && !journey() && !pages.ownsFooter()) {
            String local = JournalClientState.localNotice();
            JournalPagePayload response = JournalClientState.response();
            Component notice = !local.isEmpty() ? Component.translatable(local)
                    : JournalClientState.busy() ? JournalTexts.tr("loading")
                    : response != null && !response.noticeKey().isEmpty()
                    ? Component.translatable(response.noticeKey())
                    : Component.empty();
            List<FormattedCharSequence> lines = font.split(notice, box.width() - 28);
            if (!lines.isEmpty()) {
                g.text(font, lines.getFirst(), box.left() + 14, box.top() + box.height() - 15,
                        response != null && response.error() ? 0xFF963F35 : MUTED, false);
            }
        }
    }

    private void renderConversation(GuiGraphicsExtractor g, Layout box) {
        ArrayList<VisLine> visual = new ArrayList<>();
        // Each history entry becomes "title: text", wrapped to the box width minus 28, with every
        // wrapped piece in the entry's darkened colour.
        for (DialogHistory.Line line : DialogHistory.lines()) {
            for (FormattedCharSequence text : font.split(
                    Component.literal(line.title() + ": " + line.text()), box.width() - 28)) {
                visual.add(new VisLine(text, darken(line.color())));
            }
        }
        int top = box.contentTop() + 2;
        int capacity = Math.max(1, (box.contentBottom() - top) / 11);
        maxScroll = Math.max(0, visual.size() - capacity);
        scroll = Math.clamp(scroll, 0, maxScroll);
        int start = Math.max(0, visual.size() - capacity - scroll);
        for (int i = start; i < Math.min(visual.size(), start + capacity); i++) {
            g.text(font, visual.get(i).text(), box.left() + 14,
                    top + (i - start) * 11, visual.get(i).color(), false);
        }
        if (visual.isEmpty()) {
            g.textWithWordWrap(font, JournalTexts.tr("conversation_empty"),
                    box.left() + 14, top, box.width() - 28, MUTED, false);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // On the conversation tab Enter and keypad Enter send the message and the up and down
        // arrows scroll the history by one line; they are consumed before the default handling.
        if (tab == Tab.CONVERSATION
                && (event.key() == 257 || event.key() == 335)) {
            send();
            return true;
        }
        if (tab == Tab.CONVERSATION && event.key() == 265) {
            // maxScroll comes from the last renderConversation call, so arrow keys cannot scroll
            // past the oldest line drawn.
            scroll = Math.min(scroll + 1, maxScroll);
            return true;
        }
        if (tab == Tab.CONVERSATION && event.key() == 264) {
            scroll = Math.max(0, scroll - 1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected boolean journalMouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Pages gets first chance at pointer events on every tab, including the conversation tab.
        return pages.mouseClicked(event.x(), event.y(), event.button())
                || super.journalMouseClicked(event, doubleClick);
    }

    @Override
    protected boolean journalMouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return pages.mouseDragged(event.x(), event.y(), event.button())
                || super.journalMouseDragged(event, deltaX, deltaY);
    }

    @Override
    protected boolean journalMouseReleased(MouseButtonEvent event) {
        return pages.mouseReleased(event.x(), event.y(), event.button())
                || super.journalMouseReleased(event);
    }

    @Override
    public void removed() {
        // Cancels any pointer interaction in pages when the screen is removed, so it does not
        // carry over to a later screen.
        pages.cancelPointer();
    }

    @Override
    public void onClose() {
        pages.cancelPointer();
        super.onClose();
    }

    @Override
    protected boolean journalMouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (pages.mouseScrolled(x, y, scrollX, scrollY)) {
            return true;
        }
        if (tab == Tab.CONVERSATION) {
            // Each wheel notch moves the conversation three lines and other tabs one step; only
            // the sign of scrollY counts. The event is consumed either way.
            scroll = Math.clamp(scroll + (int) Math.signum(scrollY) * 3, 0, maxScroll);
        } else {
            pages.scroll((int) Math.signum(scrollY));
        }
        return true;
    }

    private void send() {
        // Nothing is sent off the conversation tab, where input is null, or for text that is blank
        // after trimming.
        if (input == null) {
            return;
        }
        String text = input.getValue().trim();
        if (text.isEmpty()) {
            return;
        }
        // When the server cannot receive chat, a spirit notice goes into the history and the typed
        // text stays in the box for another try.
        if (!ClientPlayNetworking.canSend(SpiritChatC2SPayload.TYPE)) {
            DialogHistory.add(JournalTexts.tr("spirit").getString(), 0x795A47,
                    JournalTexts.tr("dialog_unsupported").getString());
            return;
        }
        input.setValue("");
        draft = "";
        // Resetting scroll returns the view to the newest lines so the echoed message is visible.
        scroll = 0;
        DialogHistory.add(JournalTexts.tr("you").getString(), 0x493B36, text);
        ClientPlayNetworking.send(new SpiritChatC2SPayload(text));
    }

    private static int darken(int color) {
        // Each channel becomes a third of its value plus an offset, so results stay dark and
        // opaque. For example 0x795A47 gives r = 121/3 + 45 = 85, g = 90/3 + 35 = 65, b = 71/3 +
        // 32 = 55, which is 0xFF554137.
        int r = ((color >> 16) & 0xFF) / 3 + 45;
        int g = ((color >> 8) & 0xFF) / 3 + 35;
        int b = (color & 0xFF) / 3 + 32;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the journal is open.
        return false;
    }

    private record VisLine(FormattedCharSequence text, int color) {
    }
}
