/*
 * Defines the server-to-client first-light page and its wire format, with smaller limits than the
 * encounter page. Data checks ownership and sizes on construction. The codec writes a version tag,
 * the request id, Data as JSON or an empty string for none, the feedback key and the error flag,
 * and reads them back in that order.
 */
package dev.drateren.chronicles.net;

import com.google.gson.Gson;

import dev.drateren.chronicles.core.field.FirstLightState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FirstLightPagePayload(UUID requestId, Data data, String feedback, boolean error)
        implements CustomPacketPayload {
    public record Data(UUID ownerId, FirstLightState thread, int evidenceCount,
            String narrativeTitle, String narrativeMotive) {
        public Data {
            Objects.requireNonNull(ownerId); Objects.requireNonNull(narrativeTitle);
            Objects.requireNonNull(narrativeMotive);
            // A thread owned by another player is refused, as are evidence counts outside 0 to
            // 512, titles over 160 characters and motives over 900; thread itself may be null.
            if ((thread != null && !thread.ownerId().equals(ownerId)) || evidenceCount < 0
                    || evidenceCount > 512 || narrativeTitle.length() > 160
                    || narrativeMotive.length() > 900) throw new IllegalArgumentException(
                    "First-light projection bounds");
        }
    }
    private static final Gson JSON = new Gson();
    public static final CustomPacketPayload.Type<FirstLightPagePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "drateren_chronicles", "firstlight_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FirstLightPagePayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeVarInt(1); buffer.writeUUID(value.requestId());
                // The JSON limit of 16000 and the feedback limit of 160 must match the read side
                // below; the constructor already holds feedback to 160.
                buffer.writeUtf(value.data() == null ? "" : JSON.toJson(value.data()), 16000);
                buffer.writeUtf(value.feedback(), 160); buffer.writeBoolean(value.error());
            }, buffer -> {
                if (buffer.readVarInt() != 1) throw new IllegalArgumentException("First-light protocol");
                UUID id = buffer.readUUID();
                String json = buffer.readUtf(16000);
                // Empty JSON decodes to null data, as sent by the wait and unavailable replies.
                return new FirstLightPagePayload(id, json.isEmpty() ? null
                        : JSON.fromJson(json, Data.class), buffer.readUtf(160),
                        buffer.readBoolean());
            });

    public FirstLightPagePayload {
        Objects.requireNonNull(requestId); Objects.requireNonNull(feedback);
        if (feedback.length() > 160) throw new IllegalArgumentException("Feedback bounds");
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
