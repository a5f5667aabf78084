// Stand-in for the host API (Fabric's VanillaHudElements): ids of the vanilla HUD layers used as anchors.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier CHAT = Identifier.fromNamespaceAndPath("minecraft", "chat");

    private VanillaHudElements() {
    }
}
