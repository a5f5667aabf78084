/*
 * Sends throttled action-bar messages and particle sparkles to players as they scan a target,
 * record an observation, or face a nearby station place. Two per-player tick maps drive the
 * throttling. preserveUntil holds a recorded message on screen for 50 ticks by muting scan,
 * no-target and nearby notices. nearbyNoticeAfter spaces nearby notices 100 ticks apart.
 * visibleSurface decides by ray casts from the eye whether a place is actually seen. title builds
 * the displayed name and prefixes the player's own annotation label when one exists.
 */
package dev.drateren.chronicles.exploration;

import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.Observation;
import dev.drateren.chronicles.station.PlaceManifest;
import dev.drateren.chronicles.station.StationService;
import dev.drateren.chronicles.station.StationVariant;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Throttled action-bar feedback for observation progress and discoverable landmarks. */
final class ObservationHints
{
    /**
     * Largest eye-to-centre distance, in blocks, at which a place counts as nearby and visible.
     */
    static final double NEARBY_DISTANCE = 40.0D;

    /**
     * Both maps hold absolute server ticks per player; a missing entry reads as 0, so nothing is
     * muted.
     */
    private final Map<UUID, Long> preserveUntil = new HashMap<>();
    private final Map<UUID, Long> nearbyNoticeAfter = new HashMap<>();

    void remove(UUID player)
    {
        preserveUntil.remove(player);
        nearbyNoticeAfter.remove(player);
    }

