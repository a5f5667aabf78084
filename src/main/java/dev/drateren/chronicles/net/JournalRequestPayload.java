/*
 * Holds a journal request: a request id echoed in the page reply, a quest action, the section and
 * page to show, and an expected quest id as text. The codec writes PROTOCOL, the id and both enums
 * by ordinal. It then writes the page as a var-int and the id string capped at 36 characters.
 * Decoding reads the same order and rejects any other version. JournalNetwork parses expectedId as
 * a UUID only for turn-in and claim actions.
 */
package dev.drateren.chronicles.net;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record JournalRequestPayload(
        UUID requestId,
        Action action,
        Section section,
        int page,
        String expectedId
) implements CustomPacketPayload {
    /**
     * Protocol version the codec writes first and checks on decode.
     */
    public static final int PROTOCOL = 1;
    public enum Action { REFRESH, TAKE_QUEST, TURN_IN, CLAIM_REWARD }
    /**
     * JournalNetwork applies the page offset to ATLAS or HISTORY and always answers page 0 for
     * TASKS.
     */
    public enum Section { ATLAS, TASKS, HISTORY }
    public static final Type<JournalRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "journal_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, JournalRequestPayload> CODEC = new StreamCodec<>() {
        @Override
        public JournalRequestPayload decode(RegistryFriendlyByteBuf buffer) {
            if (buffer.readVarInt() != PROTOCOL) throw new IllegalArgumentException("Unsupported journal protocol");
            return new JournalRequestPayload(buffer.readUUID(), buffer.readEnum(Action.class),
                    buffer.readEnum(Section.class), buffer.readVarInt(), buffer.readUtf(36));
        }
        @Override
        public void encode(RegistryFriendlyByteBuf buffer, JournalRequestPayload value) {
            buffer.writeVarInt(PROTOCOL);
            buffer.writeUUID(value.requestId());
            buffer.writeEnum(value.action());
            buffer.writeEnum(value.section());
            buffer.writeVarInt(value.page());
            buffer.writeUtf(value.expectedId(), 36);
        }
    };
    public JournalRequestPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(action);
        Objects.requireNonNull(section);
        Objects.requireNonNull(expectedId);
        // Capping the page at 100000 keeps page * PAGE_SIZE at 500000, far below the int range. A
        // negative page is rejected before any offset is computed.
        if (page < 0 || page > 100_000 || expectedId.length() > 36) {
            throw new IllegalArgumentException("Journal request bounds");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
