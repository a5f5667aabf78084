/*
 * Uses a composite codec: a varint entity id, a UTF-8 string under the default STRING_UTF8 length
 * cap, a fixed 4-byte color and a varlong lifetime. There is no version prefix and no field
 * validation, so any int color and any long ttl round-trip unchanged.
 */
package dev.drateren.chronicles.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A temporary text bubble for the entity with {@code entityId}, lasting {@code ttlMs} milliseconds. */
public record SpiritBubblePayload(int entityId, String text, int color, long ttlMs)
        implements CustomPacketPayload {

    public static final Type<SpiritBubblePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "spirit_bubble"));

    /**
     * The field order here is both the wire order and the constructor argument order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritBubblePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SpiritBubblePayload::entityId,
                    ByteBufCodecs.STRING_UTF8, SpiritBubblePayload::text,
                    ByteBufCodecs.INT, SpiritBubblePayload::color,
                    ByteBufCodecs.VAR_LONG, SpiritBubblePayload::ttlMs,
                    SpiritBubblePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
