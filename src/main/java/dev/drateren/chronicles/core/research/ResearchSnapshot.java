/*
 * Holds one owner's research grants for one world at a given revision, and refuses lists whose
 * grant identities disagree.
 */
package dev.drateren.chronicles.core.research;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record ResearchSnapshot(UUID worldId, UUID ownerId, long revision, List<ResearchGrant> grants) {
    public ResearchSnapshot { Objects.requireNonNull(worldId,"worldId"); Objects.requireNonNull(ownerId,"ownerId"); grants=List.copyOf(grants); if(revision<0) throw new IllegalArgumentException("Negative research revision");
        HashSet<String> series=new HashSet<>(); HashSet<UUID> ids=new HashSet<>();
        // Each series may appear only once, and each grant id only once. Every id must equal
        // rewardId for this world, owner and series, so a grant built for another player or world
        // fails.
        for(ResearchGrant grant:grants) if(!series.add(grant.definition().id())||!ids.add(grant.id())||!grant.id().equals(ResearchTransitions.rewardId(worldId,ownerId,grant.definition().id()))) throw new IllegalArgumentException("Invalid research entitlement identity");
    }
}
