/*
 * Holds a request made of a request id, one of four actions, an expected thread id and a branch
 * string. The codec writes the version number 1 first and decode rejects any other value. The
 * fields then follow in declaration order, and both sides use the same 36 and 64 character caps.
 * The compact constructor checks those caps again, so an oversized value fails when the record is
 * built and never reaches the buffer.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FirstLightRequestPayload(
        UUID requestId,
        Action action,
        String expectedThreadId,
        String branch
) implements CustomPacketPayload {
    public enum Action { READ, CHOOSE, MARK, CLAIM }
    public static final Type<FirstLightRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "firstlight_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FirstLightRequestPayload> CODEC = new StreamCodec<>() {
        @Override public FirstLightRequestPayload decode(RegistryFriendlyByteBuf buffer) {
            if (buffer.readVarInt() != 1) throw new IllegalArgumentException("Unsupported first-light protocol");
            // The arguments are evaluated left to right, so the read order matches the writes in
            // encode. readEnum decodes the action by its ordinal, so reordering Action changes
            // what old messages mean.
            return new FirstLightRequestPayload(buffer.readUUID(), buffer.readEnum(Action.class), buffer.readUtf(36), buffer.readUtf(64));
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, FirstLightRequestPayload value) {
            buffer.writeVarInt(1);
            buffer.writeUUID(value.requestId());
            buffer.writeEnum(value.action());
            buffer.writeUtf(value.expectedThreadId(), 36);
            buffer.writeUtf(value.branch(), 64);
        }
    };
    public FirstLightRequestPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(action);
        Objects.requireNonNull(expectedThreadId);
        Objects.requireNonNull(branch);
        // The limits match the codec caps. A 37-character thread id fails here, and decode cannot
        // produce one because readUtf(36) stops it first.
        if (expectedThreadId.length() > 36 || branch.length() > 64) {
            throw new IllegalArgumentException("Story request bounds");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
