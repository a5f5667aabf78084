/*
 * Holds a guidance page: the request, world, owner and session ids, a revision counter, enabled
 * and paused flags, an optional target, a notice key and an error flag. It uses
 * GuidanceC2SPayload.PROTOCOL as its version number. The target goes out behind a presence boolean
 * and is written field by field, with its kind as a range-checked ordinal. The constructor links
 * the flags together: a page that is not enabled may carry neither a target nor the paused flag.
 * Every field order in decode must mirror encode exactly, because nothing on the wire labels the
 * fields.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.core.guidance.GuidanceTarget;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record GuidanceS2CPayload(
        UUID requestId,
        UUID worldId,
        UUID ownerId,
        UUID sessionId,
        long revision,
        boolean enabled,
        boolean paused,
        GuidanceTarget target,
        String noticeKey,
        boolean error
) implements CustomPacketPayload {
    /**
     * This is the reserved request id. GuidanceC2SPayload refuses it as a request id, so a page
     * carrying it cannot match any request.
     */
    public static final UUID PUSH_ID = new UUID(0L, 0L);
    public static final Type<GuidanceS2CPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles", "guidance_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GuidanceS2CPayload> CODEC =
            new StreamCodec<>() {
                @Override public GuidanceS2CPayload decode(RegistryFriendlyByteBuf buffer) {
                    if (buffer.readVarInt() != GuidanceC2SPayload.PROTOCOL) throw new IllegalArgumentException("Guidance protocol");
                    UUID id = buffer.readUUID(); UUID world = buffer.readUUID(); UUID owner = buffer.readUUID(); UUID session = buffer.readUUID();
                    // The revision is read as a var-long, and the constructor rejects negative
                    // values after decoding.
                    long revision = buffer.readVarLong(); boolean enabled = buffer.readBoolean(); boolean paused = buffer.readBoolean();
                    GuidanceTarget target = null;
                    if (buffer.readBoolean()) {
                        // The target strings are read in the order encode writes them: id,
                        // dimension, coordinates, label and canonical label. The caps are 256, 128
                        // and 160 characters.
                        String key = buffer.readUtf(256), dimension = buffer.readUtf(128);
                        double x = buffer.readDouble(), y = buffer.readDouble(), z = buffer.readDouble();
                        String label = buffer.readUtf(160), canonical = buffer.readUtf(160);
                        int kind = buffer.readVarInt();
                        // The kind ordinal is bounded by GuidanceTarget.Kind's current size.
                        // Adding or reordering kinds changes which indexes are valid and what each
                        // one means.
                        if (kind < 0 || kind >= GuidanceTarget.Kind.values().length) throw new IllegalArgumentException("Guidance kind bounds");
                        // The two trailing booleans are evaluated left to right as otherDimension
                        // and then directionOnly, matching the write order in encode.
                        target = new GuidanceTarget(key, dimension, x, y, z, label, canonical, GuidanceTarget.Kind.values()[kind],
                                buffer.readBoolean(), buffer.readBoolean());
                    }
                    // The notice key and the error flag come after the optional target block, so
                    // they are read last.
                    return new GuidanceS2CPayload(id, world, owner, session, revision, enabled, paused, target, buffer.readUtf(120), buffer.readBoolean());
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, GuidanceS2CPayload value) {
                    buffer.writeVarInt(GuidanceC2SPayload.PROTOCOL);
                    buffer.writeUUID(value.requestId); buffer.writeUUID(value.worldId); buffer.writeUUID(value.ownerId); buffer.writeUUID(value.sessionId);
                    buffer.writeVarLong(value.revision); buffer.writeBoolean(value.enabled); buffer.writeBoolean(value.paused);
                    buffer.writeBoolean(value.target != null);
                    if (value.target != null) {
                        GuidanceTarget t = value.target;
                        // The constructor does not check target string lengths. A target label
                        // longer than 160 characters makes writeUtf fail during encoding.
                        buffer.writeUtf(t.id(), 256); buffer.writeUtf(t.dimension(), 128); buffer.writeDouble(t.x()); buffer.writeDouble(t.y()); buffer.writeDouble(t.z());
                        buffer.writeUtf(t.label(), 160); buffer.writeUtf(t.canonicalLabel(), 160); buffer.writeVarInt(t.kind().ordinal());
                        buffer.writeBoolean(t.otherDimension()); buffer.writeBoolean(t.directionOnly());
                    }
                    buffer.writeUtf(value.noticeKey, 120); buffer.writeBoolean(value.error);
                }
            };
    public GuidanceS2CPayload {
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(sessionId);
        // Here a null notice key is an IllegalArgumentException rather than the
        // NullPointerException the ids get. Example: enabled=false with paused=true is rejected,
        // while enabled=true with no target passes.
        if (revision < 0L || noticeKey == null || noticeKey.length() > 120 || (!enabled && (target != null || paused))) {
            throw new IllegalArgumentException("Guidance page bounds");
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
