/*
 * Builds two edit boxes seeded from AnnotationClientState's cache and passes the typed values to
 * AnnotationClientState.save with the revision last seen. It then polls
 * AnnotationClientState.saving() each tick until the save is over. While one save is in flight,
 * the saving flag and the disabled save button stop a second submit. The status field holds a
 * translation suffix that extractJournalContents draws under the fields.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Edits the local player's label and note for one discovery. The page stays open until the server
 * answers the save, then returns to the journal; a conflict keeps the typed text and takes the
 * current revision, so a second save replaces the newer value.
 */
final class AnnotationEditScreen extends JournalScaledScreen {
    private static final int MUTED = 0xFF796555;
    private static final int ERROR = 0xFF963F35;

    private final SpiritDialogScreen parent;
    private final DiscoveryEntry entry;
    private EditBox label;
    private EditBox note;
    private Button save;
    /** The typed text survives rebuilds, for example after a resize. */
    private String labelDraft;
    private String noteDraft;
    /**
     * The annotation revision the server must still hold for the save to apply; it is refreshed
     * from the cache after a conflict.
     */
    private long expectedRevision;
    private boolean saving;
    /** Translation suffix of the line under the fields; empty shows nothing. */
    private String status = "";

    AnnotationEditScreen(SpiritDialogScreen parent, DiscoveryEntry entry) {
        super(JournalTexts.tr("annotation.title"));
        this.parent = parent;
        this.entry = entry;
        DiscoveryAnnotation current = AnnotationClientState.lookup(entry.key());
        labelDraft = current == null ? "" : current.label();
        noteDraft = current == null ? "" : current.note();
        // An annotation that was never written has revision 0 on the server.
        expectedRevision = current == null ? 0L : current.revision();
    }

    @Override
    protected int panelWidth() {
        // Width is clamped to 290..360. For example, a 250-wide viewport gives max(290, 230) =
        // 290, and a 500-wide one gives min(360, 480) = 360.
        return Math.min(360, Math.max(290, viewportWidth() - 20));
    }

    @Override
    protected int panelHeight() {
        return 160;
    }

    private int left() {
        return (width - panelWidth()) / 2;
    }

    private int top() {
        return (height - panelHeight()) / 2;
    }

    @Override
    protected void initJournal() {
        // On a rebuild, the old boxes still hold the typed text, so it is copied into the drafts
        // before new boxes replace them. On the first init, label is null and the constructor's
        // drafts are used.
        if (label != null) {
            labelDraft = label.getValue();
            noteDraft = note.getValue();
        }
        int x = left() + 12;
        int w = panelWidth() - 24;
        label = new EditBox(font, x, top() + 50, w, 20, JournalTexts.tr("annotation.label"));
        label.setMaxLength(48);
        label.setValue(labelDraft);
        label.setHint(JournalTexts.tr("annotation.label_hint"));
        addRenderableWidget(label);
        note = new EditBox(font, x, top() + 86, w, 20, JournalTexts.tr("annotation.note"));
        note.setMaxLength(280);
        note.setValue(noteDraft);
        note.setHint(JournalTexts.tr("annotation.note_hint"));
        addRenderableWidget(note);
        int footer = top() + panelHeight() - 29;
        addRenderableWidget(JournalButton.colored(JournalTexts.tr("annotation.cancel"), button -> onClose())
                .bounds(x, footer, (w - 8) / 2, 20).build());
        // Each button is (w - 8) / 2 wide, which leaves an 8-pixel gap between cancel and save.
        save = addRenderableWidget(JournalButton.colored(JournalTexts.tr("annotation.save"), button -> save())
                .bounds(x + (w + 8) / 2, footer, (w - 8) / 2, 20).selected(true).build());
        // Keeps the button disabled when the screen is rebuilt while a save is still in flight.
        save.active = !saving;
        setInitialFocus(label);
    }

    private void save() {
        if (saving) return;
        // A false return means nothing was queued, so the screen stays editable and only reports
        // that saving is unavailable.
        if (AnnotationClientState.save(entry.key(), expectedRevision, label.getValue(), note.getValue())) {
            saving = true;
            save.active = false;
            status = "annotation.saving";
        } else {
            status = "annotation.unavailable";
        }
    }

    @Override
    public void tick() {
        // Acts only once the client state has no save queued or pending, so saveResult then holds
        // this save's answer.
        if (!saving || AnnotationClientState.saving()) return;
        saving = false;
        save.active = true;
        AnnotationService.Status result = AnnotationClientState.saveResult();
        if (result == AnnotationService.Status.OK) {
            minecraft.setScreenAndShow(parent);
        } else if (result == AnnotationService.Status.CONFLICT) {
            DiscoveryAnnotation current = AnnotationClientState.lookup(entry.key());
            // After a conflict, the cache holds the server's current value, so taking its revision
            // lets the next save replace it while the typed text stays in the boxes.
            if (current != null) expectedRevision = current.revision();
            status = "annotation.conflict";
        } else {
            // UNAVAILABLE, which is also the result after a timeout, shows the unavailable line.
            status = result == AnnotationService.Status.REJECTED ? "annotation.rejected" : "annotation.unavailable";
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void extractJournalBackground(GuiGraphicsExtractor g) {
        int x = left();
        int y = top();
        int w = panelWidth();
        int h = panelHeight();
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF67524A);
        g.fill(x, y, x + w, y + h, 0xFFF1E5CD);
        g.fill(x + 3, y + 3, x + 6, y + h - 3, 0xFF668976);
    }

    @Override
    protected void extractJournalContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = left() + 12;
        int w = panelWidth() - 24;
        g.text(font, title, x, top() + 11, 0xFF493B36, false);
        // The discovery name is cut to the panel's inner width so it stays inside the frame.
        g.text(font, font.plainSubstrByWidth(JournalTexts.canonicalDiscovery(entry).getString(), w), x, top() + 24, MUTED, false);
        g.text(font, JournalTexts.tr("annotation.label"), x, top() + 40, 0xFF493B36, false);
        g.text(font, JournalTexts.tr("annotation.note"), x, top() + 76, 0xFF493B36, false);
        if (!status.isEmpty()) {
            // Only the saving notice is drawn muted; every other status uses the error colour.
            boolean problem = !status.equals("annotation.saving");
            g.text(font, font.plainSubstrByWidth(JournalTexts.tr(status).getString(), w), x, top() + 112,
                    problem ? ERROR : MUTED, false);
        }
    }
}
