// Stand-in for the Gateway of Doom mod (de.mrstilu2k6.gateway_of_doom): opens gateway portals and finds the open ones.
package de.mrstilu2k6.gateway_of_doom.api;

import de.mrstilu2k6.gateway_of_doom.config.GatewayConfig;
import de.mrstilu2k6.gateway_of_doom.entity.GatewayPortalEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class GatewayApi {
    public static final int API_VERSION = 1;
    /** Portal limits (when the request respects them): open portals in all levels, and blocks between two portals. */
    public static final int MAX_OPEN_PORTALS = 8;
    public static final double MIN_PORTAL_SPACING = 16.0;

    private static final Map<UUID, GatewayPortalEntity> PORTALS = new LinkedHashMap<>();

    private GatewayApi() {
    }

    /** Opens a portal as the request says: it is in the level when this returns, its first wave comes shortly. */
    public static OpenResult open(GatewaySpawnRequest request) {
        ServerLevel level = request.level();
        GatewayConfig.DifficultyConfig profile;
        try {
            profile = request.profileSnapshot() != null
                    ? GatewayConfig.importProfileSnapshot(request.profileSnapshot())
                    : GatewayConfig.getInstance().getProfile(request.profileId());
        } catch (IllegalArgumentException error) {
            return failed(error.getMessage());
        }
        if (profile == null) return failed("Unknown profile " + request.profileId());
        if (!request.profileId().equals(profile.getId())) return failed("The snapshot is not of profile " + request.profileId());
        if (profile.getWaves().isEmpty()) return failed("Profile " + request.profileId() + " has no waves");
        Vec3 anchor = request.anchor();
        Vec3 position = request.placement() == GatewaySpawnRequest.Placement.SURFACE
                ? new Vec3(anchor.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(anchor.x),
                        (int) Math.floor(anchor.z)), anchor.z)
                : anchor;
        if (request.respectNightRule() && !level.isNight()) return failed("Gateways open only at night");
        if (request.respectCoordinateBounds() && !level.getWorldBorder().isWithinBounds(BlockPos.containing(position))) {
            return failed("Outside the allowed coordinates");
        }
        if (request.respectPortalLimits()) {
            List<GatewayPortalEntity> open = openPortals();
            if (open.size() >= MAX_OPEN_PORTALS) return failed("Too many open gateways");
            for (GatewayPortalEntity other : open) {
                if (other.level() == level && other.position().distanceTo(position) < MIN_PORTAL_SPACING) {
                    return failed("Another gateway is too close");
                }
            }
        }
        GatewayPortalEntity portal = new GatewayPortalEntity(level, position, request, profile);
        PORTALS.put(portal.getUUID(), portal);
        if (!level.addFreshEntity(portal)) {
            PORTALS.remove(portal.getUUID());
            return failed("The level refused the portal");
        }
        // A load listener may have closed it already.
        if (!portal.isOpen()) return failed("The portal closed while opening");
        return new OpenResult(true, null, portal);
    }

    /** The open portal with this UUID. */
    public static Optional<GatewayPortalEntity> find(UUID portalId) {
        return openPortals().stream().filter(portal -> portal.getUUID().equals(portalId)).findFirst();
    }

    /** The open portals whose request had this source id. */
    public static List<GatewayPortalEntity> activeGatewaysBySourceId(String sourceId) {
        return openPortals().stream().filter(portal -> sourceId.equals(portal.getSpawnSourceId())).toList();
    }

    private static List<GatewayPortalEntity> openPortals() {
        PORTALS.values().removeIf(portal -> !portal.isOpen());
        return new ArrayList<>(PORTALS.values());
    }

    private static OpenResult failed(String reason) {
        return new OpenResult(false, reason, null);
    }

    public record OpenResult(boolean succeeded, String failure, GatewayPortalEntity portal) {
    }
}
