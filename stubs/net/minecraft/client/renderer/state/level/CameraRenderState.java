// Stand-in for the host API (Minecraft's CameraRenderState): the camera of the frame (nothing is kept).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
    public CameraRenderState() {
    }
}
