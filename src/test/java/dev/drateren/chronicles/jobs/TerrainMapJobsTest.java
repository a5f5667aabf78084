/*
 * Checks the Map tab's terrain pages: 128×128 bytes of map colours, whose non-zero pixels are
 * exactly the land within two chunks of the player. page() waits on the client state for a page of
 * a given span and checks that pattern. answer() sends a raw request and pumps server ticks until
 * a page with the same request id waits in the outgoing queue. Zoom, a restart on the same world,
 * a page for another world and an underground position are covered.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.Fieldwork.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.client.TerrainMapClientState;
import dev.drateren.chronicles.core.map.MapViewport;
import dev.drateren.chronicles.net.TerrainMapPagePayload;
import dev.drateren.chronicles.net.TerrainMapRequestPayload;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J25: the personal terrain map of the journal's Map tab, surveyed on the surface (as
 * TerrainMapService.isSurface sees it) around the player.
 */
class TerrainMapJobsTest {
    @TempDir Path world;

    /** Waits for a map page of that span: land within two chunks of the player, fog elsewhere. */
    private static byte[] page(ModHost host, int span) {
        host.tickUntil(() -> TerrainMapClientState.page() != null
                && TerrainMapClientState.page().viewport().span() == span);
        byte[] pixels = TerrainMapClientState.page().pixels();
        MapViewport view = TerrainMapClientState.page().viewport();
        BlockPos feet = host.player.blockPosition();
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i is column i % 128 and row i / 128, its world x is minX + column * step, and
            // floorDiv by 16 gives the chunk; for example, i = 130 is column 2, row 1. Near means
            // within 2 chunks of the player's chunk on both axes.
            boolean near = Math.abs(Math.floorDiv(view.minX() + i % 128 * view.step(), 16) - (feet.getX() >> 4)) <= 2
                    && Math.abs(Math.floorDiv(view.minZ() + i / 128 * view.step(), 16) - (feet.getZ() >> 4)) <= 2;
            assertEquals(near, pixels[i] != 0, "pixel " + i);
        }
        return pixels;
    }

    /** Sends the request as the client and ticks the server until its page waits for the client. */
    private static TerrainMapPagePayload answer(ModHost host, TerrainMapRequestPayload request) throws InterruptedException {
        ClientPlayNetworking.send(request);
        // Polls up to 40 ticks with 25 ms sleeps, about one second in all, because the page may
        // not be queued on the tick that reads the request; matching the request id skips any
        // other page in the queue.
        for (int tick = 0; tick < 40; tick++) {
            host.server.tick();
            var page = host.player.connection.connection.pendingToClient().stream()
                    .filter(TerrainMapPagePayload.class::isInstance).map(TerrainMapPagePayload.class::cast)
                    .filter(payload -> payload.requestId().equals(request.requestId())).findFirst();
            if (page.isPresent()) return page.get();
            Thread.sleep(25);
        }
        throw new AssertionError("no page for the request");
    }

    @Test
    void theMapTabShowsTheLandSurveyedAroundThePlayerAtEachZoomAndAfterARestart() {
        try (ModHost host = ModHost.start(world)) {
            host.tick(110);
            host.client.pressKey(71);
            click(host, "Map");
            byte[] pixels = page(host, 256);
            BlockPos ground = host.player.blockPosition().below();
            // The centre pixel 64 * 128 + 64 lies under the player. Masking with 0xff makes the
            // byte unsigned, and shifting out the low two bits (the shade) leaves the map colour
            // id, which is compared with the block below the feet.
            assertEquals(host.player.level().getBlockState(ground).getMapColor(host.player.level(), ground).id,
                    (pixels[64 * 128 + 64] & 0xff) >> 2);
            await(host, "Only land you have seen is drawn.");
            // The minus button zooms out, doubling the span from 256 to 512.
            click(host, "\u2212");
            page(host, 512);
        }
        // A new host on the same world shows the land without the 110 warm-up ticks, so the survey
        // is kept across the restart.
        try (ModHost host = ModHost.start(world)) {
            host.client.pressKey(71);
            click(host, "Map");
            page(host, 256);
        }
    }

    @Test
    void aPageAskedForAnotherWorldIsOnlyStaleAndNothingIsSurveyedUnderground() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            host.tick(110);
            // The second UUID names a world the server does not have, so the answer is the stale
            // notice with an all-blank page.
            TerrainMapPagePayload page = answer(host, new TerrainMapRequestPayload(UUID.randomUUID(), UUID.randomUUID(),
                    new MapViewport(0, -24, 256)));
            assertEquals("journal.drateren_chronicles.terrain.stale", page.noticeKey());
            assertArrayEquals(new byte[128 * 128], page.pixels());
            // The next request reaches the server sooner than 350 ms after this one: it is answered in its turn.
            assertFalse(answer(host, new TerrainMapRequestPayload(UUID.randomUUID(), null, new MapViewport(0, -24, 512))).error());
            // At y 0 the player is underground, where nothing is surveyed, so even the tab's own
            // page stays blank.
            moveTo(host, 400, 0, -6);
            host.tick(110);
            host.client.pressKey(71);
            click(host, "Map");
            host.tickUntil(() -> TerrainMapClientState.page() != null);
            assertArrayEquals(new byte[128 * 128], TerrainMapClientState.page().pixels());
        }
    }
}
