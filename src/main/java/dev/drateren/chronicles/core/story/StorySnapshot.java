/*
 * Holds one owner's story state in one world at a given revision: at most one pending plan, plus
 * the past selections. Their identities are checked again whenever the snapshot is built.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestTransitions;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** One pending plan plus immutable selection history holding each originally issued quest. */
public record StorySnapshot(UUID worldId, UUID ownerId, long revision, StoryPlan pending, List<StoryOutcome> history) {
    /**
     * The pending plan's id is put into the plan set first, so history cannot hold an outcome for
     * the plan that is still pending.
     */
    public StorySnapshot { Objects.requireNonNull(worldId,"worldId"); Objects.requireNonNull(ownerId,"ownerId"); if(revision<0) throw new IllegalArgumentException("Negative story revision"); history=List.copyOf(history); HashSet<UUID> plans=new HashSet<>(); HashSet<UUID> quests=new HashSet<>(); HashSet<UUID> rewards=new HashSet<>(); if(pending!=null){ if(!pending.worldId().equals(worldId)||!pending.ownerId().equals(ownerId)) throw new IllegalArgumentException("Pending plan context does not match story owner/world"); plans.add(pending.id()); }
        // Each outcome needs a plan, quest and reward id that no other outcome uses, and a quest
        // owned by this owner. Its quest id must equal questId for its plan and choice. Its reward
        // id must equal the one QuestTransitions.issue gives for the stored id, owner, definition
        // and issue time.
        for(StoryOutcome o:history){ QuestInstance quest=o.quest(); UUID expectedReward=QuestTransitions.issue(quest.id(),ownerId,quest.definition(),quest.issuedAt()).rewardId(); if(!plans.add(o.planId())||!o.quest().ownerId().equals(ownerId)||!quests.add(o.quest().id())||!rewards.add(o.quest().rewardId())||!quest.rewardId().equals(expectedReward)||!o.quest().id().equals(StoryTransitions.questId(worldId,ownerId,o.planId(),o.choiceId()))) throw new IllegalArgumentException("Invalid story history identity"); }
    }
}
