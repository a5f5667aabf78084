/*
 * Connects encounter instances to an optional portal mod using only reflection, so nothing breaks
 * at compile or load time when that mod is absent or its API changes. The constructor checks that
 * the mod is present and its API version, then adds one profile per encounter mode to the global
 * config and installs a single process-wide lifecycle listener. If any of that fails, the bridge
 * is unavailable and the other methods return empty, false or failure results. open builds a spawn
 * request from a profile snapshot, either authored or derived from an EncounterPlan, and checks
 * the portal it gets back. On a mismatch or error it closes portals by source id, and portal
 * completions reach the static listener as Completion records.
 */
package dev.drateren.chronicles.encounter;

import dev.drateren.chronicles.core.encounter.EncounterInstance;
import dev.drateren.chronicles.core.encounter.EncounterMode;
import dev.drateren.chronicles.core.encounter.EncounterPlan;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Version-locked reflection survives absence and API drift without a compile dependency. */
final class GatewayBridge {
    /**
     * Every reflected class name is this prefix plus a suffix passed to type, and portal entity
     * checks compare runtime class names against it.
     */
    private static final String PREFIX = "de.mrstilu2k6.gateway_of_doom.";
    /**
     * This is static and volatile because the lifecycle proxy is registered once per process while
     * each new bridge replaces the listener. The no-op default absorbs callbacks when no real
     * listener is installed.
     */
    private static volatile java.util.function.Consumer<Completion> completionListener = ignored -> {};
    /**
     * Read and written only inside the synchronized registerLifecycle, so the proxy is registered
     * at most once even when several bridges are constructed.
     */
    private static boolean lifecycleRegistered;

    /**
     * Set only after the mod is found and the API class resolves, and reset to null if any later
     * setup step throws.
     */
    private Class<?> api;
    /**
     * Holds the human-readable reason, and is non-null exactly when setup failed.
     */
    private String unavailable;

    /**
     * A null portalId means failure, and failure then carries the message for the caller.
     */
    record OpenResult(UUID portalId, String failure) {
        boolean success() { return portalId != null; }
    }

    /**
     * The listener is installed before the mod check, so even an unavailable bridge replaces
     * whatever listener was there before.
     */
    GatewayBridge(java.util.function.Consumer<Completion> listener) {
        completionListener = listener;
        if (!FabricLoader.getInstance().isModLoaded("gateway_of_doom")) {
            unavailable = "Gateway of Doom не установлен";
            return;
        }
        try {
            api = type("api.GatewayApi");
            // An API version below 1 is treated like a missing API and handled by the catch below.
            if (api.getField("API_VERSION").getInt(null) < 1) throw new ReflectiveOperationException("Unsupported Gateway API");
            // Profiles are registered before the lifecycle hook, so if profile registration
            // throws, the hook is never installed.
            registerProfiles();
            registerLifecycle();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // rootCause unwraps reflective wrapping so the reported class names the real error,
            // for example NoSuchMethodException rather than InvocationTargetException.
            unavailable = "Gateway API недоступен: " + rootCause(error).getClass().getSimpleName();
            // Clearing api keeps available() false even though the type lookup may already have
            // succeeded.
            api = null;
        }
    }

    boolean available() { return api != null && unavailable == null; }
    String unavailableReason() { return unavailable == null ? "Gateway недоступен" : unavailable; }
    static void clearListener() { completionListener = ignored -> {}; }
    /**
     * The lifecycle proxy and closeLoadedOwnedPortal match the constant prefix of this id, so
     * portals opened by other sources are ignored.
     */
    static String sourceId(UUID encounterId) { return "drateren_chronicles:encounter/" + encounterId; }

    /**
     * Passes a null plan, which selects the authored wave layout scaled by the participant count.
     */
    OpenResult open(EncounterInstance instance, UUID leader, ServerLevel level, net.minecraft.world.phys.Vec3 anchor) {
        return open(instance, leader, level, anchor, null);
    }

