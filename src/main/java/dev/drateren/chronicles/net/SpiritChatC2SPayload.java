/*
 * Carries a single string from client to server with the composite STRING_UTF8 codec. There is no
 * version prefix and no length check beyond the codec's default cap, so an empty string is
 * accepted.
 */
package dev.drateren.chronicles.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server: a chat message addressed to a spirit.
 */
public record SpiritChatC2SPayload(String text) implements CustomPacketPayload {

    public static final Type<SpiritChatC2SPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "spirit_chat"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritChatC2SPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SpiritChatC2SPayload::text,
                    SpiritChatC2SPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
