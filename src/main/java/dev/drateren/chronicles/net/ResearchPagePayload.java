/*
 * Server-to-client reply to a research request: it echoes the client's request id and carries an
 * optional read model, a notice translation key and an error flag. Data copies and bounds-checks
 * its lists on construction. The codec writes a version varint of 1, the id, the Data as Gson JSON
 * (an empty string when there is none), the notice and the flag. Decoding reads in the same order
 * and rejects any other version.
 */
package dev.drateren.chronicles.net;

import com.google.gson.Gson;

import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.research.ResearchProgress;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ResearchPagePayload(UUID requestId, Data data, String noticeKey, boolean error)
        implements CustomPacketPayload {
    /**
     * A single Gson instance is shared by encode and decode.
     */
    private static final Gson JSON = new Gson();

    public record Data(UUID worldId, UUID ownerId, List<ResearchProgress> series,
                       List<DiscoveryEntry> places, int totalKnownPlaces) {
        public static final int MAX_SERIES = 8;
        public static final int MAX_PLACES = 32;

        /**
         * List.copyOf stores unmodifiable copies and throws NullPointerException on a null list or
         * a null element. Example bounds: 32 places with a total of 40 pass, but 32 places with a
         * total of 31 fail.
         */
        public Data {
            Objects.requireNonNull(worldId);
            Objects.requireNonNull(ownerId);
            series = List.copyOf(series);
            places = List.copyOf(places);
            if (series.size() > MAX_SERIES || places.size() > MAX_PLACES
                    || totalKnownPlaces < places.size()) {
                throw new IllegalArgumentException("Research/map read model bounds");
            }
        }
    }

    public static final Type<ResearchPagePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("drateren_chronicles", "research_page"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchPagePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ResearchPagePayload decode(RegistryFriendlyByteBuf buffer) {
                    if (buffer.readVarInt() != 1) {
                        throw new IllegalArgumentException("Unsupported research protocol");
                    }
                    UUID requestId = buffer.readUUID();
                    // Reading stops with an error past 48_000 characters; an empty string decodes
                    // to null data.
                    String json = buffer.readUtf(48_000);
                    return new ResearchPagePayload(requestId,
                            json.isEmpty() ? null : JSON.fromJson(json, Data.class),
                            buffer.readUtf(100), buffer.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ResearchPagePayload value) {
                    buffer.writeVarInt(1);
                    buffer.writeUUID(value.requestId());
                    // writeUtf throws when the JSON exceeds 48_000 characters, so a page that
                    // large fails to encode.
                    buffer.writeUtf(value.data() == null ? "" : JSON.toJson(value.data()), 48_000);
                    buffer.writeUtf(value.noticeKey(), 100);
                    buffer.writeBoolean(value.error());
                }
            };

    /**
     * The 100-character cap matches the codec's notice limit, so any payload that can be built can
     * also encode its notice.
     */
    public ResearchPagePayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(noticeKey);
        if (noticeKey.length() > 100) {
            throw new IllegalArgumentException("Research notice bounds");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
