// Stand-in for the host API (Minecraft's AbstractSliderButton): a 0..1 value set by pointer position, drag or arrow keys.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** Position of the knob, 0..1. */
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        // Clamped in this stub; the game's constructor stores the value as given.
        this.value = Math.clamp(value, 0.0D, 1.0D);
    }

    /** Turns the value into the setting it stands for. */
    protected abstract void applyValue();

    /** Rewrites the message from the value. */
    protected abstract void updateMessage();

    public double getValue() {
        return value;
    }

    /** Moves the knob; a change applies the value and refreshes the message. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.clamp(newValue, 0.0D, 1.0D);
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (x + 4)) / (double) Math.max(1, width - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Left and Right move the knob by one pixel step.
        int step = event.key() == InputConstants.KEY_LEFT ? -1 : event.key() == InputConstants.KEY_RIGHT ? 1 : 0;
        if (step == 0 || !isActive()) return false;
        setValue(value + step / (double) Math.max(1, width - 8));
        return true;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x, y, x + width, y + height, 0xFF404040);
        int knob = x + (int) (value * (width - 8));
        g.fill(knob, y, knob + 8, y + height, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        Font font = font();
        String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, width - 4));
        g.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
