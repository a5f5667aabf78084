// Stand-in for the host API (Fabric's AttachmentRegistry): registers chunk attachment types by id.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {
    }

    /** A persistent attachment saved with {@code codec}; an id can be registered once. */
    public static <A> AttachmentType<A> createPersistent(Identifier id, Codec<A> codec) {
        Objects.requireNonNull(codec, "codec");
        AttachmentType<A> type = new Type<>(Objects.requireNonNull(id, "id"), codec);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        }
        return type;
    }

    // --- host side

    /** The type registered under {@code id}, or null. */
    public static AttachmentType<?> get(Identifier id) {
        return TYPES.get(id);
    }

    private static final class Type<A> implements AttachmentType<A> {
        private final Identifier id;
        private final Codec<A> codec;

        private Type(Identifier id, Codec<A> codec) {
            this.id = id;
            this.codec = codec;
        }

        @Override
        public Identifier identifier() {
            return id;
        }

        @Override
        public Codec<A> persistenceCodec() {
            return codec;
        }

        @Override
        public String toString() {
            return "AttachmentType[" + id + "]";
        }
    }
}
