/*
 * Holds a guidance request: a request id, an optional expected world id, one of four actions and a
 * place id. Encoding writes PROTOCOL and then the request id. Next comes a presence flag, followed
 * by the world id only when it is non-null. The action goes out as a var-int ordinal and the place
 * id is capped at 256 characters. Decoding reads the same fields in the same order.
 * GuidanceS2CPayload writes and checks this same PROTOCOL, so both guidance directions share one
 * version number.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record GuidanceC2SPayload(
        UUID requestId,
        UUID expectedWorldId,
        Action action,
        String placeId
) implements CustomPacketPayload {
    public enum Action { READ, PIN_PLACE, FOLLOW_EXPEDITION, CLEAR }
    public static final Type<GuidanceC2SPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "guidance_request"));
    /**
     * This is the version that both guidance payloads write first and refuse to decode on
     * mismatch.
     */
    public static final int PROTOCOL = 1;
    public static final StreamCodec<RegistryFriendlyByteBuf, GuidanceC2SPayload> CODEC =
            new StreamCodec<>() {
                @Override public GuidanceC2SPayload decode(RegistryFriendlyByteBuf buffer) {
                    if (buffer.readVarInt() != PROTOCOL) throw new IllegalArgumentException("Guidance protocol");
                    UUID id = buffer.readUUID();
                    // A false presence flag gives a null world id, and the constructor accepts
                    // that because it never checks expectedWorldId.
                    UUID world = buffer.readBoolean() ? buffer.readUUID() : null;
                    int action = buffer.readVarInt();
                    // The ordinal is checked here rather than through readEnum, so a bad index
                    // gets the codec's own message. With four actions, -1 and 4 are both rejected.
                    if (action < 0 || action >= Action.values().length) throw new IllegalArgumentException("Guidance action bounds");
                    return new GuidanceC2SPayload(id, world, Action.values()[action], buffer.readUtf(256));
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, GuidanceC2SPayload value) {
                    buffer.writeVarInt(PROTOCOL);
                    buffer.writeUUID(value.requestId);
                    buffer.writeBoolean(value.expectedWorldId != null);
                    if (value.expectedWorldId != null) buffer.writeUUID(value.expectedWorldId);
                    buffer.writeVarInt(value.action.ordinal());
                    buffer.writeUtf(value.placeId, 256);
                }
            };
    public GuidanceC2SPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(action);
        Objects.requireNonNull(placeId);
        // A request may not use the page payload's reserved PUSH_ID. Only PIN_PLACE may carry a
        // non-empty place id: READ with place id "x" throws, while CLEAR with no place id passes.
        if (requestId.equals(GuidanceS2CPayload.PUSH_ID) || placeId.length() > 256
                || (action != Action.PIN_PLACE && !placeId.isEmpty())) {
            throw new IllegalArgumentException("Guidance request bounds");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
