// Stand-in for the host API (Fabric Loader's implementation): reads every fabric.mod.json on the class path once.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassPathFabricLoader implements FabricLoader {
    public static final ClassPathFabricLoader INSTANCE = new ClassPathFabricLoader();
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassPathFabricLoader.class);
    private static final Set<String> BUILT_IN = Set.of("minecraft", "java", "fabricloader", "fabric", "fabric-api");

    private volatile Set<String> modIds;

    private ClassPathFabricLoader() {
    }

    @Override
    public Path getGameDir() {
        String property = System.getProperty("fabric.gameDir");
        // Without the property this stub falls back to ./run, while Fabric Loader uses the
        // directory the game was launched with.
        Path dir = property == null || property.isBlank() ? Path.of("run") : Path.of(property);
        return dir.toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config directory " + dir, e);
        }
        return dir;
    }

    @Override
    public boolean isModLoaded(String id) {
        return BUILT_IN.contains(id) || modIds().contains(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // This stub always returns true, unlike Fabric Loader, which returns true only when
        // launched as a development environment.
        return true;
    }

    /** Ids of the fabric.mod.json files on the class path (read once). */
    public Set<String> modIds() {
        Set<String> ids = modIds;
        if (ids == null) {
            ids = Set.copyOf(readModIds());
            modIds = ids;
        }
        return ids;
    }

    private static Set<String> readModIds() {
        Set<String> ids = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassPathFabricLoader.class.getClassLoader();
        }
        try {
            Enumeration<URL> files = loader.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement id = JsonParser.parseReader(reader).getAsJsonObject().get("id");
                    if (id != null && id.isJsonPrimitive()) {
                        ids.add(id.getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Cannot read {}: {}", url, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot list fabric.mod.json files: {}", e.toString());
        }
        return ids;
    }
}
