/*
 * Sends the client's automatic speech settings to the server behind a version varint of 1. The
 * constructor's 2 to 30 minute check runs on both sides: encoding a value outside that range
 * cannot happen, and decoding one throws.
 */
package dev.drateren.chronicles.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SpiritSpeechPreferencesC2SPayload(boolean automaticEnabled, int minIntervalMinutes)
        implements CustomPacketPayload {
    public static final Type<SpiritSpeechPreferencesC2SPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles",
                    "speech_preferences"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritSpeechPreferencesC2SPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SpiritSpeechPreferencesC2SPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Any version other than 1 fails decoding before the fields are read.
                    if (buffer.readVarInt() != 1) {
                        throw new IllegalArgumentException("Unsupported speech preferences protocol");
                    }
                    return new SpiritSpeechPreferencesC2SPayload(
                            buffer.readBoolean(), buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, SpiritSpeechPreferencesC2SPayload value) {
                    buffer.writeVarInt(1);
                    buffer.writeBoolean(value.automaticEnabled());
                    buffer.writeVarInt(value.minIntervalMinutes());
                }
            };

    /**
     * Both ends are inclusive: 2 and 30 pass, while 1 or 31 throw IllegalArgumentException,
     * including when they arrive from a client during decode.
     */
    public SpiritSpeechPreferencesC2SPayload {
        if (minIntervalMinutes < 2 || minIntervalMinutes > 30) {
            throw new IllegalArgumentException("Automatic speech interval must be 2..30 minutes");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
