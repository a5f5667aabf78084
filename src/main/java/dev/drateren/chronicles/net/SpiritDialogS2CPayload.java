/*
 * Encodes a title, a 4-byte int color and a text in that order with a composite codec, and adds no
 * version prefix or validation. Both strings use STRING_UTF8's default length cap; empty or blank
 * values pass, and the color is sent as given.
 */
package dev.drateren.chronicles.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client: a titled, colored spirit dialog message.
 */
public record SpiritDialogS2CPayload(String title, int color, String text)
        implements CustomPacketPayload {

    public static final Type<SpiritDialogS2CPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "spirit_dialog"));

    /**
     * Reordering these pairs changes the wire layout and breaks clients built with the old order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiritDialogS2CPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SpiritDialogS2CPayload::title,
                    ByteBufCodecs.INT, SpiritDialogS2CPayload::color,
                    ByteBufCodecs.STRING_UTF8, SpiritDialogS2CPayload::text,
                    SpiritDialogS2CPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
