/*
 * One branch of a story plan: a labelled option, a preview of its consequence, and the quest
 * definition it would issue.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.quest.QuestDefinition;

import java.util.Objects;

public record StoryChoice(String id, String label, String consequencePreview, QuestDefinition quest) {
    public StoryChoice { StoryValues.choiceId(id); StoryValues.text(label,"choice label",120,false); StoryValues.text(consequencePreview,"consequence preview",512,true); Objects.requireNonNull(quest,"quest"); }
}
