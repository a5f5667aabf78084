/*
 * Draws the terrain map into a square GUI frame. update converts a page's packed map-color bytes
 * into one shared SIZE×SIZE dynamic texture. draw places that texture by the page's sampled
 * viewport relative to the camera view, then adds a north label and the player arrow. zone, point
 * and guidance overlay areas, markers and a dotted line to the guidance target with the same u/v
 * mapping, and clippedLine cuts that line to the frame. clear releases the texture, and the next
 * update registers a fresh one.
 */
package dev.drateren.chronicles.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.core.map.MapViewport;
import dev.drateren.chronicles.net.GuidanceS2CPayload;
import dev.drateren.chronicles.net.TerrainMapPagePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;

public final class TerrainMapRenderer {
	public record Rect(int x, int y, int size) {}

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("drateren_chronicles",
			"terrain_map/runtime");
	private static DynamicTexture texture;

	static void update(byte[] colors) {
		// The byte array must hold exactly one entry per texel; otherwise it fails before the
		// texture is touched.
		if (colors.length != MapViewport.SIZE * MapViewport.SIZE) throw new IllegalArgumentException("Terrain texture bounds");
		// The texture is created on first use and registered under a fixed id, which draw's blit
		// refers to.
		if (texture == null) {
			texture = new DynamicTexture("Drateren personal atlas", MapViewport.SIZE, MapViewport.SIZE, false);
			Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
		}
		NativeImage image = texture.getPixels();
		for (int z = 0; z < MapViewport.SIZE; z++) for (int x = 0; x < MapViewport.SIZE; x++) {
			// Masking with 255 reads the signed byte as an unsigned packed id from 0 to 255.
			int packed = colors[z * MapViewport.SIZE + x] & 255;
			// Packed ID zero is drawn as a quiet grid over the background color
			int argb = packed == 0 ? ((x + z) % 11 == 0 ? 0xFF71685A : 0xFF665E51)
					: MapColor.getColorFromPackedId(packed);
			if (argb >>> 24 == 0) argb = 0xFF665E51; // transparent palette entries fall back to the background color
			image.setPixel(x, z, argb);
		}
		// The texture is uploaded once, after every texel has been written.
		texture.upload();
	}

	public static void draw(GuiGraphicsExtractor graphics, Rect rect, TerrainMapCamera.View view) {
		int x = rect.x;
		int y = rect.y;
		int s = rect.size;
		graphics.fill(x - 3, y - 3, x + s + 3, y + s + 3, 0xFF8C775C);
		graphics.fill(x - 1, y - 1, x + s + 1, y + s + 1, 0xFFE5D6B8);
		graphics.fill(x, y, x + s, y + s, 0xFF665E51);
		// Place the page's sampled square relative to the current view and clip it to the frame
		TerrainMapPagePayload page = TerrainMapClientState.page();
		if (texture != null && page != null) {
			MapViewport sampled = page.viewport();
			double left = x + view.u(sampled.minX()) * s;
			double top = y + view.v(sampled.minZ()) * s;
			// The sampled square can differ from the current view, for instance while a request is
			// pending, so it is scaled by the ratio of spans; e.g. sampled span 256 centered at 0
			// in a view of span 128 at s 128 gives left x - 64 and size 256.
			double size = (double) sampled.span() / view.span() * s;
			// Drawing is skipped when the sampled square lies wholly outside the frame.
			if (left < x + s && top < y + s && left + size > x && top + size > y) {
				int drawX = (int) Math.floor(left);
				int drawY = (int) Math.floor(top);
				// Floor and ceil widen the quad to whole pixels covering the fractional edges; the
				// scissor trims the overflow.
				int drawWidth = (int) Math.ceil(left + size) - drawX;
				int drawHeight = (int) Math.ceil(top + size) - drawY;
				graphics.enableScissor(x, y, x + s, y + s);
				graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, drawX, drawY, 0F, 0F, drawWidth, drawHeight,
						MapViewport.SIZE, MapViewport.SIZE, MapViewport.SIZE, MapViewport.SIZE);
				graphics.disableScissor();
			}
		}

