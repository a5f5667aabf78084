// Stand-in for the host API (Fabric's AttachmentType): the key of a value attached to a chunk.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** Compared by identity; one instance per registered id. */
public interface AttachmentType<A> {
    Identifier identifier();

    /** The codec the value is saved with, or null when the attachment is not persistent. */
    Codec<A> persistenceCodec();

    default boolean isPersistent() {
        return persistenceCodec() != null;
    }
}
