// Stand-in for the host API (Minecraft's tag loading): tag contents from built-in defaults plus
// every data/<ns>/tags/<registry>/<path>.json on the class path.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class TagLoader {
    private static final Map<TagKey<?>, List<String>> BUILT_IN = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<Identifier>> RESOLVED = new ConcurrentHashMap<>();
    private static volatile int version;

    private TagLoader() {
    }

    /** Declares the built-in entries of a vanilla tag ("ns:id" or "#ns:tag"). */
    public static <T> TagKey<T> builtIn(TagKey<T> tag, String... entries) {
        BUILT_IN.computeIfAbsent(tag, k -> Collections.synchronizedList(new ArrayList<>())).addAll(List.of(entries));
        reload();
        return tag;
    }

    /** Whether the registered value is in the tag. */
    public static <T> boolean contains(TagKey<T> tag, T value) {
        Registry<T> registry = RegistryAccess.builtIn().<T>lookup(tag.registry()).orElse(null);
        if (registry == null) return false;
        Identifier id = registry.getKey(value);
        return id != null && ids(tag).contains(id);
    }

    /** The ids of every entry of the tag (nested tags expanded; ids not registered are left out). */
    public static Set<Identifier> ids(TagKey<?> tag) {
        if (tag.location().getNamespace().equals("minecraft")) BlockTags.bootstrap();
        Set<Identifier> cached = RESOLVED.get(tag);
        if (cached != null) return cached;
        Set<Identifier> result = Collections.unmodifiableSet(resolve(tag, new HashSet<>()));
        RESOLVED.put(tag, result);
        return result;
    }

    /** Host side: forget cached contents (e.g. after the class path changed). */
    public static void reload() {
        RESOLVED.clear();
        version++;
    }

    /** Changes whenever tag contents may have changed (for caches of answers). */
    public static int version() {
        return version;
    }

    private static Set<Identifier> resolve(TagKey<?> tag, Set<TagKey<?>> visiting) {
        Set<Identifier> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) return out;
        Registry<?> registry = RegistryAccess.builtIn().lookup(tag.registry()).orElse(null);
        List<String> entries = new ArrayList<>(BUILT_IN.getOrDefault(tag, List.of()));
        boolean replaced = false;
        for (JsonObject json : read(tag)) {
            // Only the first file with replace set clears the list, so entries from files read
            // before a later replacing file stay; in Minecraft every replacing file drops all
            // entries read before it.
            if (json.has("replace") && json.get("replace").getAsBoolean() && !replaced) {
                entries.clear();
                replaced = true;
            }
            if (!json.has("values")) continue;
            for (JsonElement value : json.getAsJsonArray("values")) {
                if (value.isJsonObject()) entries.add(value.getAsJsonObject().get("id").getAsString());
                else entries.add(value.getAsString());
            }
        }
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                Identifier nested = Identifier.tryParse(entry.substring(1));
                if (nested != null) out.addAll(resolve(new TagKey<>(cast(tag.registry()), nested), visiting));
            } else {
                Identifier id = Identifier.tryParse(entry);
                // Unregistered ids are dropped silently here, where Minecraft fails to load the
                // whole tag unless the entry is an object with required set to false; that flag is
                // never read here.
                if (id != null && (registry == null || registry.containsKey(id))) out.add(id);
            }
        }
        visiting.remove(tag);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> net.minecraft.resources.ResourceKey<? extends Registry<T>> cast(net.minecraft.resources.ResourceKey<?> key) {
        return (net.minecraft.resources.ResourceKey<? extends Registry<T>>) key;
    }

    private static List<JsonObject> read(TagKey<?> tag) {
        String name = "data/" + tag.location().getNamespace() + "/tags/" + Registries.tagsDirPath(tag.registry())
                + "/" + tag.location().getPath() + ".json";
        List<JsonObject> files = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagLoader.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    if (json.isJsonObject()) files.add(json.getAsJsonObject());
                }
            }
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("host.tags").warn("Could not read tag file {}: {}", name, e.toString());
        }
        return files;
    }
}
