// Stand-in for the host API (Fabric's PayloadTypeRegistry): the payload types and stream codecs of each direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PayloadTypeRegistry<B> {
    /** Server-to-client play payloads. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PlayPayloadTypes.CLIENTBOUND;
    }

    /** Client-to-server play payloads. */
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PlayPayloadTypes.SERVERBOUND;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return clientboundPlay();
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return serverboundPlay();
    }

    /**
     * Registers the codec of a type. Registering the same type again with the same codec is a
     * no-op; with a different codec it throws IllegalArgumentException.
     */
    <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    // --- host side

    boolean isRegistered(CustomPacketPayload.Type<?> type);

    /** The registered codec, or null. */
    <T extends CustomPacketPayload> StreamCodec<? super B, T> codec(CustomPacketPayload.Type<T> type);

    /**
     * Encodes the payload with its registered codec into a fresh netty buffer and decodes it back,
     * as the wire would; returns the decoded copy. Throws IllegalArgumentException for an
     * unregistered type, and the buffer's exceptions for bad or leftover data.
     */
    @SuppressWarnings("unchecked")
    static CustomPacketPayload throughWire(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry,
            CustomPacketPayload payload) {
        CustomPacketPayload.Type<?> type = payload.type();
        var codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registry.codec(type);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered in " + registry);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        try {
            codec.encode(buffer, payload);
            CustomPacketPayload copy = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new RegistryFriendlyByteBuf.DecoderException("Payload " + type.id() + " was larger than expected, found "
                        + buffer.readableBytes() + " bytes extra");
            }
            return copy;
        } finally {
            buffer.release();
        }
    }
}

/** The two play registries. */
final class PlayPayloadTypes<B> implements PayloadTypeRegistry<B> {
    static final PlayPayloadTypes<RegistryFriendlyByteBuf> CLIENTBOUND = new PlayPayloadTypes<>("clientbound play");
    static final PlayPayloadTypes<RegistryFriendlyByteBuf> SERVERBOUND = new PlayPayloadTypes<>("serverbound play");

    private final String name;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PlayPayloadTypes(String name) {
        this.name = name;
    }

    @Override
    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        StreamCodec<? super B, ?> previous = codecs.putIfAbsent(type, codec);
        // Registering the same codec twice is accepted silently here, unlike Fabric, which throws
        // IllegalArgumentException on any second registration of a type.
        if (previous != null && previous != codec) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered in " + name);
        }
        return type;
    }

    @Override
    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super B, T> codec(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super B, T>) codecs.get(type);
    }

    @Override
    public String toString() {
        return name;
    }
}
