// Stand-in for the Gateway of Doom mod (de.mrstilu2k6.gateway_of_doom): what a caller asks GatewayApi.open for.
package de.mrstilu2k6.gateway_of_doom.api;

import java.util.Objects;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * A portal of profileId at anchor in level. profileSnapshot (from GatewayConfig.exportProfileSnapshot),
 * when set, is used instead of the global profile of that id.
 */
public record GatewaySpawnRequest(ServerLevel level, Vec3 anchor, String profileId, UUID owner, Source source,
                                  String sourceId, Placement placement, String profileSnapshot,
                                  boolean respectNightRule, boolean respectCoordinateBounds,
                                  boolean respectPortalLimits) {

    public static Builder builder(ServerLevel level, Vec3 anchor, String profileId) {
        return new Builder(level, anchor, profileId);
    }

    /** Who asked for the portal. */
    public enum Source {
        NATURAL, COMMAND, API
    }

    /** EXACT: at the anchor; SURFACE: at the anchor's column on top of the ground. */
    public enum Placement {
        EXACT, SURFACE
    }

    public static final class Builder {
        private final ServerLevel level;
        private final Vec3 anchor;
        private final String profileId;
        private UUID owner;
        private Source source = Source.API;
        private String sourceId;
        private Placement placement = Placement.SURFACE;
        private String profileSnapshot;
        private boolean respectNightRule = true;
        private boolean respectCoordinateBounds = true;
        private boolean respectPortalLimits = true;

        private Builder(ServerLevel level, Vec3 anchor, String profileId) {
            this.level = level;
            this.anchor = anchor;
            this.profileId = profileId;
        }

        public Builder owner(UUID owner) {
            this.owner = owner;
            return this;
        }

        public Builder source(Source source) {
            this.source = source;
            return this;
        }

        /** A free-form tag of the caller, returned by the portal's getSpawnSourceId. */
        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder placement(Placement placement) {
            this.placement = placement;
            return this;
        }

        public Builder profileSnapshot(String profileSnapshot) {
            this.profileSnapshot = profileSnapshot;
            return this;
        }

        /** When true the portal opens only at night. */
        public Builder respectNightRule(boolean respect) {
            this.respectNightRule = respect;
            return this;
        }

        /** When true the portal must be inside the world border. */
        public Builder respectCoordinateBounds(boolean respect) {
            this.respectCoordinateBounds = respect;
            return this;
        }

        /** When true the count and spacing limits of open portals apply. */
        public Builder respectPortalLimits(boolean respect) {
            this.respectPortalLimits = respect;
            return this;
        }

        public GatewaySpawnRequest build() {
            return new GatewaySpawnRequest(Objects.requireNonNull(level, "level"), Objects.requireNonNull(anchor, "anchor"),
                    Objects.requireNonNull(profileId, "profileId"), owner, Objects.requireNonNull(source, "source"), sourceId,
                    Objects.requireNonNull(placement, "placement"), profileSnapshot, respectNightRule,
                    respectCoordinateBounds, respectPortalLimits);
        }
    }
}
