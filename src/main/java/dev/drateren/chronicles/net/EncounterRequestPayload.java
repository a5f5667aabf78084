/*
 * Defines the client-to-server journal request: a request id that the reply echoes, the action to
 * perform and the id of the place or encounter it targets. The codec writes a version tag, the id,
 * the action and the target text, and the constructor rejects nulls and targets over 256
 * characters.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EncounterRequestPayload(UUID requestId, Action action, String expectedId)
        implements CustomPacketPayload {
    /**
     * writeEnum sends the ordinal, so reordering these constants changes what a client's request
     * means on the server.
     */
    public enum Action { READ, PREPARE_NORMAL, PREPARE_EMPOWERED, START, LEAVE, CLAIM }

    public static final CustomPacketPayload.Type<EncounterRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "drateren_chronicles", "encounter_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EncounterRequestPayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeVarInt(1);
                buffer.writeUUID(value.requestId());
                buffer.writeEnum(value.action());
                // The handler ignores the target for READ, yet a non-null string is still required
                // here.
                buffer.writeUtf(value.expectedId(), 256);
            }, buffer -> {
                if (buffer.readVarInt() != 1) {
                    throw new IllegalArgumentException("Unsupported encounter protocol");
                }
                return new EncounterRequestPayload(buffer.readUUID(), buffer.readEnum(Action.class),
                        buffer.readUtf(256));
            });

    public EncounterRequestPayload {
        Objects.requireNonNull(requestId); Objects.requireNonNull(action); Objects.requireNonNull(expectedId);
        if (expectedId.length() > 256) {
            throw new IllegalArgumentException("Encounter request bounds");
        }
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
