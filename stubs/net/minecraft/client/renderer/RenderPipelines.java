// Stand-in for the host API (Minecraft's RenderPipelines): named GUI pipelines.
package net.minecraft.client.renderer;

public class RenderPipelines {
    public static final RenderPipelines.Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    public record Pipeline(String name) {
    }
}
