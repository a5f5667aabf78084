/*
 * Stores the compact result of station generation and expands it into a full PlaceManifest. That
 * result is a chunk-aligned corner, a floor height, a quarter-turn rotation and a variant. The
 * codec persists it as a chunk attachment. The point method maps coordinates in a 16x16 local plan
 * to world blocks, and manifest builds a stable key plus every manifest point from it.
 */
package dev.drateren.chronicles.station;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public record StationSeed(
        int generationVersion, int minX, int floorY, int minZ, int rotation,
        StationVariant variant
) {
    /**
     * The intRange fields make decoding reject any version other than 1 and any rotation outside
     * 0..3. The variant is stored by constant name, so a saved name must match an existing
     * constant for valueOf to succeed.
     */
    public static final Codec<StationSeed> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("generation_version")
                    .forGetter(StationSeed::generationVersion),
            Codec.INT.fieldOf("min_x").forGetter(StationSeed::minX),
            Codec.INT.fieldOf("floor_y").forGetter(StationSeed::floorY),
            Codec.INT.fieldOf("min_z").forGetter(StationSeed::minZ),
            Codec.intRange(0, 3).fieldOf("rotation").forGetter(StationSeed::rotation),
            Codec.STRING.xmap(StationVariant::valueOf, StationVariant::name).fieldOf("variant")
                    .forGetter(StationSeed::variant)
    ).apply(instance, StationSeed::new));

    public StationSeed {
        Objects.requireNonNull(variant);
        // Java's % keeps the dividend's sign, so -32 passes while -8 gives -8 and fails; both
        // corner axes must lie on chunk edges.
        if (generationVersion != 1 || rotation < 0 || rotation > 3
                || minX % 16 != 0 || minZ % 16 != 0) {
            throw new IllegalArgumentException("Invalid station generation result");
        }
    }

    /** Maps a local plan point through the generated rotation. */
    public PlaceManifest.Point point(int x, int y, int z) {
        // Each case turns the plan a further quarter turn inside the 16x16 footprint, and Y is
        // never rotated. Local (x 0, z 5) becomes (minX, minZ+5) at 0, (minX+10, minZ) at 1,
        // (minX+15, minZ+10) at 2 and (minX+5, minZ+15) at 3.
        return switch (rotation) {
            case 0 -> new PlaceManifest.Point(minX + x, floorY + y, minZ + z);
            case 1 -> new PlaceManifest.Point(minX + 15 - z, floorY + y, minZ + x);
            case 2 -> new PlaceManifest.Point(minX + 15 - x, floorY + y, minZ + 15 - z);
            default -> new PlaceManifest.Point(minX + z, floorY + y, minZ + 15 - x);
        };
    }

    public PlaceManifest manifest(UUID worldId, String dimension) {
        // The identity uses only world, dimension and corner, not rotation or variant, so the same
        // spot always yields the same name-based UUID key.
        var identity = worldId + "|" + dimension + "|" + minX + "|" + floorY + "|" + minZ;
        var key = new DiscoveryKey(DiscoveryKind.PLACE, "drateren_chronicles:station/"
                + UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)));
        PlaceManifest.Bounds arena = null;
        // Rotation can swap or reverse the axes, so min and max rebuild an ordered box. Local x
        // 2..13 and z 0..11 give the required 12x12 arena, spanning one to six blocks above the
        // floor.
        if (variant == StationVariant.UNDEAD_COURTYARD) {
            var arenaA = point(2, 1, 0);
            var arenaB = point(13, 6, 11);
            arena = new PlaceManifest.Bounds(
                    Math.min(arenaA.x(), arenaB.x()), arenaA.y(), Math.min(arenaA.z(), arenaB.z()),
                    Math.max(arenaA.x(), arenaB.x()), arenaB.y(), Math.max(arenaA.z(), arenaB.z()));
        }
        // The anchor is local (7,1,5) and the safe exit local (0,1,5). The bounds cover the whole
        // 16x16 footprint from the floor to six blocks above it, so both points and the arena pass
        // PlaceManifest's checks.
        return new PlaceManifest(
                worldId, key, dimension, new PlaceManifest.Point(minX, floorY, minZ),
                point(7, 1, 5), point(0, 1, 5),
                new PlaceManifest.Bounds(minX, floorY, minZ, minX + 15, floorY + 6, minZ + 15),
                variant, generationVersion, arena
        );
    }
}