    OpenResult open(EncounterInstance instance, UUID leader, ServerLevel level, net.minecraft.world.phys.Vec3 anchor, EncounterPlan plan) {
        if (!available()) return new OpenResult(null, unavailableReason());
        try {
            String profileId = profileId(instance.mode());
            // When a plan is given, the participant count is not used; the plan's waves and
            // multipliers define the snapshot.
            String snapshot = plan == null ? authoredSnapshot(instance.mode(), instance.participants().size()) : plannedSnapshot(instance.mode(), plan);
            Class<?> requestClass = type("api.GatewaySpawnRequest");
            // Each setter below is looked up by exact parameter types. A changed signature
            // therefore throws NoSuchMethodException and ends in the catch, which closes portals
            // and reports failure.
            Object builder = requestClass.getMethod("builder", ServerLevel.class, net.minecraft.world.phys.Vec3.class, String.class)
                .invoke(null, level, anchor, profileId);
            invoke(builder, "owner", new Class<?>[] { UUID.class }, leader);
            Class<?> source = type("api.GatewaySpawnRequest$Source");
            invoke(builder, "source", new Class<?>[] { source }, enumValue(source, "API"));
            invoke(builder, "sourceId", new Class<?>[] { String.class }, sourceId(instance.id()));
            Class<?> placement = type("api.GatewaySpawnRequest$Placement");
            invoke(builder, "placement", new Class<?>[] { placement }, enumValue(placement, "EXACT"));
            invoke(builder, "profileSnapshot", new Class<?>[] { String.class }, snapshot);
            // The night and coordinate rules are switched off for this request, while portal
            // limits still apply.
            invoke(builder, "respectNightRule", new Class<?>[] { boolean.class }, false);
            invoke(builder, "respectCoordinateBounds", new Class<?>[] { boolean.class }, false);
            invoke(builder, "respectPortalLimits", new Class<?>[] { boolean.class }, true);
            Object request = invoke(builder, "build");
            Object result = api.getMethod("open", requestClass).invoke(null, request);
            // Comparing against Boolean.TRUE also treats a null result as a refusal.
            if (!Boolean.TRUE.equals(invoke(result, "succeeded"))) {
                return new OpenResult(null, "Gateway отказал в запуске: " + invoke(result, "failure"));
            }
            // The returned portal must be an entity in the same level and must report the
            // requested profile id, source id and owner. Any mismatch closes every portal carrying
            // this encounter's source id.
            if (!(invoke(result, "portal") instanceof Entity portal)
                || portal.level() != level
                || !profileId.equals(invoke(portal, "getProfileId"))
                || !sourceId(instance.id()).equals(invoke(portal, "getSpawnSourceId"))
                || !leader.equals(invoke(portal, "getOwnerId"))) {
                closeSource(instance.id());
                return new OpenResult(null, "Gateway вернул неподходящий портал");
            }
            return new OpenResult(portal.getUUID(), null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // A partly opened portal may exist after an exception, so cleanup by source id runs
            // here as well.
            closeSource(instance.id());
            return new OpenResult(null, "Gateway не запустился: " + rootCause(error).getClass().getSimpleName());
        }
    }

    /**
     * Unlike the other queries, this one rethrows reflective failures as IllegalStateException
     * instead of hiding them. An unknown portal gives an empty list, and each element is cast to
     * UUID.
     */
    List<UUID> trackedMobs(UUID portalId) {
        if (!available() || portalId == null) return List.of();
        try {
            Optional<?> found = (Optional<?>) api.getMethod("find", UUID.class).invoke(null, portalId);
            if (found.isEmpty()) return List.of();
            Object result = invoke(found.get(), "trackedMobIds");
            return ((List<?>) result).stream().map(UUID.class::cast).toList();
        } catch (ReflectiveOperationException | RuntimeException error) {
            throw new IllegalStateException("Cannot inspect Gateway wave", rootCause(error));
        }
    }

    /**
     * Any reflective failure is reported as the portal not existing.
     */
    boolean exists(UUID portalId) {
        if (!available() || portalId == null) return false;
        try {
            return ((Optional<?>) api.getMethod("find", UUID.class).invoke(null, portalId)).isPresent();
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    void closeSource(UUID encounterId) {
        if (!available()) return;
        try {
            Object active = api.getMethod("activeGatewaysBySourceId", String.class).invoke(null, sourceId(encounterId));
            // The list is copied before the loop, so closing portals cannot disturb iteration over
            // the list the API returned.
            for (Object portal : List.copyOf((List<?>) active)) closePortal(portal);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    void closeLoadedOwnedPortal(Entity entity) {
        // The check compares the exact runtime class name, so subclasses of the portal entity do
        // not match.
        if (!available() || !entity.getClass().getName().equals(PREFIX + "entity.GatewayPortalEntity")) return;
        try {
            String source = (String) invoke(entity, "getSpawnSourceId");
            // Closes any portal whose source id carries the encounter prefix, whichever encounter
            // it belongs to.
            if (source != null && source.startsWith("drateren_chronicles:encounter/")) closePortal(entity);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Returns null for non-portal entities, for an unavailable bridge, or when the call fails.
     */
    String sourceOf(Entity entity) {
        if (!available() || !entity.getClass().getName().equals(PREFIX + "entity.GatewayPortalEntity")) return null;
        try { return (String) invoke(entity, "getSpawnSourceId"); }
        catch (ReflectiveOperationException | RuntimeException ignored) { return null; }
    }

    private void closePortal(Object portal) throws ReflectiveOperationException {
        invoke(portal, "clearCurrentWaveMobs");
        invoke(portal, "forceClose");
    }

    private static synchronized void registerLifecycle() throws ReflectiveOperationException {
        if (lifecycleRegistered) return;
        Class<?> lifecycle = type("api.GatewayEvents$Lifecycle");
        // A dynamic proxy implements the lifecycle interface without compiling against it, and is
        // defined in that interface's own class loader.
        Object listener = Proxy.newProxyInstance(
            lifecycle.getClassLoader(),
            new Class<?>[] { lifecycle },
            (proxy, method, args) -> {
                // Object methods are answered locally with identity semantics, so the API can
                // store and compare the listener like an ordinary object.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> "Drateren Gateway lifecycle adapter";
                        default -> null;
                    };
                }
                try {
                    // Handles only calls with exactly two arguments, where the first is a portal
                    // entity in a server level; calls of any other shape are ignored.
                    if (args == null || args.length != 2 || !(args[0] instanceof Entity portal)
                        || !(portal.level() instanceof ServerLevel level)) return null;
                    String source = (String) invoke(portal, "getSpawnSourceId");
                    if (source != null && source.startsWith("drateren_chronicles:encounter/")) {
                        // The static listener is read at call time, so completions go to whichever
                        // bridge was constructed last. The outcome is passed as the enum
                        // constant's name and the dimension as the level key's string form.
                        completionListener.accept(new Completion(
                            level.getServer(),
                            level.dimension().identifier().toString(),
                            portal.getUUID(),
                            source,
                            ((Enum<?>) args[1]).name()
                        ));
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    // Errors are logged and swallowed, so a broken callback never propagates back
                    // into the portal mod's event dispatch.
                    org.slf4j.LoggerFactory.getLogger("drateren_chronicles.encounter")
                        .warn("Optional Gateway lifecycle callback ignored after API mismatch", error);
                }
                return null;
            }
        );
        // The flag is set only after registration succeeds, so after a failed attempt the next
        // bridge tries again.
        type("api.GatewayEvents").getMethod("registerLifecycle", lifecycle).invoke(null, listener);
        lifecycleRegistered = true;
    }

    /**
     * For each encounter mode, adds a profile to the global config only if that id is missing,
     * taking it from a throwaway config built for a party of one. Existing profiles are left
     * unchanged.
     */
    private static void registerProfiles() throws ReflectiveOperationException {
        Object global = type("config.GatewayConfig").getMethod("getInstance").invoke(null);
        for (EncounterMode mode : EncounterMode.values()) {
            if (!Boolean.TRUE.equals(invoke(global, "hasProfile", new Class<?>[] { String.class }, profileId(mode)))) {
                Object authored = authoredConfig(mode, 1);
                Object profile = invoke(authored, "getProfile", new Class<?>[] { String.class }, profileId(mode));
                invoke(global, "addProfile", new Class<?>[] { type("config.GatewayConfig$DifficultyConfig") }, profile);
            }
        }
    }

    /**
     * Exports the profile as a string snapshot; open sends this snapshot with the request instead
     * of relying on the global profile.
     */
    static String authoredSnapshot(EncounterMode mode, int participants) throws ReflectiveOperationException {
        Object config = authoredConfig(mode, participants);
        return (String) invoke(config, "exportProfileSnapshot", new Class<?>[] { String.class }, profileId(mode));
    }

    /**
     * Starts from the authored profile, then replaces its boosts and waves with the plan's values.
     * Multipliers become percentages: a health multiplier of 1.5 gives (1.5 - 1) * 100 = 50, and
     * 1.0 gives 0.
     */
    static String plannedSnapshot(EncounterMode mode, EncounterPlan plan) throws ReflectiveOperationException {
        Object config = authoredConfig(mode, 1);
        Object profile = invoke(config, "getProfile", new Class<?>[] { String.class }, profileId(mode));
        invoke(profile, "setHealthBoostPercent", new Class<?>[] { double.class }, (plan.healthMultiplier() - 1.0D) * 100.0D);
        invoke(profile, "setDamageBoostPercent", new Class<?>[] { double.class }, (plan.damageMultiplier() - 1.0D) * 100.0D);
        @SuppressWarnings("unchecked")
        List<Object> waves = (List<Object>) invoke(profile, "getWaves");
        // The authored waves are removed so only the plan's waves remain. This depends on getWaves
        // returning the profile's live list.
        waves.clear();
        Constructor<?> entry = type("config.GatewayConfig$WaveEntry").getConstructor(String.class, int.class);
        Constructor<?> wave = type("config.GatewayConfig$WaveData").getConstructor(List.class, int.class);
        for (EncounterPlan.WavePlan planned : plan.waves()) {
            ArrayList<Object> entries = new ArrayList<>();
            for (EncounterPlan.MobGroup mob : planned.mobs()) entries.add(entry.newInstance(mob.entityId(), mob.count()));
            waves.add(wave.newInstance(entries, planned.timeLimitSeconds()));
        }
        String exported = (String) invoke(config, "exportProfileSnapshot", new Class<?>[] { String.class }, profileId(mode));
        // wavePauseTicks is patched straight into the exported JSON under its profile object. If
        // that object is missing, getAsJsonObject yields null and addProperty throws.
        com.google.gson.JsonObject snapshot = com.google.gson.JsonParser.parseString(exported).getAsJsonObject();
        snapshot.getAsJsonObject("profile").addProperty("wavePauseTicks", plan.pauseTicks());
        return snapshot.toString();
    }

    /**
     * Builds a fresh config that contains only this mode's profile, with boss, rewards, debuffs,
     * completion XP, vanilla loot, mob and chest drops and extra equipment all turned off, and the
     * speed boost set to zero.
     */
    private static Object authoredConfig(EncounterMode mode, int participants) throws ReflectiveOperationException {
        Object config = type("config.GatewayConfig").getConstructor().newInstance();
        String id = profileId(mode);
        Object profile = invoke(config, "newProfile", new Class<?>[] { String.class, String.class, int.class },
            id, "Drateren — " + (mode == EncounterMode.NORMAL ? "Courtyard" : "Empowered courtyard"), 0xD8A85B);
        // The profile is added only when hasProfile reports it absent, so it is never registered
        // twice whether or not newProfile already registered it.
        if (!Boolean.TRUE.equals(invoke(config, "hasProfile", new Class<?>[] { String.class }, id))) {
            invoke(config, "addProfile", new Class<?>[] { type("config.GatewayConfig$DifficultyConfig") }, profile);
        }
        invoke(invoke(profile, "getBoss"), "setEnabled", new Class<?>[] { boolean.class }, false);
        invoke(profile, "clearRewards"); invoke(profile, "clearDebuffs");
        invoke(profile, "setCompletionXp", new Class<?>[] { int.class }, 0);
        invoke(profile, "setWaveMobVanillaLootEnabled", new Class<?>[] { boolean.class }, false);
        invoke(profile, "setMobDropsEnabled", new Class<?>[] { boolean.class }, false);
        invoke(profile, "setChestDropsEnabled", new Class<?>[] { boolean.class }, false);
        invoke(profile, "setExtraEquipmentEnabled", new Class<?>[] { boolean.class }, false);
        // The empowered mode gets +20% health and +10% damage, and the normal mode gets neither.
        invoke(profile, "setHealthBoostPercent", new Class<?>[] { double.class }, mode == EncounterMode.EMPOWERED ? 20.0D : 0.0D);
        invoke(profile, "setDamageBoostPercent", new Class<?>[] { double.class }, mode == EncounterMode.EMPOWERED ? 10.0D : 0.0D);
        invoke(profile, "setSpeedBoostPercent", new Class<?>[] { double.class }, 0.0D);
        Class<?> waveMode = type("config.GatewayConfig$WaveMode");
        invoke(profile, "setWaveMode", new Class<?>[] { waveMode }, enumValue(waveMode, "FIXED"));
        @SuppressWarnings("unchecked")
        List<Object> waves = (List<Object>) invoke(profile, "getWaves");
        waves.clear();
        // The party size is clamped to the range 1 to 4, so 0 participants scale as 1 and 6 scale
        // as 4.
        int party = Math.max(1, Math.min(4, participants));
        boolean empowered = mode == EncounterMode.EMPOWERED;
        Constructor<?> entry = type("config.GatewayConfig$WaveEntry").getConstructor(String.class, int.class);
        Constructor<?> wave = type("config.GatewayConfig$WaveData").getConstructor(List.class, int.class);
        // Two fixed waves, each with a limit of 180 in the same slot that plans fill from
        // timeLimitSeconds. A normal party of 3 faces 6 zombies and 3 skeletons in each wave. An
        // empowered party of 3 faces 9 zombies and 3 skeletons, then 9 zombies and 6 skeletons.
        waves.add(wave.newInstance(List.of(entry.newInstance("minecraft:zombie", (empowered ? 3 : 2) * party),
            entry.newInstance("minecraft:skeleton", party)), 180));
        waves.add(wave.newInstance(List.of(entry.newInstance("minecraft:zombie", (empowered ? 3 : 2) * party),
            entry.newInstance("minecraft:skeleton", (empowered ? 2 : 1) * party)), 180));
        return config;
    }

    static String profileId(EncounterMode mode) {
        // These ids must stay stable: open compares them with the portal's reported profile id,
        // and registerProfiles looks them up in the global config.
        return mode == EncounterMode.NORMAL ? "drateren_courtyard_v1" : "drateren_courtyard_empowered_v1";
    }

    /**
     * Any missing class surfaces as ClassNotFoundException, which every caller handles as a
     * ReflectiveOperationException.
     */
    private static Class<?> type(String suffix) throws ClassNotFoundException {
        return Class.forName(PREFIX + suffix);
    }

    private static Object invoke(Object target, String method) throws ReflectiveOperationException {
        return invoke(target, method, new Class<?>[0]);
    }

    private static Object invoke(Object target, String method, Class<?>[] signature, Object... args)
            throws ReflectiveOperationException {
        // Finds only public methods, inherited ones included, by exact parameter types, so
        // primitive parameters must be given as boolean.class, int.class or double.class.
        return target.getClass().getMethod(method, signature).invoke(target, args);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Object enumValue(Class<?> type, String name) {
        // Constants are matched by name, so a reordered enum still resolves. A missing name throws
        // IllegalArgumentException, which callers' RuntimeException handlers turn into a failure.
        for (Object value : type.getEnumConstants()) if (((Enum) value).name().equals(name)) return value;
        throw new IllegalArgumentException("Missing Gateway API enum " + name);
    }

    /**
     * Peels off nested InvocationTargetException layers and stops at the first one that has no
     * cause.
     */
    private static Throwable rootCause(Throwable error) {
        while (error instanceof InvocationTargetException && error.getCause() != null) error = error.getCause();
        return error;
    }

    /**
     * Built for each lifecycle event of a portal whose source id has the encounter prefix; the
     * portal id and source id let the receiver find the matching encounter.
     */
    record Completion(MinecraftServer server, String dimension, UUID portalId,
                      String sourceId, String outcome) {}
}
