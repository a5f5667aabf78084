// Stand-in for the host API (Minecraft's EntityRendererProvider): makes the renderer of an entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(EntityRendererProvider.Context context);

    /** What renderers are built with. */
    class Context {
        private final Font font;

        public Context(Font font) {
            this.font = font;
        }

        public Context() {
            this(Minecraft.getInstance().font);
        }

        public Font getFont() {
            return font;
        }
    }
}
