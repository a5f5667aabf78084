/*
 * Holds the terrain map's view center and square span in blocks, with each center coordinate kept
 * within ±BLOCK_LIMIT. focus takes span and center from a MapViewport built from the request. wire
 * rounds the center to whole blocks for network requests, while View keeps the fractional center
 * for drawing.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.map.MapViewport;

final class TerrainMapCamera {
	/**
	 * u and v map world coordinates to 0..1 across the square; e.g. center 0 and span 256 give
	 * minX -128, so x = 0 maps to 0.5.
	 */
	record View(double centerX, double centerZ, int span) {
		double minX() { return centerX - span / 2D; }
		double minZ() { return centerZ - span / 2D; }
		double u(double x) { return (x - minX()) / span; }
		double v(double z) { return (z - minZ()) / span; }
		boolean contains(double x, double z) { return x >= minX() && z >= minZ() && x < minX() + span && z < minZ() + span; }
	}

	private double centerX;
	private double centerZ;
	private int span = 256;

	View view() { return new View(centerX, centerZ, span); }
	MapViewport wire() { return new MapViewport((int) Math.round(centerX), (int) Math.round(centerZ), span); }

	void focus(int x, int z, int requestedSpan) {
		MapViewport bounded = new MapViewport((int) clamp(x), (int) clamp(z), requestedSpan);
		span = bounded.span();
		centerX = bounded.centerX();
		centerZ = bounded.centerZ();
	}

	void moveTo(double x, double z) {
		if (!Double.isFinite(x) || !Double.isFinite(z)) return;
		centerX = clamp(x);
		centerZ = clamp(z);
	}

	void pan(double dx, double dz) { moveTo(centerX + dx, centerZ + dz); }

	boolean zoom(boolean inward, double u, double v) {
		if (!Double.isFinite(u) || !Double.isFinite(v)) return false;
		// The span halves or doubles within 128..1024; at a bound, next equals span and nothing
		// changes.
		int next = inward ? Math.max(128, span / 2) : Math.min(1024, span * 2);
		if (next == span) return false;
		double boundedU = Math.max(0D, Math.min(1D, u));
		double boundedV = Math.max(0D, Math.min(1D, v));
		// The world point under (u, v) stays under the same screen fraction after the zoom; e.g.
		// zooming in from 256 to 128 at u 0.75 around center 0 gives anchor 64 and new center 64 -
		// 0.25 × 128 = 32.
		double anchorX = view().minX() + boundedU * span;
		double anchorZ = view().minZ() + boundedV * span;
		span = next;
		moveTo(anchorX + (0.5D - boundedU) * span, anchorZ + (0.5D - boundedV) * span);
		return true;
	}

	private static double clamp(double value) { return Math.max(-MapViewport.BLOCK_LIMIT, Math.min(MapViewport.BLOCK_LIMIT, value)); }
}
