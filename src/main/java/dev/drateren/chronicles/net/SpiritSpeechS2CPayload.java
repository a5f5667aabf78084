/*
 * Carries a speech line from server to client, with length and lifetime bounds enforced in the
 * constructor. The codec writes the title (up to 80 characters), a fixed 4-byte color, the text
 * (up to 2000 characters) and a varint lifetime, and adds no version prefix. Because decode goes
 * through the constructor, data that passes the codec limits can still fail the blank or ttl
 * checks.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A titled spirit speech shown for {@code ttlMs} milliseconds; the color keeps only its RGB bits. */
public record SpiritSpeechS2CPayload(String title, int color, String text, int ttlMs)
        implements CustomPacketPayload {
    public static final Type<SpiritSpeechS2CPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "spirit_speech"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritSpeechS2CPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SpiritSpeechS2CPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The readUtf limits match the constructor's length limits, so an over-long
                    // string fails in the codec before the constructor is reached.
                    return new SpiritSpeechS2CPayload(buffer.readUtf(80), buffer.readInt(),
                            buffer.readUtf(2000), buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, SpiritSpeechS2CPayload value) {
                    buffer.writeUtf(value.title(), 80);
                    buffer.writeInt(value.color());
                    buffer.writeUtf(value.text(), 2000);
                    buffer.writeVarInt(value.ttlMs());
                }
            };

    /**
     * The lifetime must be 2500 to 12000 ms inclusive, and both strings must contain a non-blank
     * character.
     */
    public SpiritSpeechS2CPayload {
        Objects.requireNonNull(title);
        Objects.requireNonNull(text);
        if (title.isBlank() || title.length() > 80 || text.isBlank() || text.length() > 2000
                || ttlMs < 2500 || ttlMs > 12000) {
            throw new IllegalArgumentException("Spirit speech bounds");
        }
        // Reassigning the compact-constructor parameter sets the stored field; for example
        // 0xFF336699 is kept as 0x336699.
        color &= 0xFFFFFF;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
