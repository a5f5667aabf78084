/*
 * Binds by reflection to an optional mod loaded under the id "fieldguide" and answers whether that
 * mod already confirms that a player knows a creature. The constructor looks up three classes and
 * six methods once. Any failure, whether during lookup or in a later call, switches the bridge off
 * and logs a warning. confirms first checks for a recent scan of the exact entity. Failing that,
 * it checks whether the player's progress has unlocked the canonical entry for the creature id.
 */
package dev.drateren.chronicles.exploration;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Optional Field Guide confirmation without making it a compile or runtime dependency. */
final class FieldGuideBridge
{
    /**
     * The handles are filled in by the constructor and are only used while available is true.
     */
    private Method progressManager;
    private Method progress;
    private Method recentlyScanned;
    private Method guideManager;
    private Method canonicalEntry;
    private Method unlocked;
    /**
     * Stays false until every lookup succeeds. Once disable clears it, nothing sets it back, so a
     * failed instance stays off.
     */
    private boolean available;

    FieldGuideBridge()
    {
        // Returning here leaves available false, so confirms answers false without ever touching
        // reflection.
        if (!FabricLoader.getInstance().isModLoaded("fieldguide")) return;
        try
        {
            ClassLoader loader = FieldGuideBridge.class.getClassLoader();
            // Classes are loaded with initialize set to false from this class's own loader, so no
            // static initializer of the other mod runs during lookup.
            Class<?> manager = Class.forName("com.evandev.fieldguide.server.progress.FieldGuideProgressManager", false, loader);
            Class<?> guide = Class.forName("com.evandev.fieldguide.server.ServerFieldGuideManager", false, loader);
            Class<?> playerProgress = Class.forName("com.evandev.fieldguide.server.progress.PlayerFieldGuideProgress", false, loader);
            progressManager = manager.getMethod("getInstance");
            progress = manager.getMethod("getProgress", ServerPlayer.class);
            recentlyScanned = manager.getMethod("wasRecentlyScanned", ServerPlayer.class, int.class);
            guideManager = guide.getMethod("getInstance");
            canonicalEntry = guide.getMethod("findCanonicalEntryId", Identifier.class);
            unlocked = playerProgress.getMethod("isUnlocked", Identifier.class);
            // Set only after the last lookup, so a partial lookup that throws never leaves the
            // bridge marked available.
            available = true;
        }
        catch (ReflectiveOperationException | LinkageError error) { disable(error); }
    }

    boolean confirms(ServerPlayer player, Identifier creature, int entityId)
    {
        if (!available) return false;
        try
        {
            Object manager = progressManager.invoke(null);
            Object guide = guideManager.invoke(null);
            // A missing singleton yields false rather than an exception.
            if (manager == null || guide == null) return false;
            // A recent scan of this exact entity id is enough on its own; the unlocked-entry check
            // below is then skipped.
            if (Boolean.TRUE.equals(recentlyScanned.invoke(manager, player, entityId))) return true;
            Object canonical = canonicalEntry.invoke(guide, creature);
            Object known = progress.invoke(manager, player);
            // A null canonical id means the creature has no entry, and a null progress object
            // means nothing is known, so both answer false.
            return canonical != null && known != null && Boolean.TRUE.equals(unlocked.invoke(known, canonical));
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError error) { disable(error); return false; }
    }

    boolean available() { return available; }

    /**
     * Called from both the constructor and confirms; after it runs, confirms returns false without
     * invoking anything.
     */
    private void disable(Throwable error)
    {
        available = false;
        LoggerFactory.getLogger("drateren_chronicles.exploration").warn(
                "Field Guide observation adapter unavailable; native spyglass observations remain enabled: {}", error.toString());
    }
}
