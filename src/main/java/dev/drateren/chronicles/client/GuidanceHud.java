/*
 * Draws a two-line guidance panel above the chat and, every 40 client ticks, spawns a few dust
 * particles along the ground toward the guidance target. Both use displayAllowed, which requires a
 * live player and level, no open screen or overlay, a visible HUD and an enabled, unpaused page
 * with a target. The panel shows the target's title and a status line chosen from dimension,
 * survey state, height difference, closeness or an arrow with a distance. Spark points are
 * filtered for field of view, loaded chunks, free space and a clear line of sight from the eye.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.guidance.GuidanceGeometry;
import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.net.GuidanceS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** HUD line and particle sparks pointing toward the current guidance target. */
public final class GuidanceHud {
    private static boolean registered;
    private static int ticks;
    /**
     * Eight arrows in clockwise order, one for each 45-degree sector, with index 0 pointing
     * straight up.
     */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
    private static final DustParticleOptions GLIMMER =
            new DustParticleOptions(0xE9C56F, 0.65F);

    private GuidanceHud() {}

    public static void register() {
        if (registered) return;
        registered = true;
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("drateren_chronicles", "guidance"), GuidanceHud::render);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // At the usual 20 ticks per second this emits sparks about every two seconds.
            if (++ticks % 40 == 0) emitSparks(client);
        });
    }

    static boolean displayAllowed(Minecraft client) {
        GuidanceS2CPayload page = GuidanceClientState.page();
        return client.player != null && client.level != null
                && client.gui.screen() == null && client.gui.overlay() == null
                && !client.gui.hud.isHidden()
                && page != null && page.enabled() && !page.paused() && page.target() != null;
    }

    static Component title(GuidanceTarget target) {
        // A label equal to the canonical label is shown through the translated place title; a
        // renamed label is shown as written.
        return target.label().equals(target.canonicalLabel())
                ? JournalTexts.placeTitle(target.label())
                : Component.literal(target.label());
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft client = Minecraft.getInstance();
        if (!displayAllowed(client)) return;
        GuidanceTarget target = GuidanceClientState.target();
        // Panel width is half the GUI width minus 20, clamped to 132..260; for example 480 gives
        // 220, 200 gives 132 and 640 gives 260.
        int width = Math.min(260, Math.max(132, graphics.guiWidth() / 2 - 20));
        int x = 12;
        int y = 36;
        // Encounter targets use a rose accent and all others a gold one, for the side bar and the
        // status line.
        int accent = target.kind() == GuidanceTarget.Kind.ENCOUNTER ? 0xFFD49D87 : 0xFFE8CD8C;
        graphics.fill(x, y, x + width, y + 24, 0xD92F2A34);
        graphics.fill(x, y, x + 2, y + 24, accent);
        graphics.text(client.font,
                client.font.plainSubstrByWidth(title(target).getString(), width - 16),
                x + 8, y + 4, 0xFFF1E7D2, false);
        Component line;
        // A target flagged as in another dimension, or whose dimension id differs from the
        // player's level, only gets a generic other-dimension line.
        if (target.otherDimension()
                || !target.dimension().equals(client.level.dimension().identifier().toString())) {
            line = JournalTexts.tr("guidance.other_dimension");
        } else {
            GuidanceGeometry.Vector vector = GuidanceGeometry.navigation(
                    client.player.getX(), client.player.getZ(), client.player.getYRot(),
                    target.x(), target.z());
            int distance = (int) Math.round(vector.horizontalDistance());
            // A survey target whose page notice ends in surface_required gets a short surface hint
            // instead of a direction.
            if (target.kind() == GuidanceTarget.Kind.SURVEY
                    && GuidanceClientState.page().noticeKey()
                    .endsWith("guidance.surface_required")) {
                line = JournalTexts.tr("guidance.surface_short");
            } else if (target.kind() != GuidanceTarget.Kind.SURVEY && distance <= 5
                    && Math.abs(client.player.getY() - target.y()) > 10.0) {
                line = JournalTexts.tr(client.player.getY() < target.y()
                        ? "guidance.above" : "guidance.below",
                        (int) Math.round(Math.abs(client.player.getY() - target.y())));
            } else if (distance <= 5) {
                line = JournalTexts.tr(target.kind() == GuidanceTarget.Kind.SURVEY
                        ? "guidance.field_ready" : "guidance.nearby");
            } else {
                // Shifting by 22.5 degrees centres each 45-degree sector on its arrow, and
                // floorMod wraps negative angles; for example 100 gives floor(2.72) = 2, an arrow
                // to the right, and -30 gives floor(-0.17) = -1, which wraps to 7, an arrow up and
                // to the left.
                int direction = Math.floorMod((int) Math.floor(
                        (vector.relativeDegrees() + 22.5D) / 45.0D), 8);
                line = JournalTexts.tr("guidance.vector", ARROWS[direction], distance);
            }
        }
        graphics.text(client.font,
                client.font.plainSubstrByWidth(line.getString(), width - 16),
                x + 8, y + 14, accent, false);
    }

    /**
     * Up to three spark points ahead of the player toward the target; a point is skipped when
     * it is out of view, its ray crosses an unloaded chunk, or it is blocked.
     */
    static List<Vec3> sparkCandidates(Minecraft client) {
        // No sparks while the player uses an item or while the page asks for the surface.
        if (!displayAllowed(client) || client.player.isUsingItem()
                || GuidanceClientState.page().noticeKey()
                .endsWith("guidance.surface_required")) return List.of();
        GuidanceTarget target = GuidanceClientState.target();
        // Sparks are withheld in another dimension or when a living monster is within 12 blocks of
        // the player's bounding box.
        if (target.otherDimension()
                || !target.dimension().equals(client.level.dimension().identifier().toString())
                || !client.level.getEntities(client.player,
                client.player.getBoundingBox().inflate(12.0),
                entity -> entity.isAlive()
                        && entity.getType().getCategory() == MobCategory.MONSTER)
                .isEmpty()) return List.of();
        Vec3 direction = new Vec3(target.x() - client.player.getX(), 0,
                target.z() - client.player.getZ());
        // Closer than 8 blocks horizontally the target needs no trail, so nothing is returned.
        if (direction.horizontalDistanceSqr() < 8.0 * 8.0) return List.of();
        direction = direction.normalize();
        Vec3 eye = client.player.getEyePosition();
        ArrayList<Vec3> result = new ArrayList<>(3);
        // Points sit 2.5, 4 and 5.5 blocks out along the flat direction to the target, a quarter
        // block above the player's feet.
        for (double distance : new double[] {2.5, 4.0, 5.5}) {
            Vec3 point = new Vec3(client.player.getX() + direction.x * distance,
                    client.player.getY() + 0.25,
                    client.player.getZ() + direction.z * distance);
            // A dot product below 0.55 means the point is more than about 57 degrees off the view
            // direction.
            if (point.subtract(eye).normalize().dot(client.player.getViewVector(1.0F)) < 0.55
                    || !loadedRay(client, eye, point)) continue;
            BlockPos block = BlockPos.containing(point);
            // Points inside a solid collision shape or in fluid are skipped.
            if (!client.level.getBlockState(block).getCollisionShape(client.level, block).isEmpty()
                    || !client.level.getFluidState(block).isEmpty()) continue;
            // A block between eye and point that the ray hits hides the spark; only a miss keeps
            // the point.
            BlockHitResult hit = client.level.clip(new ClipContext(eye, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
            if (hit.getType() == HitResult.Type.MISS) {
                result.add(point);
            }
        }
        return List.copyOf(result);
    }

    private static boolean loadedRay(Minecraft client, Vec3 from, Vec3 to) {
        BlockPos start = BlockPos.containing(from);
        BlockPos end = BlockPos.containing(to);
        // Shifting block coordinates right by four gives chunk coordinates, and every chunk in the
        // rectangle spanned by the two ends is checked.
        for (int x = Math.min(start.getX(), end.getX()) >> 4;
             x <= Math.max(start.getX(), end.getX()) >> 4; x++) {
            for (int z = Math.min(start.getZ(), end.getZ()) >> 4;
                 z <= Math.max(start.getZ(), end.getZ()) >> 4; z++) {
                // The lookup does not load chunks, so a null result means the chunk is not loaded
                // and the ray is rejected.
                if (client.level.getChunkSource().getChunk(x, z,
                        ChunkStatus.FULL, false) == null) return false;
            }
        }
        return true;
    }

    static int emitSparks(Minecraft client) {
        List<Vec3> points = sparkCandidates(client);
        for (Vec3 point : points) {
            // Each particle starts with a slight upward drift and no horizontal motion.
            client.level.addParticle(GLIMMER, point.x, point.y, point.z, 0, 0.012, 0);
        }
        // Returns how many sparks were spawned, from zero to three.
        return points.size();
    }
}
