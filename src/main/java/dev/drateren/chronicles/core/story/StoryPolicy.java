/*
 * Lists which quest targets each quest type may use and which reward items are allowed, with
 * ceilings on the required amount and the reward count. accepts tests one quest definition against
 * these rules.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Fixed allow-lists and reward ceilings that every story quest must satisfy. */
public record StoryPolicy(Map<QuestType, Set<String>> allowedTargets, Set<String> allowedRewards, int maxRequired, int maxRewardCount) {
    public StoryPolicy(Map<QuestType, Set<String>> allowedTargets, Set<String> allowedRewards, int maxRequired, int maxRewardCount) {
        Objects.requireNonNull(allowedTargets,"allowedTargets"); EnumMap<QuestType,Set<String>> targets=new EnumMap<>(QuestType.class);
        // Each target set is copied, and every entry must pass StoryValues.identifier. A null type
        // or a null set fails here.
        allowedTargets.forEach((type,values)->{Objects.requireNonNull(type,"quest type"); Set<String> copy=Set.copyOf(values); if(copy.stream().anyMatch(value->!StoryValues.identifier(value))) throw new IllegalArgumentException("Invalid allowed target ID"); targets.put(type,copy);});
        allowedTargets=Map.copyOf(targets); allowedRewards=Set.copyOf(allowedRewards); if(allowedRewards.stream().anyMatch(value->!StoryValues.identifier(value))) throw new IllegalArgumentException("Invalid allowed reward ID");
        // maxRewardCount must be between 1 and 64; maxRequired is bounded only from below.
        if(maxRequired<1||maxRewardCount<1||maxRewardCount>64) throw new IllegalArgumentException("Invalid story policy bounds");
        this.allowedTargets=allowedTargets; this.allowedRewards=allowedRewards; this.maxRequired=maxRequired; this.maxRewardCount=maxRewardCount;
    }
    /**
     * A quest type with no entry gets an empty set and is always refused. For example, with
     * maxRewardCount 16, a reward count of 20 returns false even if the item itself is allowed.
     */
    public boolean accepts(QuestDefinition definition) { Objects.requireNonNull(definition,"definition"); return StoryValues.identifier(definition.id()) && allowedTargets.getOrDefault(definition.type(),Set.of()).contains(definition.target()) && definition.required()<=maxRequired && allowedRewards.contains(definition.reward().itemId()) && definition.reward().count()<=maxRewardCount; }
}
