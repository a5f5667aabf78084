// Stand-in for the host API (Minecraft's AbstractContainerMenu): an open container view; counts its change broadcasts.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    private int broadcasts;

    /**
     * Minecraft's menus take a menu type and a container id.
     */
    public AbstractContainerMenu() {
    }

    public void broadcastChanges() {
        broadcasts++;
    }

    /** Host: how many times broadcastChanges() was called. */
    public int broadcastCount() {
        return broadcasts;
    }
}
