// Stand-in for the host API (Minecraft's CustomPacketPayload): a mod packet and its type id.
package net.minecraft.network.protocol.common.custom;

import java.util.Objects;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    CustomPacketPayload.Type<? extends CustomPacketPayload> type();

    /** Payload type: equal when the ids are equal. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
        public Type {
            Objects.requireNonNull(id, "id");
        }
    }
}
