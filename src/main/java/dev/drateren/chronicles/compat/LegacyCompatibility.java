/*
 * Migrates data and configuration stored under the old namespace into the current locations. It
 * also registers a second entity type under the old namespace that uses the same spirit entity
 * class. Each migration first checks for the legacy path, keeps existing current data and logs a
 * warning, and validates the legacy content before renaming it. A failed check therefore throws
 * and leaves the legacy source in place. The entity adapter is stored once in a static field,
 * which spiritTypes and legacySpiritType read afterwards.
 */
package dev.drateren.chronicles.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.entity.SpiritEntity;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import org.slf4j.LoggerFactory;

/**
 * Safe, idempotent adapters for data and entities under the legacy namespace.
 */
public final class LegacyCompatibility {

    /**
     * Serves as the registry namespace of the legacy entity and as the name of the legacy
     * directory and config file.
     */
    public static final String LEGACY_NAMESPACE = "redzspirit";

    /**
     * Stays null until registerLegacySpirit succeeds; spiritTypes and legacySpiritType both branch
     * on it.
     */
    private static EntityType<SpiritEntity> legacySpirit;

    private LegacyCompatibility() {
    }

    public static void registerLegacySpirit() {
        // A repeated call returns here, so this method registers the type and its attributes at
        // most once.
        if (legacySpirit != null) {
            return;
        }
        ResourceKey<EntityType<?>> key = ResourceKey.create(
                Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(LEGACY_NAMESPACE, "spirit")
        );
        legacySpirit = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                key,
                EntityType.Builder.of(SpiritEntity::new, MobCategory.MISC)
                        .sized(0.6F, 0.6F)
                        .clientTrackingRange(10)
                        .updateInterval(2)
                        .build(key)
        );
        // Default attributes are keyed by entity type, so the legacy type needs its own entry even
        // though it shares the entity class.
        FabricDefaultAttributeRegistry.register(legacySpirit, SpiritEntity.createAttributes());
    }

    public static List<EntityType<SpiritEntity>> spiritTypes() {
        // The current type comes first, followed by the legacy type once it is registered; the
        // list is immutable in both cases.
        return legacySpirit == null
                ? List.of(DraterenChronicles.SPIRIT)
                : List.of(DraterenChronicles.SPIRIT, legacySpirit);
    }

    public static EntityType<SpiritEntity> legacySpiritType() {
        if (legacySpirit == null) {
            throw new IllegalStateException("Legacy entity adapter is not registered");
        }
        return legacySpirit;
    }

    public static Path legacyGlobalDirectory(Path gameDirectory) {
        return gameDirectory.resolve(LEGACY_NAMESPACE);
    }

    /** Moves old per-world data exactly once. Existing current data wins with a warning. */
    public static Path worldDataDirectory(Path worldDirectory) throws IOException {
        Path root = worldDirectory.toAbsolutePath().normalize();
        Path current = root.resolve(DraterenChronicles.DATA_DIRECTORY);
        Path old = root.resolve(LEGACY_NAMESPACE);
        // With NOFOLLOW_LINKS, a symbolic link at the legacy path counts as present even if its
        // target is missing, so it is refused below instead of ignored.
        if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
            return current;
        }
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            warnConflict(old, current);
            return current;
        }
        // Files.isDirectory follows links, so the separate isSymbolicLink test is what rejects a
        // link that points at a directory.
        if (!Files.isDirectory(old) || Files.isSymbolicLink(old)) {
            throw new IOException("Invalid legacy data directory: " + old);
        }
        // Every entry is checked before anything moves, so a single linked entry or invalid JSON
        // file aborts the whole migration; files not named .json are moved unchecked.
        try (Stream<Path> files = Files.walk(old)) {
            for (Path file : files.toList()) {
                if (Files.isSymbolicLink(file)) {
                    throw new IOException("Refusing a linked legacy data entry: " + file);
                }
                if (Files.isRegularFile(file) && file.getFileName().toString().endsWith(".json")) {
                    // World data may have an array root as well as an object root.
                    validateJson(file, false);
                }
            }
        }
        // Renames the whole legacy directory; later calls find no legacy path and take the first
        // return.
        Files.move(old, current);
        return current;
    }

    public static Path configurationFile(Path configDirectory) throws IOException {
        Path current = configDirectory.resolve("drateren-chronicles.json");
        Path old = configDirectory.resolve(LEGACY_NAMESPACE + ".json");
        if (!Files.exists(old, LinkOption.NOFOLLOW_LINKS)) {
            return current;
        }
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            warnConflict(old, current);
            return current;
        }
        // Config mode requires an object root.
        validateJson(old, true);
        Files.move(old, current);
        return current;
    }

    /**
     * Every rejection surfaces as an IOException; Gson parse errors and other runtime errors are
     * wrapped, and the source file is left unmoved.
     */
    private static void validateJson(Path source, boolean config) throws IOException {
        try {
            if (Files.isSymbolicLink(source)) {
                throw new IOException("Refusing linked legacy configuration: " + source);
            }
            JsonElement json = JsonParser.parseString(Files.readString(source));
            if (json == null || json.isJsonNull() || (!json.isJsonObject() && (config || !json.isJsonArray()))) {
                throw new IOException("Invalid legacy JSON root: " + source);
            }
            if (!json.isJsonObject()) {
                return;
            }
            JsonObject object = json.getAsJsonObject();
            // schemaVersion must be a JSON number equal to 1 by value, so 1 and 1.0 pass, while 2
            // or the string "1" throw.
            if (object.has("schemaVersion")) {
                JsonElement version = object.get("schemaVersion");
                if (!version.isJsonPrimitive()
                        || !version.getAsJsonPrimitive().isNumber()
                        || version.getAsBigDecimal().compareTo(BigDecimal.ONE) != 0) {
                    throw new IOException("Unsupported legacy schema: " + source);
                }
                // World data files that carry a schemaVersion, other than the metadata file, also
                // need a non-null data member.
                if (!config && !source.getFileName().toString().equals("world-metadata.json")
                        && (!object.has("data") || object.get("data").isJsonNull())) {
                    throw new IOException("Missing legacy payload: " + source);
                }
            }
            if (source.getFileName().toString().equals("world-metadata.json")) {
                if (!object.has("schemaVersion")) {
                    throw new IOException("Missing world metadata schema: " + source);
                }
                // A missing worldId yields null here and then a NullPointerException, and a
                // malformed value makes UUID.fromString throw; the catch below turns both into an
                // IOException.
                UUID.fromString(object.get("worldId").getAsString());
            }
        } catch (RuntimeException error) {
            throw new IOException("Invalid legacy JSON; source preserved: " + source, error);
        }
    }

    private static void warnConflict(Path old, Path current) {
        LoggerFactory.getLogger("drateren_chronicles.compat").warn(
                "[Drateren: Chronicles] Both legacy {} and current {} exist; using current, leaving legacy untouched.",
                old,
                current
        );
    }
}
