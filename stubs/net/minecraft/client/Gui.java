// Stand-in for the host API (Minecraft's Gui): what is on top of the world: the open screen, an overlay, the HUD.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Gui.Hud hud = new Gui.Hud();
    Screen screen;
    Object overlay;

    /** The open screen, or null. */
    public Screen screen() {
        return screen;
    }

    /** A loading overlay over everything, or null (never set by the stand-in). */
    public Object overlay() {
        return overlay;
    }

    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        /** Host side: F1 hides the HUD. */
        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }
}
