/*
 * Carries one journal page to the client. It holds the echoed request id and section, a page
 * index, an optional JournalView, a notice key, a free-text detail and an error flag. The view is
 * sent as a Gson JSON string capped at MAX_JSON characters, and an empty string encodes a missing
 * view. The constructor repeats the codec's string caps and also rejects views holding more than
 * JournalNetwork.PAGE_SIZE discoveries or history entries. Those checks run both when the server
 * builds a page and when the client decodes one.
 */
package dev.drateren.chronicles.net;

import com.google.gson.Gson;

import dev.drateren.chronicles.core.journal.JournalView;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record JournalPagePayload(
        UUID requestId,
        JournalRequestPayload.Section section,
        int page,
        JournalView view,
        String noticeKey,
        String detail,
        boolean error
) implements CustomPacketPayload {
    private static final Gson JSON = new Gson();
    public static final Type<JournalPagePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "journal_page"));
    /**
     * This caps the serialized view. JSON longer than 48000 characters makes writeUtf fail during
     * encoding.
     */
    private static final int MAX_JSON = 48_000;
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalPagePayload> CODEC = new StreamCodec<>() {
        @Override
        public JournalPagePayload decode(RegistryFriendlyByteBuf buffer) {
            if (buffer.readVarInt() != 1) throw new IllegalArgumentException("Unsupported journal protocol");
            UUID requestId = buffer.readUUID();
            JournalRequestPayload.Section section = buffer.readEnum(JournalRequestPayload.Section.class);
            int page = buffer.readVarInt();
            String data = buffer.readUtf(MAX_JSON);
            return new JournalPagePayload(requestId, section, page,
                    data.isEmpty() ? null : JSON.fromJson(data, JournalView.class),
                    buffer.readUtf(100), buffer.readUtf(500), buffer.readBoolean());
        }
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, JournalPagePayload value) {
            buffer.writeVarInt(1);
            buffer.writeUUID(value.requestId());
            buffer.writeEnum(value.section());
            buffer.writeVarInt(value.page());
            buffer.writeUtf(value.view() == null ? "" : JSON.toJson(value.view()), MAX_JSON);
            buffer.writeUtf(value.noticeKey(), 100);
            buffer.writeUtf(value.detail(), 500);
            buffer.writeBoolean(value.error());
        }
    };
    public JournalPagePayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(section);
        Objects.requireNonNull(noticeKey);
        Objects.requireNonNull(detail);
        // The page limit of 100000 matches the request payload's limit, and the string caps match
        // the codec.
        if (page < 0 || page > 100_000 || noticeKey.length() > 100 || detail.length() > 500) {
            throw new IllegalArgumentException("Journal response bounds");
        }
        // For example, a view with six history entries is rejected. On decode this makes a bad
        // packet fail before it reaches any handler.
        if (view != null && (view.discoveries().size() > JournalNetwork.PAGE_SIZE
                || view.history().size() > JournalNetwork.PAGE_SIZE)) {
            throw new IllegalArgumentException("Journal response page exceeds limit");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
