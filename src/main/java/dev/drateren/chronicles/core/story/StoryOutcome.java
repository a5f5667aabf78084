/*
 * Records a chosen story branch together with its quest exactly as that quest was issued.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;

import java.util.Objects;
import java.util.UUID;

public record StoryOutcome(UUID planId, String choiceId, String consequence, QuestInstance quest, long selectedAt) {
    /**
     * The quest must be ACTIVE with zero progress, and its issuedAt must equal selectedAt. History
     * can therefore hold only the quest as it stood at selection, never a later state.
     */
    public StoryOutcome(UUID planId, String choiceId, String consequence, QuestInstance quest, long selectedAt) { Objects.requireNonNull(planId,"planId"); Objects.requireNonNull(quest,"quest"); StoryValues.choiceId(choiceId); StoryValues.text(consequence,"selected consequence",512,true); if(selectedAt<0||selectedAt!=quest.issuedAt()||quest.status()!=QuestStatus.ACTIVE||quest.progress()!=0) throw new IllegalArgumentException("Story history must retain the original issued quest snapshot"); this.planId=planId; this.choiceId=choiceId; this.consequence=consequence; this.quest=quest; this.selectedAt=selectedAt; }
}
