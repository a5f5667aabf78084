/*
 * Carries a client's request for a terrain map page: a request id, an optional world id the client
 * expects, and the viewport to render. The codec writes PROTOCOL, then a presence boolean ahead of
 * the optional UUID, then the viewport as two ints and a varint span. Only the request id and the
 * viewport are required.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.core.map.MapViewport;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Small, strongly typed client request. The expected world id is optional.
 */
public record TerrainMapRequestPayload(
		UUID requestId, UUID expectedWorldId, MapViewport viewport) implements CustomPacketPayload {
	/**
	 * Written by encode and checked by decode; if the two sides disagree on this value, decoding
	 * throws.
	 */
	public static final int PROTOCOL = 1;
	public static final Type<TerrainMapRequestPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("drateren_chronicles", "terrain_map_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TerrainMapRequestPayload> CODEC = new StreamCodec<>() {
		@Override
		public TerrainMapRequestPayload decode(RegistryFriendlyByteBuf b) {
			if (b.readVarInt() != PROTOCOL) {
				throw new IllegalArgumentException("Unsupported terrain map protocol");
			}
			var id = b.readUUID();
			// The boolean says whether a UUID follows; false yields a null expected world id.
			var expected = b.readBoolean() ? b.readUUID() : null;
			return new TerrainMapRequestPayload(id, expected, new MapViewport(
					b.readInt(), b.readInt(), b.readVarInt()));
		}

		@Override
		public void encode(RegistryFriendlyByteBuf b, TerrainMapRequestPayload v) {
			b.writeVarInt(PROTOCOL);
			b.writeUUID(v.requestId);
			b.writeBoolean(v.expectedWorldId != null);
			if (v.expectedWorldId != null) {
				b.writeUUID(v.expectedWorldId);
			}
			// Viewport fields go out in the order the MapViewport constructor takes them in
			// decode.
			b.writeInt(v.viewport.centerX());
			b.writeInt(v.viewport.centerZ());
			b.writeVarInt(v.viewport.span());
		}
	};

	public TerrainMapRequestPayload {
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(viewport);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
