// Stand-in for the host API (Fabric's HudElementRegistry): keeps the HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public interface HudElementRegistry {
    /**
     * Adds an element drawn before the anchor; vanilla anchors are not
     * drawn here, so the order is registration order. The same id again replaces the element.
     */
    static void attachElementBefore(Identifier anchor, Identifier id, HudElement element) {
        synchronized (Store.ELEMENTS) {
            Store.ELEMENTS.put(id, element);
        }
    }

    /** Host side: the registered elements in drawing order. */
    static List<HudElement> elements() {
        synchronized (Store.ELEMENTS) {
            return new ArrayList<>(Store.ELEMENTS.values());
        }
    }

    /** Storage of the registry (host side). */
    final class Store {
        private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

        private Store() {
        }
    }
}
