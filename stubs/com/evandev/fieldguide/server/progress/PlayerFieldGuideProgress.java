// Stand-in for the fieldguide mod (com.evandev.fieldguide): the entries one player has unlocked.
package com.evandev.fieldguide.server.progress;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.Identifier;

public final class PlayerFieldGuideProgress {
    private final Set<Identifier> unlocked = new LinkedHashSet<>();

    PlayerFieldGuideProgress() {
    }

    public boolean isUnlocked(Identifier entryId) {
        return unlocked.contains(entryId);
    }

    void unlock(Identifier entryId) {
        unlocked.add(entryId);
    }
}
