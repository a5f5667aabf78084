// Stand-in for the host API (Fabric API client tick events): Minecraft.tick() fires END_CLIENT_TICK.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(listeners -> client -> {
        for (EndTick listener : listeners) {
            listener.onEndTick(client);
        }
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
