/*
 * Holds a proposed story for one owner and world, tied to the discovery it came from and to the
 * discovery revision it was written against.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A two-branch narrative bound to one exact discovery revision. */
public record StoryPlan(UUID id, UUID worldId, UUID ownerId, long expectedDiscoveryRevision, DiscoveryKey source, String title, String motive, List<StoryChoice> choices) {
    /**
     * The choices parameter is replaced by an immutable copy before the checks, and that copy is
     * what gets stored. Exactly two entries with different ids are required, so a single choice
     * fails, and so do two choices both named a.
     */
    public StoryPlan(UUID id, UUID worldId, UUID ownerId, long expectedDiscoveryRevision, DiscoveryKey source, String title, String motive, List<StoryChoice> choices) { Objects.requireNonNull(id,"id"); Objects.requireNonNull(worldId,"worldId"); Objects.requireNonNull(ownerId,"ownerId"); Objects.requireNonNull(source,"source"); if(expectedDiscoveryRevision<0) throw new IllegalArgumentException("Negative expected discovery revision"); StoryValues.text(title,"story title",160,false); StoryValues.text(motive,"story motive",2048,true); choices=List.copyOf(choices); if(choices.size()!=2||choices.get(0).id().equals(choices.get(1).id())) throw new IllegalArgumentException("A story needs exactly two distinct choices"); this.id=id; this.worldId=worldId; this.ownerId=ownerId; this.expectedDiscoveryRevision=expectedDiscoveryRevision; this.source=source; this.title=title; this.motive=motive; this.choices=choices; }
}
