/*
 * Moves a story snapshot through two steps. accept stores a checked plan as pending; choose then
 * turns one of its branches into an issued quest and moves the plan into history. Both steps use
 * context() for the owner and world checks and return a Change. Rejections return the input
 * snapshot unchanged, while ACCEPTED and CHOSEN raise the revision by one.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestTransitions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Accepts a plan against the current discovery revision, validates all branches, and issues only the chosen owned quest. */
public final class StoryTransitions {
    private StoryTransitions() { }
    public enum Outcome { ACCEPTED, CHOSEN, WRONG_OWNER, WRONG_WORLD, STALE_DISCOVERY_REVISION, UNKNOWN_DISCOVERY, POLICY_REJECTED, PLAN_PENDING, STALE_PLAN, UNKNOWN_CHOICE, QUEST_SLOT_OCCUPIED, ALREADY_CHOSEN }
    /**
     * A quest is present exactly when the outcome is CHOSEN; ACCEPTED changes the snapshot without
     * issuing anything.
     */
    public record Change(StorySnapshot snapshot, Outcome outcome, QuestInstance quest) { public Change { Objects.requireNonNull(snapshot,"snapshot"); Objects.requireNonNull(outcome,"outcome"); if((outcome==Outcome.CHOSEN)!=(quest!=null)) throw new IllegalArgumentException("Only an accepted choice issues a quest"); } public boolean changed() { return outcome==Outcome.ACCEPTED||outcome==Outcome.CHOSEN; } }
    public static StorySnapshot empty(UUID worldId, UUID ownerId) { return new StorySnapshot(worldId,ownerId,0,null,List.of()); }
    public static Change accept(StorySnapshot stories, DiscoverySnapshot discoveries, UUID actor, StoryPlan plan, StoryPolicy policy) {
        Objects.requireNonNull(plan,"plan"); Objects.requireNonNull(policy,"policy"); Outcome context=context(stories,discoveries,actor); if(context!=null) return rejected(stories,context);
        // The order is fixed, so a plan already in history reports ALREADY_CHOSEN even while
        // another plan is pending. The plan must match the current discovery revision exactly, and
        // its source key must be known. Both branches must pass the policy before either one can
        // be picked.
        if(!plan.ownerId().equals(actor)) return rejected(stories,Outcome.WRONG_OWNER); if(!plan.worldId().equals(stories.worldId())) return rejected(stories,Outcome.WRONG_WORLD); if(alreadyChosen(stories,plan.id())) return rejected(stories,Outcome.ALREADY_CHOSEN); if(stories.pending()!=null) return rejected(stories,Outcome.PLAN_PENDING); if(plan.expectedDiscoveryRevision()!=discoveries.revision()) return rejected(stories,Outcome.STALE_DISCOVERY_REVISION); if(!known(discoveries,plan.source())) return rejected(stories,Outcome.UNKNOWN_DISCOVERY); if(plan.choices().stream().anyMatch(choice->!policy.accepts(choice.quest()))) return rejected(stories,Outcome.POLICY_REJECTED);
        return new Change(new StorySnapshot(stories.worldId(),stories.ownerId(),Math.incrementExact(stories.revision()),plan,stories.history()),Outcome.ACCEPTED,null);
    }
    public static Change choose(StorySnapshot stories, DiscoverySnapshot discoveries, UUID actor, UUID expectedPlanId, String choiceId, StoryPolicy policy, boolean hasActiveQuest, long now) {
        // ALREADY_CHOSEN is checked before the pending plan, so replaying a finished selection is
        // not reported as STALE_PLAN. A null plan id gives STALE_PLAN and a null choice id gives
        // UNKNOWN_CHOICE. The source and the policy are checked again, since either may have
        // changed since acceptance.
        Objects.requireNonNull(policy,"policy"); if(now<0) throw new IllegalArgumentException("Negative selection time"); Outcome context=context(stories,discoveries,actor); if(context!=null) return rejected(stories,context); if(alreadyChosen(stories,expectedPlanId)) return rejected(stories,Outcome.ALREADY_CHOSEN); StoryPlan pending=stories.pending(); if(pending==null||!pending.id().equals(expectedPlanId)) return rejected(stories,Outcome.STALE_PLAN); StoryChoice choice=pending.choices().stream().filter(option->option.id().equals(choiceId)).findFirst().orElse(null); if(choice==null) return rejected(stories,Outcome.UNKNOWN_CHOICE); if(hasActiveQuest) return rejected(stories,Outcome.QUEST_SLOT_OCCUPIED); if(!known(discoveries,pending.source())) return rejected(stories,Outcome.UNKNOWN_DISCOVERY); if(!policy.accepts(choice.quest())) return rejected(stories,Outcome.POLICY_REJECTED);
        // The same now goes to issue and to StoryOutcome, which requires selectedAt to equal the
        // quest's issuedAt.
        QuestInstance quest=QuestTransitions.issue(questId(stories.worldId(),stories.ownerId(),pending.id(),choice.id()),actor,choice.quest(),now); ArrayList<StoryOutcome> history=new ArrayList<>(stories.history()); history.add(new StoryOutcome(pending.id(),choice.id(),choice.consequencePreview(),quest,now));
        // Setting pending to null frees the slot for the next accept.
        return new Change(new StorySnapshot(stories.worldId(),stories.ownerId(),Math.incrementExact(stories.revision()),null,history),Outcome.CHOSEN,quest);
    }
    /**
     * Builds a name-based UUID from a fixed prefix and the world, owner, plan and choice id, so
     * each branch of a plan maps to one fixed quest id.
     */
    public static UUID questId(UUID worldId, UUID ownerId, UUID planId, String choiceId) { Objects.requireNonNull(worldId,"worldId"); Objects.requireNonNull(ownerId,"ownerId"); Objects.requireNonNull(planId,"planId"); StoryValues.choiceId(choiceId); return UUID.nameUUIDFromBytes(("drateren:story-quest:"+worldId+":"+ownerId+":"+planId+":"+choiceId).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Returns null only when both snapshots belong to the actor and share a world. The owner is
     * checked before the world.
     */
    private static Outcome context(StorySnapshot stories, DiscoverySnapshot discoveries, UUID actor) { Objects.requireNonNull(stories,"stories"); Objects.requireNonNull(discoveries,"discoveries"); if(!stories.ownerId().equals(actor)||!discoveries.ownerId().equals(actor)) return Outcome.WRONG_OWNER; if(!stories.worldId().equals(discoveries.worldId())) return Outcome.WRONG_WORLD; return null; }
    /**
     * Compares whole keys, not just their kind.
     */
    private static boolean known(DiscoverySnapshot discoveries, DiscoveryKey key) { return discoveries.entries().stream().anyMatch(entry->entry.key().equals(key)); }
    private static boolean alreadyChosen(StorySnapshot snapshot, UUID planId) { return snapshot.history().stream().anyMatch(outcome->outcome.planId().equals(planId)); }
    private static Change rejected(StorySnapshot snapshot, Outcome outcome) { return new Change(snapshot,outcome,null); }
}
