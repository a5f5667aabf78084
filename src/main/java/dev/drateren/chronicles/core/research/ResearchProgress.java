package dev.drateren.chronicles.core.research;

import java.util.Objects;

/** Read model of a series' progress, capped at the required distinct count. */
public record ResearchProgress(ResearchDefinition definition, int count, ResearchGrant grant) {
    /**
     * Count may never exceed the threshold, so callers must cap it; a grant must belong to this
     * exact definition.
     */
    public ResearchProgress { Objects.requireNonNull(definition,"definition"); if (count<0||count>definition.requiredDistinct()||(grant!=null&&!grant.definition().equals(definition))) throw new IllegalArgumentException("Invalid research read model"); }
    /**
     * An existing grant counts as ready even if discoveries later drop below the threshold.
     */
    public boolean ready() { return grant != null || count >= definition.requiredDistinct(); }
}
