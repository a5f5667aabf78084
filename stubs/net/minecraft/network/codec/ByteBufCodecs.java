// Stand-in for the host API (Minecraft's ByteBufCodecs): the basic stream codecs the mod composes.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Typed on RegistryFriendlyByteBuf here; Minecraft types these codecs on ByteBuf.
 */
public final class ByteBufCodecs {
    /** UTF-8 string of at most 32767 characters. */
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 =
            StreamCodec.of(RegistryFriendlyByteBuf::writeUtf, RegistryFriendlyByteBuf::readUtf);
    /** Fixed 4-byte int. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT =
            StreamCodec.of(RegistryFriendlyByteBuf::writeInt, RegistryFriendlyByteBuf::readInt);
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(RegistryFriendlyByteBuf::writeVarInt, RegistryFriendlyByteBuf::readVarInt);
    public static final StreamCodec<RegistryFriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(RegistryFriendlyByteBuf::writeVarLong, RegistryFriendlyByteBuf::readVarLong);

    private ByteBufCodecs() {
    }
}
