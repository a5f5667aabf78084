// Stand-in for the host API (Minecraft's MouseButtonEvent): a pointer button event at a position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        // A null buttonInfo gives 0 in this stub; the game's record would throw.
        return buttonInfo == null ? 0 : buttonInfo.button();
    }
}