		graphics.text(Minecraft.getInstance().font, "N", x + s / 2 - 3, y + 4, 0xFFFFF0CC, true);
		LocalPlayer player = Minecraft.getInstance().player;
		// The arrow is drawn only when the player is inside the view, rotated by yaw plus 180°, so
		// at yaw 0 (facing +Z) the upward glyph points down the map.
		if (player != null && view.contains(player.getX(), player.getZ())) {
			float px = (float) (x + view.u(player.getX()) * s);
			float pz = (float) (y + view.v(player.getZ()) * s);
			graphics.pose().pushMatrix();
			graphics.pose().translate(px, pz);
			graphics.pose().rotate((float) Math.toRadians(player.getYRot() + 180F));
			graphics.text(Minecraft.getInstance().font, "▲", -3, -4, 0xFFFAF1C7, true);
			graphics.pose().popMatrix();
		}
	}

	public static void zone(GuiGraphicsExtractor graphics, TerrainMapCamera.View view, Rect rect, String dimension,
			int minX, int minZ, int maxX, int maxZ, int color) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || !level.dimension().identifier().toString().equals(dimension)) return;
		// Zone edges are clamped to the frame and rounded outward; a zone wholly outside collapses
		// to zero width or height and is skipped.
		int x1 = rect.x + (int) Math.floor(Math.clamp(view.u(minX), 0D, 1D) * rect.size);
		int x2 = rect.x + (int) Math.ceil(Math.clamp(view.u(maxX), 0D, 1D) * rect.size);
		int z1 = rect.y + (int) Math.floor(Math.clamp(view.v(minZ), 0D, 1D) * rect.size);
		int z2 = rect.y + (int) Math.ceil(Math.clamp(view.v(maxZ), 0D, 1D) * rect.size);
		if (x1 >= x2 || z1 >= z2) return;
		// The interior gets the zone color at low alpha, and the outline is forced fully opaque.
		graphics.fill(x1, z1, x2, z2, (color & 0x00FFFFFF) | 0x22000000);
		graphics.outline(x1, z1, x2 - x1, z2 - z1, color | 0xFF000000);
	}

	static void point(GuiGraphicsExtractor graphics, TerrainMapCamera.View view, Rect rect, double x, double z, int color) {
		if (!view.contains(x, z)) return;
		int px = rect.x + (int) Math.round(view.u(x) * rect.size);
		int pz = rect.y + (int) Math.round(view.v(z) * rect.size);
		// The marker is a 5×5 outline centered on the rounded point.
		graphics.outline(px - 2, pz - 2, 5, 5, color);
	}

	static void guidance(GuiGraphicsExtractor graphics, TerrainMapCamera.View view, Rect rect) {
		Minecraft client = Minecraft.getInstance();
		GuidanceS2CPayload page = GuidanceClientState.page();
		GuidanceTarget target = GuidanceClientState.target();
		// No line is drawn while guidance is paused, without a target, or when the target is in
		// another dimension.
		if (page == null || page.paused() || target == null || client.player == null || client.level == null
				|| target.otherDimension() || !target.dimension().equals(client.level.dimension().identifier().toString())) return;

		// The player-to-target segment is taken in u/v units and clipped to the unit square, so a
		// target off the map still gives a line up to the frame edge.
		double[] line = clippedLine(view.u(client.player.getX()), view.v(client.player.getZ()),
				view.u(target.x()), view.v(target.z()));
		if (line == null) return;
		graphics.enableScissor(rect.x(), rect.y(), rect.x() + rect.size(), rect.y() + rect.size());
		double dx = (line[2] - line[0]) * rect.size();
		double dz = (line[3] - line[1]) * rect.size();
		// steps is roughly the line's length in pixels, and dots are placed every 5 steps; e.g. a
		// 40 px line gets dots at 0, 5, …, 40.
		int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
		for (int step = 0; step <= steps; step += 5) {
			double fraction = (double) step / steps;
			int x = rect.x() + (int) Math.round(line[0] * rect.size() + dx * fraction);
			int z = rect.y() + (int) Math.round(line[1] * rect.size() + dz * fraction);
			graphics.fill(x, z, x + 2, z + 2, 0xFFF1CD7C);
		}
		int tx = rect.x() + (int) Math.round(line[2] * rect.size());
		int tz = rect.y() + (int) Math.round(line[3] * rect.size());
		graphics.outline(tx - 3, tz - 3, 7, 7, 0xFFFFE2A0);

		// The target's name is shown only in frames of at least 76 px, cut to fit, and clamped
		// inside the frame.
		if (rect.size() >= 76) {
			String name = client.font.plainSubstrByWidth(GuidanceHud.title(target).getString(), Math.min(95, rect.size() - 8));
			int width = client.font.width(name);
			int lx = Math.clamp(tx + 6, rect.x() + 3, rect.x() + rect.size() - width - 3);
			int ly = Math.clamp(tz - 12, rect.y() + 3, rect.y() + rect.size() - 12);
			graphics.fill(lx - 2, ly - 2, lx + width + 2, ly + 10, 0xD92F2A34);
			graphics.text(client.font, name, lx, ly, 0xFFFFE9BC, false);
		}
		graphics.disableScissor();
	}

	/**
	 * Liang–Barsky clipping against the unit square: each p/q pair stands for one edge, and first
	 * and last track the entry and exit fractions along the segment. The method returns the
	 * clipped endpoints, or null when no part lies inside; e.g. (0.5, 0.5)→(1.5, 0.5) gives last
	 * 0.5 and so (0.5, 0.5, 1, 0.5).
	 */
	static double[] clippedLine(double x1, double z1, double x2, double z2) {
		double dx = x2 - x1;
		double dz = z2 - z1;
		double[] p = {-dx, dx, -dz, dz};
		double[] q = {x1, 1D - x1, z1, 1D - z1};
		double first = 0D;
		double last = 1D;
		for (int i = 0; i < p.length; i++) {
			// A near-zero p means the segment runs parallel to that edge; it is then rejected only
			// if it starts outside that edge.
			if (Math.abs(p[i]) < 1.0e-12D) {
				if (q[i] < 0D) return null;
			} else {
				double ratio = q[i] / p[i];
				if (p[i] < 0D) first = Math.max(first, ratio); else last = Math.min(last, ratio);
				if (first > last) return null;
			}
		}
		return new double[] {x1 + first * dx, z1 + first * dz, x1 + last * dx, z1 + last * dz};
	}

	public static void clear() {
		if (texture != null) {
			Minecraft.getInstance().getTextureManager().release(TEXTURE);
			texture = null;
		}
	}
	private TerrainMapRenderer() {}
}
