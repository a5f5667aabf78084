// Stand-in for the fieldguide mod (com.evandev.fieldguide): the guide's entries, one per registered entity type.
package com.evandev.fieldguide.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ServerFieldGuideManager {
    private static final ServerFieldGuideManager INSTANCE = new ServerFieldGuideManager();

    private ServerFieldGuideManager() {
    }

    public static ServerFieldGuideManager getInstance() {
        return INSTANCE;
    }

    /** The entry that describes this entity type (its own id here), or null when the guide has none. */
    public Identifier findCanonicalEntryId(Identifier entityTypeId) {
        return entityTypeId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entityTypeId) ? entityTypeId : null;
    }
}
