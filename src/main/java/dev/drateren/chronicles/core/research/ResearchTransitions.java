/*
 * Computes research progress from a discovery snapshot and moves a research snapshot forward by
 * granting or claiming series rewards. Each call returns a Change holding the resulting snapshot
 * and an Outcome. Only GRANTED and CLAIMED build a new snapshot, with the revision one higher;
 * every other outcome returns the input snapshot unchanged. Grant ids come from rewardId, which
 * ResearchSnapshot also uses to check the grants it stores.
 */
package dev.drateren.chronicles.core.research;

import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Re-derives owner-scoped progress from discoveries and retains entitlements forever. */
public final class ResearchTransitions {
    private ResearchTransitions() { }
    public enum Outcome { GRANTED, NOT_READY, ALREADY_GRANTED, WRONG_OWNER, WRONG_WORLD, CLAIMED, ALREADY_CLAIMED, UNKNOWN_REWARD }
    /**
     * GRANTED, ALREADY_GRANTED, CLAIMED and ALREADY_CLAIMED must carry the grant involved.
     * changed() is true only for the two outcomes that replace the snapshot.
     */
    public record Change(ResearchSnapshot snapshot, Outcome outcome, ResearchGrant grant) { public Change { Objects.requireNonNull(snapshot,"snapshot"); Objects.requireNonNull(outcome,"outcome"); if((outcome==Outcome.GRANTED||outcome==Outcome.ALREADY_GRANTED||outcome==Outcome.CLAIMED||outcome==Outcome.ALREADY_CLAIMED)&&grant==null) throw new IllegalArgumentException("Missing research grant"); } public boolean changed() { return outcome==Outcome.GRANTED||outcome==Outcome.CLAIMED; } }
    public static ResearchSnapshot empty(UUID worldId, UUID ownerId) { return new ResearchSnapshot(worldId,ownerId,0,List.of()); }
    public static Change evaluate(ResearchSnapshot snapshot, UUID actor, DiscoverySnapshot discoveries, ResearchDefinition definition) {
        Objects.requireNonNull(snapshot,"snapshot"); Objects.requireNonNull(discoveries,"discoveries"); Objects.requireNonNull(definition,"definition");
        // These checks run before progress(), which throws on an owner or world mismatch, so such
        // calls end as outcomes instead of exceptions. A null actor also lands in WRONG_OWNER.
        if(!snapshot.ownerId().equals(actor)||!discoveries.ownerId().equals(actor)) return new Change(snapshot,Outcome.WRONG_OWNER,null);
        if(!snapshot.worldId().equals(discoveries.worldId())) return new Change(snapshot,Outcome.WRONG_WORLD,null);
        ResearchProgress progress = progress(snapshot,discoveries,definition);
        // An existing grant is looked at before readiness, so a series stays granted even if the
        // discovery count later falls.
        if(progress.grant()!=null) return new Change(snapshot,Outcome.ALREADY_GRANTED,progress.grant());
        if(!progress.ready()) return new Change(snapshot,Outcome.NOT_READY,null);
        ResearchGrant grant = new ResearchGrant(rewardId(snapshot.worldId(),snapshot.ownerId(),definition.id()),definition,false);
        ArrayList<ResearchGrant> grants=new ArrayList<>(snapshot.grants()); grants.add(grant);
        // incrementExact throws instead of wrapping around if the revision is already
        // Long.MAX_VALUE.
        return new Change(new ResearchSnapshot(snapshot.worldId(),snapshot.ownerId(),Math.incrementExact(snapshot.revision()),grants),Outcome.GRANTED,grant);
    }
    public static Change acknowledgeReward(ResearchSnapshot snapshot, UUID actor, UUID rewardId) {
        Objects.requireNonNull(snapshot,"snapshot"); if(!snapshot.ownerId().equals(actor)) return new Change(snapshot,Outcome.WRONG_OWNER,null);
        ArrayList<ResearchGrant> grants=new ArrayList<>(snapshot.grants());
        // Grants are matched by id and replaced in place, so list order is kept. A second claim
        // returns ALREADY_CLAIMED with the same snapshot.
        for(int i=0;i<grants.size();i++){ ResearchGrant grant=grants.get(i); if(!grant.id().equals(rewardId)) continue; if(grant.claimed()) return new Change(snapshot,Outcome.ALREADY_CLAIMED,grant); ResearchGrant claimed=new ResearchGrant(grant.id(),grant.definition(),true); grants.set(i,claimed); return new Change(new ResearchSnapshot(snapshot.worldId(),snapshot.ownerId(),Math.incrementExact(snapshot.revision()),grants),Outcome.CLAIMED,claimed);}
        return new Change(snapshot,Outcome.UNKNOWN_REWARD,null);
    }
    public static ResearchProgress progress(ResearchSnapshot snapshot, DiscoverySnapshot discoveries, ResearchDefinition definition) {
        Objects.requireNonNull(snapshot,"snapshot"); Objects.requireNonNull(discoveries,"discoveries"); Objects.requireNonNull(definition,"definition");
        if(!snapshot.ownerId().equals(discoveries.ownerId())||!snapshot.worldId().equals(discoveries.worldId())) throw new IllegalArgumentException("Research progress belongs to another player or world");
        ResearchGrant grant=snapshot.grants().stream().filter(value->value.definition().id().equals(definition.id())).findFirst().orElse(null);
        // Once a grant exists, progress is measured against the definition stored in it, not the
        // one passed in under the same id.
        ResearchDefinition accepted = grant==null?definition:grant.definition();
        // Counts distinct discovery keys of the series kind and caps the result at
        // requiredDistinct. With 5 required and 7 distinct creature keys, count is 5, which keeps
        // ResearchProgress's range check satisfied.
        int count=(int)Math.min(accepted.requiredDistinct(),discoveries.entries().stream().filter(entry->entry.key().kind()==accepted.kind()).map(entry->entry.key()).distinct().count());
        return new ResearchProgress(accepted,count,grant);
    }
    /**
     * Builds a name-based UUID from a fixed prefix plus the world, owner and series id, so the
     * same three inputs always give the same grant id.
     */
    public static UUID rewardId(UUID worldId, UUID ownerId, String seriesId) { Objects.requireNonNull(worldId,"worldId"); Objects.requireNonNull(ownerId,"ownerId"); Objects.requireNonNull(seriesId,"seriesId"); return UUID.nameUUIDFromBytes(("drateren:research:"+worldId+":"+ownerId+":"+seriesId).getBytes(StandardCharsets.UTF_8)); }
}
