// Stand-in for the Gateway of Doom mod (de.mrstilu2k6.gateway_of_doom): lifecycle listeners of the portals.
package de.mrstilu2k6.gateway_of_doom.api;

import de.mrstilu2k6.gateway_of_doom.entity.GatewayPortalEntity;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("gateway_of_doom");
    private static final List<Lifecycle> LIFECYCLE = new CopyOnWriteArrayList<>();

    private GatewayEvents() {
    }

    public static void registerLifecycle(Lifecycle listener) {
        LIFECYCLE.add(Objects.requireNonNull(listener));
    }

    /** Called by the portal when wave (1-based) of waveCount has no mobs left. */
    public static void fireWaveCleared(GatewayPortalEntity portal, int wave, int waveCount) {
        for (Lifecycle listener : LIFECYCLE) {
            try {
                listener.onWaveCleared(portal, wave, waveCount);
            } catch (RuntimeException error) {
                LOGGER.warn("Gateway lifecycle listener failed", error);
            }
        }
    }

    /** Called by the portal once, when it ends. */
    public static void fireEnded(GatewayPortalEntity portal, Outcome outcome) {
        for (Lifecycle listener : LIFECYCLE) {
            try {
                listener.onGatewayEnded(portal, outcome);
            } catch (RuntimeException error) {
                LOGGER.warn("Gateway lifecycle listener failed", error);
            }
        }
    }

    /** How a gateway ended: every wave cleared, a wave's time ran out, or closed by force. */
    public enum Outcome {
        COMPLETED, FAILED, CLOSED
    }

    public interface Lifecycle {
        default void onWaveCleared(GatewayPortalEntity portal, int wave, int waveCount) {
        }

        default void onGatewayEnded(GatewayPortalEntity portal, Outcome outcome) {
        }
    }
}
