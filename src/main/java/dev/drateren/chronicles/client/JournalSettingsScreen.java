/*
 * A scaled settings panel for the speech and journal preferences, in which each slider or toggle
 * writes its change to ClientUiSettings straight away. Each handler reads the current snapshot and
 * rebuilds a whole Preferences value with one field replaced, so the other fields keep their
 * latest values. Closing flushes the settings and returns to the parent screen. Reset rebuilds the
 * widgets so they show the reset values.
 */
package dev.drateren.chronicles.client;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class JournalSettingsScreen extends JournalScaledScreen {
    private final Screen parent;

    JournalSettingsScreen(Screen parent) {
        super(JournalTexts.tr("settings.title"));
        this.parent = parent;
    }

    @Override
    protected int panelWidth() {
        // Keeps the panel between 290 and 360 wide, with a fixed height of 274.
        return Math.min(360, Math.max(290, viewportWidth() - 20));
    }

    @Override
    protected int panelHeight() {
        return 274;
    }

    /**
     * Uses the logical width and height set in init, so this is only meaningful after init.
     */
    private int left() {
        return (width - panelWidth()) / 2;
    }

    private int top() {
        return (height - panelHeight()) / 2;
    }

    @Override
    protected void initJournal() {
        int x = left() + 12;
        int y = top() + 35;
        int w = panelWidth() - 24;
        ClientUiSettings.Preferences p = ClientUiSettings.snapshot();
        // The journal scale is read only in init, so a change here alters this screen's own size
        // on its next init.
        slider(x, y, w, "journal_scale", p.journalScale(), 0.65D, 1.15D, false, ClientUiSettings::setJournalScale);
        // Rows are 24 pixels apart, starting 35 below the panel top. The last row, interval, ends
        // at top+223, above the footer at top+245.
        slider(x, y + 24, w, "speech_scale", p.speechScale(), 0.65D, 1.25D, false, value -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), value, s.speechOpacity(), s.speechVisible(),
                    s.automaticRemarksEnabled(), s.minIntervalMinutes(), s.speechHorizontal(), s.speechVertical()));
        });
        slider(x, y + 48, w, "opacity", p.speechOpacity(), 0.25D, 1.0D, false, value -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), value, s.speechVisible(),
                    s.automaticRemarksEnabled(), s.minIntervalMinutes(), s.speechHorizontal(), s.speechVertical()));
        });
        slider(x, y + 72, w, "horizontal", p.speechHorizontal(), 0.0D, 1.0D, false, value -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), s.speechOpacity(), s.speechVisible(),
                    s.automaticRemarksEnabled(), s.minIntervalMinutes(), value, s.speechVertical()));
        });
        slider(x, y + 96, w, "vertical", p.speechVertical(), 0.0D, 1.0D, false, value -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), s.speechOpacity(), s.speechVisible(),
                    s.automaticRemarksEnabled(), s.minIntervalMinutes(), s.speechHorizontal(), value));
        });
        addRenderableWidget(JournalButton.colored(toggle("speech_visible", p.speechVisible()), button -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), s.speechOpacity(), !s.speechVisible(),
                    s.automaticRemarksEnabled(), s.minIntervalMinutes(), s.speechHorizontal(), s.speechVertical()));
            // s was read before the update, so the negated old value is the new state shown on the
            // label.
            button.setMessage(toggle("speech_visible", !s.speechVisible()));
        }).bounds(x, y + 120, w, 20)
                .tooltip(Tooltip.create(JournalTexts.tr("settings.speech_visible_hint"))).build());
        addRenderableWidget(JournalButton.colored(toggle("automatic", p.automaticRemarksEnabled()), button -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), s.speechOpacity(), s.speechVisible(),
                    !s.automaticRemarksEnabled(), s.minIntervalMinutes(), s.speechHorizontal(), s.speechVertical()));
            button.setMessage(toggle("automatic", !s.automaticRemarksEnabled()));
        }).bounds(x, y + 144, w, 20)
                .tooltip(Tooltip.create(JournalTexts.tr("settings.automatic_hint"))).build());
        // An integer slider from 2 to 30 whose value is also rounded here before it is stored.
        slider(x, y + 168, w, "interval", p.minIntervalMinutes(), 2.0D, 30.0D, true, value -> {
            ClientUiSettings.Preferences s = ClientUiSettings.snapshot();
            ClientUiSettings.update(new ClientUiSettings.Preferences(
                    s.journalScale(), s.speechScale(), s.speechOpacity(), s.speechVisible(),
                    s.automaticRemarksEnabled(), (int) Math.round(value), s.speechHorizontal(), s.speechVertical()));
        });
        int footer = top() + panelHeight() - 29;
        addRenderableWidget(JournalButton.colored(JournalTexts.tr("settings.reset"), button -> {
            ClientUiSettings.reset();
            // The widgets are rebuilt so every control is recreated from the reset snapshot. The
            // rebuilding flag keeps the viewport size as it was.
            rebuildWidgets();
        }).bounds(x, footer, (w - 8) / 2, 20).build());
        // Two half-width footer buttons with an 8-pixel gap. For example, with w = 336 each is 164
        // wide and the second starts at x+172.
        addRenderableWidget(JournalButton.colored(JournalTexts.tr("settings.done"), button -> onClose())
                .bounds(x + (w + 8) / 2, footer, (w - 8) / 2, 20).selected(true).build());
    }

    private Component toggle(String key, boolean enabled) {
        return JournalTexts.tr("settings." + key, JournalTexts.tr(enabled ? "settings.on" : "settings.off"));
    }

    private void slider(
            int x, int y, int width, String key, double initial, double min, double max, boolean integer,
            DoubleConsumer changed) {
        addRenderableWidget(new SettingSlider(x, y, width, key, initial, min, max, integer, changed));
    }

    @Override
    public void onClose() {
        // Settings are flushed before returning to the parent, so changes made here are persisted
        // on close.
        ClientUiSettings.flush();
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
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
        g.text(font, title, left() + 12, top() + 11, 0xFF493B36, false);
        // The caption shows the save-failure text when the last save failed, otherwise the
        // local-settings text, cut to the panel's inner width.
        Component caption = JournalTexts.tr(
                ClientUiSettings.saveFailed() ? "settings.save_failed" : "settings.local");
        g.text(
                font,
                font.plainSubstrByWidth(caption.getString(), panelWidth() - 24),
                left() + 12,
                top() + 24,
                0xFF796555,
                false);
    }

    /**
     * Maps the slider's 0..1 position onto a [minimum, maximum] setting range. For example, a
     * journal scale of 1.0 in 0.65–1.15 starts at (1.0-0.65)/0.5 = 0.7.
     */
    private static final class SettingSlider extends AbstractSliderButton {
        private final String key;
        private final double minimum;
        private final double maximum;
        private final boolean integer;
        private final DoubleConsumer changed;

        SettingSlider(
                int x, int y, int width, String key, double initial, double min, double max, boolean integer,
                DoubleConsumer changed) {
            super(x, y, width, 20, Component.empty(), (initial - min) / (max - min));
            this.key = key;
            this.minimum = min;
            this.maximum = max;
            this.integer = integer;
            this.changed = changed;
            setTooltip(Tooltip.create(JournalTexts.tr("settings." + key + "_hint")));
            updateMessage();
        }

        /**
         * For example, interval position 0.5 gives 2+0.5*28 = 16, rounded when integer is set.
         */
        private double actual() {
            double number = minimum + value * (maximum - minimum);
            return integer ? Math.round(number) : number;
        }

        @Override
        protected void updateMessage() {
            // Integer settings show their value. Others show a percentage, so an actual value of
            // 1.0 is shown as 100.
            setMessage(JournalTexts.tr(
                    "settings." + key, (int) Math.round(integer ? actual() : actual() * 100.0D)));
        }

        @Override
        protected void applyValue() {
            changed.accept(actual());
        }
    }
}
