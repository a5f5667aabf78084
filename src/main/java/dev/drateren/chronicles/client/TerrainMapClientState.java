/*
 * Drives terrain map requests and replies on the client. Pan, zoom and focus calls move the shared
 * camera, mark the view dirty and bump revision. The end-of-tick handler sends at most one request
 * at a time, and only while activate was called in the last 800 ms. The receiver accepts a page
 * only if it answers the pending request for this player, connection and dimension; it then
 * uploads changed pixels to TerrainMapRenderer and notifies an open SpiritDialogScreen. Joining or
 * leaving a server resets everything through clear.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.map.MapViewport;
import dev.drateren.chronicles.net.TerrainMapPagePayload;
import dev.drateren.chronicles.net.TerrainMapRequestPayload;

import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class TerrainMapClientState {
	private static TerrainMapPagePayload page;
	private static UUID worldId;
	private static UUID sessionId;
	/**
	 * Id of the request awaiting a reply, or null when none is in flight; replies with any other
	 * id are dropped.
	 */
	private static UUID pending;
	private static String dimension = "";
	private static final TerrainMapCamera CAMERA = new TerrainMapCamera();
	/**
	 * While following, every active tick recenters the camera on the player; manual moves turn
	 * this off.
	 */
	private static boolean following = true;
	private static boolean dirty = true;
	private static boolean registered;
	private static long lastActive;
	private static long lastRequest;
	private static long pendingAt;
	private static long revision;
	private static String notice = "";

	public static void register() {
		if (registered) return;
		registered = true;
		ClientPlayNetworking.registerGlobalReceiver(TerrainMapPagePayload.TYPE, (payload, context) -> {
			// The connection is read on the network thread so the reply can be dropped if the
			// connection changed before the task runs on the client thread.
			var connection = context.client().getConnection();
			context.client().execute(() -> {
				Minecraft client = context.client();
				if (connection == null || connection != client.getConnection() || client.player == null || client.level == null
						|| !payload.ownerId().equals(client.player.getUUID()) || !payload.requestId().equals(pending)
						|| !payload.dimension().equals(client.level.dimension().identifier().toString())) return;
				pending = null;
				// Once a world is known, a page from another world or session is refused with a
				// stale notice; pending is already cleared, so a new request can follow.
				if (worldId != null && (!worldId.equals(payload.worldId()) || !sessionId.equals(payload.sessionId()))) {
					notice = "journal.drateren_chronicles.terrain.stale";
					return;
				}
				worldId = payload.worldId();
				sessionId = payload.sessionId();
				dimension = payload.dimension();
				byte[] old = page == null ? null : page.pixels();
				// The texture is re-uploaded only when the pixels differ from the previous page's
				// pixels.
				if (old == null || !Arrays.equals(old, payload.pixels())) TerrainMapRenderer.update(payload.pixels());
				page = payload;
				notice = payload.noticeKey();
				revision++;
				if (client.gui.screen() instanceof SpiritDialogScreen screen) screen.changed();
			});
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
			// Only a disconnect of the current connection, or one that leaves no connection,
			// clears the state, so a late event for an old connection cannot wipe the new one.
			if (client.getConnection() == null || client.getConnection() == handler) clear();
		}));
	}

	public static void activate() { lastActive = System.currentTimeMillis(); }
	public static void refresh() { dirty = true; activate(); }
	public static void center() { following = true; dirty = true; activate(); }
	public static void focus(int x, int z, int requestedSpan) { CAMERA.focus(x, z, requestedSpan); following = false; changed(); }
	public static void pan(int dx, int dz) { CAMERA.pan(dx, dz); following = false; changed(); }
	static void moveTo(double x, double z) { CAMERA.moveTo(x, z); following = false; changed(); }
	/**
	 * A centered zoom keeps following, because it does not move the center; zoomAt moves the
	 * center and so stops following.
	 */
	public static void zoom(boolean inward) { if (CAMERA.zoom(inward, 0.5D, 0.5D)) changed(); }
	static void zoomAt(boolean inward, double u, double v) { if (CAMERA.zoom(inward, u, v)) { following = false; changed(); } }
	private static void changed() { dirty = true; revision++; activate(); }
	public static int span() { return CAMERA.view().span(); }
	public static boolean following() { return following; }
	public static boolean busy() { return pending != null; }
	public static long revision() { return revision; }
	public static TerrainMapPagePayload page() { return page; }
	public static String notice() { return notice; }
	public static MapViewport viewport() { return desired(); }
	static TerrainMapCamera.View displayViewport() { return CAMERA.view(); }
	private static MapViewport desired() { return CAMERA.wire(); }

	private static void tick() {
		Minecraft client = Minecraft.getInstance();
		long now = System.currentTimeMillis();
		// Nothing is requested without a player and level, or once activate has not been called
		// for 800 ms.
		if (client.player == null || client.level == null || now - lastActive > 800L) return;
		String activeDimension = client.level.dimension().identifier().toString();
		// On a dimension change, the old page and any in-flight request are dropped and the camera
		// goes back to following the player.
		if (!dimension.isEmpty() && !dimension.equals(activeDimension)) {
			page = null; pending = null; dimension = activeDimension; following = true; dirty = true;
			TerrainMapRenderer.clear();
		}
		if (following) CAMERA.moveTo(client.player.getX(), client.player.getZ());
		// A request unanswered for 6 s is abandoned with a timeout notice, which frees the slot
		// for a new one.
		if (pending != null && now - pendingAt > 6_000L) { pending = null; notice = "journal.drateren_chronicles.terrain.timeout"; }
		// Requests are at least 350 ms apart; with nothing changed and a page held, one is sent
		// every 1.5 s, e.g. skipped at 1000 ms after the last request and sent at 1600 ms.
		if (pending != null || now - lastRequest < 350L || (!dirty && page != null && now - lastRequest < 1_500L)) return;
		if (!ClientPlayNetworking.canSend(TerrainMapRequestPayload.TYPE)) { notice = "journal.drateren_chronicles.terrain.unsupported"; return; }
		pending = UUID.randomUUID();
		lastRequest = now;
		pendingAt = now;
		dirty = false;
		// worldId is null until the first page is accepted.
		ClientPlayNetworking.send(new TerrainMapRequestPayload(pending, worldId, desired()));
	}

	public static void clear() {
		page = null; worldId = null; sessionId = null; pending = null; dimension = ""; CAMERA.focus(0, 0, 256);
		dirty = true; following = true; pendingAt = 0L; lastRequest = 0L; lastActive = 0L; notice = ""; revision++;
		TerrainMapRenderer.clear();
	}
	private TerrainMapClientState() {}
}
