/*
 * Carries a client's story action: a request id, one of three actions, the plan id the client
 * expects and a choice id. The codec prefixes a version of 1 and writes the two strings with
 * limits of 36 and 64 characters. The compact constructor applies the same limits and requires
 * every component to be non-null, while empty strings pass validation.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Small, bounded story request. */
public record StoryRequestPayload(UUID requestId, Action action, String expectedPlanId, String choiceId)
		implements CustomPacketPayload {
	public enum Action {
		READ,
		REQUEST,
		CHOOSE
	}

	public static final Type<StoryRequestPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("drateren_chronicles", "story_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, StoryRequestPayload> CODEC = new StreamCodec<>() {
		@Override
		public StoryRequestPayload decode(RegistryFriendlyByteBuf buf) {
			if (buf.readVarInt() != 1) {
				throw new IllegalArgumentException("Unsupported story protocol");
			}
			// Fields are read in the order encode writes them; readEnum reads the constant's
			// ordinal, so reordering the Action constants changes what a given number means on the
			// wire.
			return new StoryRequestPayload(buf.readUUID(), buf.readEnum(Action.class), buf.readUtf(36),
					buf.readUtf(64));
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, StoryRequestPayload value) {
			buf.writeVarInt(1);
			buf.writeUUID(value.requestId());
			buf.writeEnum(value.action());
			buf.writeUtf(value.expectedPlanId(), 36);
			buf.writeUtf(value.choiceId(), 64);
		}
	};

	public StoryRequestPayload {
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(action);
		Objects.requireNonNull(expectedPlanId);
		Objects.requireNonNull(choiceId);
		// These lengths mirror the readUtf limits in decode, so an oversize value is rejected at
		// construction instead of during encoding.
		if (expectedPlanId.length() > 36 || choiceId.length() > 64) {
			throw new IllegalArgumentException("Story request bounds");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
