/*
 * Carries one rendered terrain map page to a client: four routing UUIDs, a dimension name, the
 * viewport it covers, a fixed 16,384-byte pixel image, a notice key and an error flag. The codec
 * writes version 1, then the fields in declaration order, with the viewport flattened to two ints
 * and a varint span. Validation in the compact constructor runs for decoded and locally built
 * pages alike. The pixel array is copied on the way in and on every read, so callers cannot change
 * the image held by the record.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.core.map.MapCell;
import dev.drateren.chronicles.core.map.MapViewport;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Terrain map page. Routing fields, the dimension and the exact pixel image
 * size are checked on construction.
 */
public record TerrainMapPagePayload(
		UUID requestId, UUID worldId, UUID ownerId, UUID sessionId, String dimension,
		MapViewport viewport, byte[] pixels, String noticeKey, boolean error) implements CustomPacketPayload {
	public static final Type<TerrainMapPagePayload> TYPE = new Type<>(Identifier
			.fromNamespaceAndPath("drateren_chronicles", "terrain_map_page"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TerrainMapPagePayload> CODEC = new StreamCodec<>() {
		@Override
		public TerrainMapPagePayload decode(RegistryFriendlyByteBuf b) {
			if (b.readVarInt() != 1) {
				throw new IllegalArgumentException("Unsupported terrain map protocol");
			}
			var id = b.readUUID();
			var world = b.readUUID();
			var owner = b.readUUID();
			var session = b.readUUID();
			var dim = b.readUtf(128);
			// The viewport is rebuilt from centerX, centerZ and span in the same order encode
			// writes them.
			var v = new MapViewport(b.readInt(), b.readInt(), b.readVarInt());
			// readByteArray is capped at 16,384 bytes, and that is also the only length the
			// constructor accepts.
			return new TerrainMapPagePayload(id, world, owner, session, dim, v,
					b.readByteArray(16_384), b.readUtf(120), b.readBoolean());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf b, TerrainMapPagePayload v) {
			b.writeVarInt(1);
			b.writeUUID(v.requestId);
			b.writeUUID(v.worldId);
			b.writeUUID(v.ownerId);
			b.writeUUID(v.sessionId);
			b.writeUtf(v.dimension, 128);
			b.writeInt(v.viewport.centerX());
			b.writeInt(v.viewport.centerZ());
			b.writeVarInt(v.viewport.span());
			b.writeByteArray(v.pixels);
			b.writeUtf(v.noticeKey, 120);
			b.writeBoolean(v.error);
		}
	};

	public TerrainMapPagePayload {
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(worldId);
		Objects.requireNonNull(ownerId);
		Objects.requireNonNull(sessionId);
		Objects.requireNonNull(viewport);
		new MapCell(dimension, 0, 0); // Reuse the canonical dimension validation.
		// A null or wrong-length image and a null or over-120-character notice key all fail with
		// the same message.
		if (pixels == null || pixels.length != 16_384 || noticeKey == null || noticeKey.length() > 120) {
			throw new IllegalArgumentException("Terrain page bounds");
		}
		// Reassigning the component parameter in a compact constructor stores the copy, so later
		// changes to the caller's array do not reach the record.
		pixels = pixels.clone();
	}

	/**
	 * Returns a fresh copy on each call, so changes a caller makes to the returned array never
	 * reach the record.
	 */
	public byte[] pixels() {
		return pixels.clone();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
