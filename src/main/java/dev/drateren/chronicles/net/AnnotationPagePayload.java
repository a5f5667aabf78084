/*
 * Carries a page of up to 64 annotations from server to client, all for one world and one owner.
 * The compact constructor enforces that shape, and the codec relies on it. World and owner are
 * written once per page and copied into every annotation on decode. Decoding goes back through the
 * constructor, so received pages are checked the same way as built ones.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AnnotationPagePayload(UUID requestId,UUID worldId,UUID ownerId,List<DiscoveryAnnotation> annotations,AnnotationService.Status status) implements CustomPacketPayload {
    /**
     * The list is copied and must then hold at most 64 annotations, each matching the page's world
     * and owner, with no key appearing twice.
     */
    public AnnotationPagePayload{Objects.requireNonNull(requestId);Objects.requireNonNull(worldId);Objects.requireNonNull(ownerId);Objects.requireNonNull(status);annotations=List.copyOf(annotations);if(annotations.size()>64||annotations.stream().anyMatch(a->!a.worldId().equals(worldId)||!a.ownerId().equals(ownerId))||annotations.stream().map(DiscoveryAnnotation::key).distinct().count()!=annotations.size())throw new IllegalArgumentException("Annotation page identity");}
    public static final Type<AnnotationPagePayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles","annotation_page"));
    /**
     * Wire order is the request, world and owner UUIDs, then the status and the count. Each
     * annotation follows with its kind, an id of up to 256 characters, a label of up to 48, a note
     * of up to 280 and its revision. The count must be 0 to 64 before any annotation is read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,AnnotationPagePayload> CODEC=new StreamCodec<>(){public AnnotationPagePayload decode(RegistryFriendlyByteBuf buf){UUID request=buf.readUUID(),world=buf.readUUID(),owner=buf.readUUID();var status=buf.readEnum(AnnotationService.Status.class);int count=buf.readVarInt();if(count<0||count>64)throw new IllegalArgumentException("Annotation page count");ArrayList<DiscoveryAnnotation> values=new ArrayList<>();for(int i=0;i<count;i++)values.add(new DiscoveryAnnotation(world,owner,new DiscoveryKey(buf.readEnum(DiscoveryKind.class),buf.readUtf(256)),buf.readUtf(48),buf.readUtf(280),buf.readVarLong()));return new AnnotationPagePayload(request,world,owner,values,status);}public void encode(RegistryFriendlyByteBuf buf,AnnotationPagePayload payload){buf.writeUUID(payload.requestId);buf.writeUUID(payload.worldId);buf.writeUUID(payload.ownerId);buf.writeEnum(payload.status);buf.writeVarInt(payload.annotations.size());for(DiscoveryAnnotation value:payload.annotations){buf.writeEnum(value.key().kind());buf.writeUtf(value.key().id(),256);buf.writeUtf(value.label(),48);buf.writeUtf(value.note(),280);buf.writeVarLong(value.revision());}}};
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
