/*
 * Defines the client-to-server request and its wire form. The codec writes a version varint of 1,
 * the request id, the action and the reward id capped at 36 characters, which is the length of a
 * canonical UUID string. The constructor runs on decode too, so a null or over-long field fails
 * either way. ResearchNetwork parses the reward id only for CLAIM.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One bounded request to read the research/map page or claim a research reward. */
public record ResearchRequestPayload(UUID requestId, Action action, String expectedRewardId)
        implements CustomPacketPayload {
    /**
     * writeEnum sends the constant's ordinal, so reordering these constants changes what existing
     * clients mean.
     */
    public enum Action { READ, CLAIM }

    public static final Type<ResearchRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("drateren_chronicles", "research_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchRequestPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ResearchRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Any version other than 1 fails decoding before the rest of the payload is
                    // read.
                    if (buffer.readVarInt() != 1) {
                        throw new IllegalArgumentException("Unsupported research protocol");
                    }
                    return new ResearchRequestPayload(buffer.readUUID(),
                            buffer.readEnum(Action.class), buffer.readUtf(36));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ResearchRequestPayload value) {
                    buffer.writeVarInt(1);
                    buffer.writeUUID(value.requestId());
                    buffer.writeEnum(value.action());
                    buffer.writeUtf(value.expectedRewardId(), 36);
                }
            };

    /**
     * expectedRewardId must be non-null even for READ; an empty string passes this check.
     */
    public ResearchRequestPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(action);
        Objects.requireNonNull(expectedRewardId);
        if (expectedRewardId.length() > 36) {
            throw new IllegalArgumentException("Research request bounds");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
