// Stand-in for the host API (Minecraft's EditBox): a one-line text field with a cursor, a length limit and a hint.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line value with a cursor, clipped to a maximum length (32 by default); keys and typed
 * characters count only while the box is active and focused.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = clip(text == null ? "" : text);
        cursor = value.length();
    }

    public void setMaxLength(int length) {
        maxLength = Math.max(0, length);
        value = clip(value);
        cursor = Math.min(cursor, value.length());
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getCursorPosition() {
        return cursor;
    }

    private String clip(String text) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** Inserts text at the cursor, dropping control characters and what does not fit. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (!Character.isISOControl(c) && c != '\u00a7') allowed.append(c);
        }
        int room = maxLength - value.length();
        String add = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
    }

    @Override
    public boolean charTyped(char character) {
        if (!isActive() || !isFocused()) return false;
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        // Only Backspace, Delete, the arrows, Home and End are handled; unlike Minecraft's
        // EditBox, there is no selection or clipboard shortcut.
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1);
            }
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        // A fixed character width, not the font, picks the column, unlike Minecraft.
        int column = (int) ((event.x() - x - 4) / Font.CHAR_WIDTH);
        cursor = Math.clamp(column, 0, value.length());
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int inner = Math.max(1, width - 8);
        int textY = y + (height - 8) / 2;
        if (value.isEmpty()) {
            if (hint != null) g.text(font, font.plainSubstrByWidth(hint.getString(), inner), x + 4, textY, 0xFF707070, false);
            return;
        }
        // The end of the value stays in view, as when typing.
        String shown = value;
        while (font.width(shown) > inner) shown = shown.substring(1);
        g.text(font, shown, x + 4, textY, 0xFFE0E0E0, true);
    }
}
