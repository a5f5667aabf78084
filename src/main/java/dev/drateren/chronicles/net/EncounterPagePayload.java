/*
 * Defines the server-to-client page for the encounter journal and its wire format. Each nested
 * record checks its own bounds on construction, so an oversized or foreign-owned page fails with
 * IllegalArgumentException before it is sent. The codec writes a version tag, the request id, the
 * page data as JSON text, the feedback and the error flag, and reading follows the same order.
 */
package dev.drateren.chronicles.net;

import com.google.gson.Gson;

import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.encounter.EncounterReward;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * data is null for throttled and failed replies.
 */
public record EncounterPagePayload(UUID requestId, Data data, String feedback, boolean error)
        implements CustomPacketPayload {
    public record Courtyard(String id, String title, DiscoveryPosition position) {
        public Courtyard {
            Objects.requireNonNull(id); Objects.requireNonNull(title); Objects.requireNonNull(position);
            // Ids longer than 256 characters or titles longer than 160 are refused.
            if (id.length() > 256 || title.length() > 160) {
                throw new IllegalArgumentException("Courtyard bounds");
            }
        }
    }

    public record Row(UUID id, String title, String mode, String status,
            boolean leader, int participants, List<EncounterReward> rewards) {
        public Row {
            Objects.requireNonNull(id); Objects.requireNonNull(title); Objects.requireNonNull(mode);
            // Rewards are copied into an unmodifiable list before the size check, so later changes
            // to the caller's list cannot alter the row.
            Objects.requireNonNull(status); rewards = List.copyOf(rewards);
            if (title.length() > 160 || mode.length() > 24 || status.length() > 24
                    || participants < 1 || participants > 4 || rewards.size() > 1) {
                throw new IllegalArgumentException("Encounter row bounds");
            }
        }
    }

    public record Data(UUID worldId, UUID ownerId, boolean gatewayAvailable,
            List<Courtyard> courtyards, List<Row> encounters) {
        public Data {
            Objects.requireNonNull(worldId); Objects.requireNonNull(ownerId);
            courtyards = List.copyOf(courtyards); encounters = List.copyOf(encounters);
            // Besides the 32-entry caps, every reward on every row must belong to ownerId, so a
            // page never carries another player's rewards; a single mismatch rejects the whole
            // page.
            if (courtyards.size() > 32 || encounters.size() > 32
                    || encounters.stream().flatMap(row -> row.rewards().stream())
                    .anyMatch(reward -> !reward.ownerId().equals(ownerId))) {
                throw new IllegalArgumentException("Encounter page bounds/owner");
            }
        }
    }

    public static final CustomPacketPayload.Type<EncounterPagePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "drateren_chronicles", "encounter_page"));
    private static final Gson JSON = new Gson();
    public static final StreamCodec<RegistryFriendlyByteBuf, EncounterPagePayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                // Version tag 1 is checked on read, and any other value fails to decode.
                buffer.writeVarInt(1);
                buffer.writeUUID(value.requestId());
                // Null data travels as an empty string, which the decoder turns back into null;
                // JSON for a Data object is never empty.
                buffer.writeUtf(value.data() == null ? "" : JSON.toJson(value.data()), 48000);
                buffer.writeUtf(value.feedback(), 500); buffer.writeBoolean(value.error());
            }, buffer -> {
                if (buffer.readVarInt() != 1) {
                    throw new IllegalArgumentException("Unsupported encounter protocol");
                }
                UUID id = buffer.readUUID();
                String json = buffer.readUtf(48000);
                // Arguments are evaluated left to right, so the feedback and flag are read after
                // the JSON, matching the write order.
                return new EncounterPagePayload(id, json.isEmpty() ? null : JSON.fromJson(json, Data.class),
                        buffer.readUtf(500), buffer.readBoolean());
            });

    public EncounterPagePayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(feedback);
        if (feedback.length() > 500) {
            throw new IllegalArgumentException("Encounter feedback bounds");
        }
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