    void scan(
            ServerPlayer player, Observation observation, Mob entity, Vec3 point,
            int percent, boolean confirmed, long tick)
    {
        // Particles keep appearing every 10 ticks even while a recorded message is being
        // preserved.
        if (tick % 10 == 0L) sparkle(player, point, confirmed);
        if (tick < preserveUntil.getOrDefault(player.getUUID(), 0L)) return;
        // && binds tighter than ||, so a message goes out at 1 to 3 percent for immediate feedback
        // and otherwise every 10 ticks. For example, 2 percent at tick 13 sends, while 40 percent
        // at tick 13 does not.
        if (percent > 0 && percent <= 3 || tick % 10L == 0L)
        {
            player.sendOverlayMessage(Component.translatable(
                    confirmed ? "journal.drateren_chronicles.scan.known" : "journal.drateren_chronicles.scan.focus",
                    title(player, observation, entity), percent
            ).withStyle(confirmed ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        }
    }

    void invalid(ServerPlayer player, long tick)
    {
        // The no-target notice appears at most every 30 ticks and never inside the preserve
        // window.
        if (tick % 30L != 0L || tick < preserveUntil.getOrDefault(player.getUUID(), 0L)) return;
        player.sendOverlayMessage(Component.translatable("journal.drateren_chronicles.scan.no_target")
                .withStyle(ChatFormatting.GRAY));
    }

    void recorded(ServerPlayer player, Observation observation, Mob entity, Vec3 point, long tick)
    {
        // Recording at tick 1000 mutes the other notices until tick 1050, so the recorded message
        // stays readable.
        preserveUntil.put(player.getUUID(), tick + 50L);
        sparkle(player, point, true);
        player.sendOverlayMessage(Component.translatable(
                "journal.drateren_chronicles.scan.recorded",
                title(player, observation, entity)).withStyle(ChatFormatting.GREEN));
    }

    void nearby(ServerPlayer player, long tick)
    {
        // Places are checked every 20 ticks, and only for living, non-spectating players.
        if (tick % 20L != 0L || !player.isAlive() || player.isSpectator()) return;
        for (PlaceManifest place : StationService.nearbyLoaded(player, NEARBY_DISTANCE))
        {
            Optional<Vec3> visible = visibleSurface(player, place);
            if (visible.isEmpty()) continue;
            // known scans the player's whole exploration snapshot for an entry with the place's
            // key.
            boolean known = ExplorationService.snapshot(player).entries().stream()
                    .anyMatch(entry -> entry.key().equals(place.key()));
            available(player, stationTitle(place.variant()), visible.get(), known, tick);
            // Only the first visible place in iteration order is handled per check.
            return;
        }
    }

    void available(ServerPlayer player, Component title, Vec3 point, boolean known, long tick)
    {
        sparkle(player, point, known);
        // Known places get a green sparkle but never a text notice.
        if (known || tick < nearbyNoticeAfter.getOrDefault(player.getUUID(), 0L)
                || tick < preserveUntil.getOrDefault(player.getUUID(), 0L)) return;
        nearbyNoticeAfter.put(player.getUUID(), tick + 100L);
        player.sendOverlayMessage(Component.translatable(
                "journal.drateren_chronicles.scan.nearby", title).withStyle(ChatFormatting.GOLD));
    }

    static Optional<Vec3> visibleSurface(ServerPlayer player, PlaceManifest place)
    {
        // The dimensions are compared by their identifier strings.
        if (!place.dimension().equals(player.level().dimension().identifier().toString()))
            return Optional.empty();
        PlaceManifest.Bounds box = place.bounds();
        Vec3 eye = player.getEyePosition();
        // The +1 is needed because the max bounds are inclusive block coordinates. For example,
        // minX 10 and maxX 19 give cx 15.0, the middle between 10 and 20.
        double cx = (box.minX() + box.maxX() + 1) / 2.0D;
        double cz = (box.minZ() + box.maxZ() + 1) / 2.0D;
        // The aim point sits two blocks above the bottom of the bounds, at the centre column.
        Vec3 centerDirection = new Vec3(cx, box.minY() + 2, cz).subtract(eye);
        // A dot product of 0.55 keeps only places within roughly 57 degrees of the view direction.
        if (centerDirection.lengthSqr() > NEARBY_DISTANCE * NEARBY_DISTANCE
                || centerDirection.normalize().dot(player.getViewVector(1.0F)) < 0.55D)
            return Optional.empty();

        LoadedBlockView view = new LoadedBlockView(player.level());
        // Nine rays are cast, one for each pairing of the centre and both edge block centres in x
        // and z. Each ray is aimed half a block above minY.
        double[] xs = {cx, box.minX() + 0.5D, box.maxX() + 0.5D};
        double[] zs = {cz, box.minZ() + 0.5D, box.maxZ() + 0.5D};
        for (double x : xs) for (double z : zs)
        {
            Vec3 end = new Vec3(x, box.minY() + 0.5D, z);
            BlockHitResult hit = view.clip(new ClipContext(eye, end,
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            // A ray only counts if it stops on a block inside the bounds. Hits on blocks outside,
            // such as something in the way, move on to the next ray.
            if (hit.getType() != HitResult.Type.BLOCK || !box.contains(hit.getBlockPos())) continue;
            // Shifting by 4 turns block coordinates into chunk coordinates; the hit chunk must
            // already be loaded.
            LevelChunk chunk = player.level().getChunkSource()
                    .getChunkNow(hit.getBlockPos().getX() >> 4, hit.getBlockPos().getZ() >> 4);
            // The point is pulled 0.08 blocks back toward the eye, so particles appear in front of
            // the struck face.
            if (chunk != null) return Optional.of(hit.getLocation()
                    .add(eye.subtract(hit.getLocation()).normalize().scale(0.08D)));
        }
        return Optional.empty();
    }

    /**
     * Prefixes the canonical title with the player's non-blank annotation label, joined by " · ".
     * An IllegalStateException from the annotation lookup falls back to the plain title.
     */
    static Component title(ServerPlayer player, Observation observation, Mob entity)
    {
        Component canonical = title(observation, entity);
        try
        {
            DiscoveryAnnotation annotation = AnnotationService.get(player, observation.key()).orElse(null);
            if (annotation == null || annotation.label().isBlank()) return canonical;
            return Component.literal(annotation.label()).append(" · ").append(canonical);
        }
        catch (IllegalStateException ignored) { return canonical; }
    }

    /**
     * Prefers the entity type's name. Otherwise it matches the observation title against each
     * station variant's title to get a translated name, and falls back to the raw title text.
     */
    static Component title(Observation observation, Mob entity)
    {
        if (entity != null) return entity.getType().getDescription();
        for (StationVariant variant : StationVariant.values())
            if (variant.title().equals(observation.title())) return stationTitle(variant);
        return Component.literal(observation.title());
    }

    private static Component stationTitle(StationVariant variant)
    {
        // The key is built as station.drateren_chronicles.<lower-case variant name>.title, using a
        // locale-independent lower case.
        return Component.translatable("station.drateren_chronicles."
                + variant.name().toLowerCase(Locale.ROOT) + ".title");
    }

    private static void sparkle(ServerPlayer player, Vec3 point, boolean known)
    {
        player.level().sendParticles(player, known ? ParticleTypes.COMPOSTER : ParticleTypes.END_ROD,
                true, false, point.x, point.y, point.z, 6, 0.18D, 0.28D, 0.18D, 0.005D);
    }
}
