// Stand-in for the host API (Minecraft's Button): a widget that runs its OnPress when clicked or activated by key.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A press runs the OnPress callback, reached by a left click or by Enter, keypad Enter or Space
 * while active; the builder defaults to a 150 by 20 box.
 */
public class Button extends AbstractWidget {
    public static final Button.CreateNarration DEFAULT_NARRATION = message -> message;

    protected final Button.OnPress onPress;
    protected final Button.CreateNarration createNarration;

    public Button(int x, int y, int width, int height, Component message, Button.OnPress onPress,
            Button.CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        // Only stored here; Minecraft builds the button's narration with it, but this stub never
        // calls it.
        this.createNarration = createNarration;
    }

    /** Runs the press action of an active button. */
    public void onPress() {
        if (active && onPress != null) onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter, keypad Enter and Space activate a focused button.
        if (isActive() && (event.key() == InputConstants.KEY_ENTER || event.key() == InputConstants.KEY_NUMPADENTER
                || event.key() == InputConstants.KEY_SPACE)) {
            onPress();
            return true;
        }
        return false;
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Tooltip tooltip;

        public Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button.Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button.Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            button.setTooltip(tooltip);
            return button;
        }
    }

    /** Builds the narration text from the button's message. */
    public interface CreateNarration {
        Component createNarrationMessage(Component message);
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
