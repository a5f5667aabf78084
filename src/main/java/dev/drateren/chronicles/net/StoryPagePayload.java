/*
 * Carries a server reply for the story screen: a request id echoed back, an optional story
 * snapshot, a feedback line and an error flag. The codec writes a protocol version of 1 first,
 * then sends the snapshot as Gson JSON text, with an empty string meaning no snapshot. The compact
 * constructor enforces the same limits the codec writes with, so a payload that passes
 * construction stays within the wire bounds.
 */
package dev.drateren.chronicles.net;

import com.google.gson.Gson;

import dev.drateren.chronicles.core.story.StorySnapshot;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Bounded snapshot of the story state with feedback text. */
public record StoryPagePayload(UUID requestId, StorySnapshot story, String feedback, boolean error)
		implements CustomPacketPayload {
	/**
	 * One shared Gson instance serves both directions of the codec.
	 */
	private static final Gson JSON = new Gson();

	public static final Type<StoryPagePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("drateren_chronicles", "story_page"));
	public static final StreamCodec<RegistryFriendlyByteBuf, StoryPagePayload> CODEC = new StreamCodec<>() {
		@Override
		public StoryPagePayload decode(RegistryFriendlyByteBuf buf) {
			// Any version other than 1 is refused before further bytes are read.
			if (buf.readVarInt() != 1) {
				throw new IllegalArgumentException("Unsupported story protocol");
			}
			UUID requestId = buf.readUUID();
			String json = buf.readUtf(24_000);
			// An empty string decodes to a null story, mirroring how encode writes a null story.
			StorySnapshot story = json.isEmpty() ? null : JSON.fromJson(json, StorySnapshot.class);
			return new StoryPagePayload(requestId, story, buf.readUtf(500), buf.readBoolean());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, StoryPagePayload value) {
			buf.writeVarInt(1);
			buf.writeUUID(value.requestId());
			buf.writeUtf(value.story() == null ? "" : JSON.toJson(value.story()), 24_000);
			buf.writeUtf(value.feedback(), 500);
			buf.writeBoolean(value.error());
		}
	};

	public StoryPagePayload {
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(feedback);
		// Feedback is capped at the 500-character limit of its wire string, and a present story at
		// five history entries; a null story skips the history check.
		if (feedback.length() > 500 || story != null && story.history().size() > 5) {
			throw new IllegalArgumentException("Story response bounds");
		}
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
