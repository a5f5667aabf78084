// Stand-in for the host API (Minecraft's GuiGraphicsExtractor): a 2D draw sink that records the text it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One piece of text drawn, at its position on the window (after the pose and scissor). */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Pose pose = new Pose();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Runnable> deferred = new ArrayList<>();
    private int fills;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    // ---- host side ----

    public List<DrawnText> drawnTexts() {
        return List.copyOf(texts);
    }

    /** The drawn text strings in drawing order (empty strings left out). */
    public List<String> lines() {
        return texts.stream().map(DrawnText::text).filter(s -> !s.isBlank()).toList();
    }

    public int fillCount() {
        return fills;
    }

    /** Queues a tooltip at the pointer; drawn by extractDeferredElements. */
    public void deferTooltip(Font font, Component message, int mouseX, int mouseY) {
        deferred.add(() -> {
            int y = mouseY - 12;
            for (FormattedCharSequence line : font.split(message, 200)) {
                text(font, line, mouseX + 12, y, 0xFFFFFFFF, true);
                y += font.lineHeight + 1;
            }
        });
    }

    /** The window rectangle {x1, y1, x2, y2} of a logical rectangle under the current pose. */
    public int[] toWindow(int x1, int y1, int x2, int y2) {
        double[] a = pose.apply(x1, y1);
        double[] b = pose.apply(x2, y2);
        return new int[] {(int) Math.floor(Math.min(a[0], b[0])), (int) Math.floor(Math.min(a[1], b[1])),
                (int) Math.ceil(Math.max(a[0], b[0])), (int) Math.ceil(Math.max(a[1], b[1]))};
    }

    /** Remembers where a widget ended up on the window, so the host can point at it. */
    public void placeWidget(AbstractWidget widget) {
        widget.placedAt(toWindow(widget.getX(), widget.getY(),
                widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight()));
    }

    private void record(Font font, String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        int width = font == null ? text.length() * Font.CHAR_WIDTH : font.width(text);
        int[] box = toWindow(x, y, x + width, y + 9);
        int[] clip = scissors.isEmpty() ? new int[] {0, 0, guiWidth, guiHeight} : scissors.peek();
        // Text entirely outside the visible area would not be seen.
        if (box[2] <= clip[0] || box[0] >= clip[2] || box[3] <= clip[1] || box[1] >= clip[3]) return;
        texts.add(new DrawnText(text, box[0], box[1], color));
    }

    // ---- members the mod calls ----

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String s = text == null ? "" : text.getString();
        record(font, s, centerX - font.width(s) / 2, y, color);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = toWindow(x1, y1, x2, y2);
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                    Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        // An unmatched call is ignored in this stub; the game throws on scissor stack underflow.
        if (!scissors.isEmpty()) scissors.pop();
    }

    /** Draws what was deferred (tooltips) on top of everything else. */
    public void extractDeferredElements(int mouseX, int mouseY, float delta) {
        List<Runnable> pending = new ArrayList<>(deferred);
        deferred.clear();
        pending.forEach(Runnable::run);
    }

    /**
     * Draws nothing in this stub; the game renders the item at this position.
     */
    public void fakeItem(ItemStack stack, int x, int y) {
    }

    /**
     * Only counted in this stub and nothing is drawn; the game fills the rectangle with the
     * colour.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    /**
     * Only counted in this stub; the game draws the rectangle's border in the colour.
     */
    public void outline(int x, int y, int width, int height, int color) {
        fills++;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public GuiGraphicsExtractor.Pose pose() {
        return pose;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record(font, text == null ? "" : text.getString(), x, y, color);
    }

    /**
     * The shadow flag is ignored in this stub; the game also draws a shadow when it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        record(font, text, x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(font, Font.plain(text), x, y, color);
    }

    /** Draws the text wrapped to width and returns the y below the last line. */
    public int textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
        return y;
    }

    /** A 2D affine matrix stack: x' = a*x + c*y + tx, y' = b*x + d*y + ty. */
    public static class Pose {
        private double a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;
        private final Deque<double[]> saved = new ArrayDeque<>();

        public GuiGraphicsExtractor.Pose pushMatrix() {
            saved.push(new double[] {a, b, c, d, tx, ty});
            return this;
        }

        public GuiGraphicsExtractor.Pose popMatrix() {
            double[] m = saved.pop();
            a = m[0];
            b = m[1];
            c = m[2];
            d = m[3];
            tx = m[4];
            ty = m[5];
            return this;
        }

        public GuiGraphicsExtractor.Pose rotate(float radians) {
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            double na = a * cos + c * sin;
            double nb = b * cos + d * sin;
            double nc = -a * sin + c * cos;
            double nd = -b * sin + d * cos;
            a = na;
            b = nb;
            c = nc;
            d = nd;
            return this;
        }

        public GuiGraphicsExtractor.Pose scale(float x, float y) {
            a *= x;
            b *= x;
            c *= y;
            d *= y;
            return this;
        }

        public GuiGraphicsExtractor.Pose translate(float x, float y) {
            tx += a * x + c * y;
            ty += b * x + d * y;
            return this;
        }

        double[] apply(double x, double y) {
            return new double[] {a * x + c * y + tx, b * x + d * y + ty};
        }
    }
}
