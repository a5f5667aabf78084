// Stand-in for the host API (Minecraft's language table): en_us.json files of every namespace on the class path.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Translations {
    private static final Logger LOGGER = LoggerFactory.getLogger(Translations.class);
    private static final String LANG_FILE = "lang/en_us.json";
    private static volatile Map<String, String> table;

    private Translations() {
    }

    /** The translation of the key, or null when no language file has it. */
    public static String get(String key) {
        return all().get(key);
    }

    public static boolean has(String key) {
        return all().containsKey(key);
    }

    /** Every loaded entry (loaded once from the class path, then cached). */
    public static Map<String, String> all() {
        Map<String, String> loaded = table;
        if (loaded == null) {
            synchronized (Translations.class) {
                loaded = table;
                if (loaded == null) {
                    loaded = Collections.unmodifiableMap(load());
                    table = loaded;
                }
            }
        }
        return loaded;
    }

    /** Drops the cache; the next lookup reads the language files again. */
    public static void reload() {
        table = null;
    }

    /** Fills %s, %d, %n$s, %n$d and %% from the args; Components give their plain string. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            int index;
            if (j > i + 1 && j < pattern.length() && pattern.charAt(j) == '$') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else if (j == i + 1) {
                index = next++;
            } else {
                out.append(c);
                i++;
                continue;
            }
            if (j >= pattern.length() || (pattern.charAt(j) != 's' && pattern.charAt(j) != 'd') || index < 0 || index >= args.length) {
                out.append(pattern, i, Math.min(j + 1, pattern.length()));
                i = j + 1;
                continue;
            }
            out.append(argText(args[index], pattern.charAt(j) == 'd'));
            i = j + 1;
        }
        return out.toString();
    }

    private static String argText(Object arg, boolean integer) {
        if (arg instanceof FormattedText text) {
            return text.getString();
        }
        if (integer && (arg instanceof Double || arg instanceof Float)) {
            return Long.toString(((Number) arg).longValue());
        }
        return String.valueOf(arg);
    }

    /**
     * Reads only en_us.json files from the class path, once, into a static table; the game loads
     * the selected language, with en_us beneath it, from its resource packs and refreshes it on
     * resource reload.
     */
    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Translations.class.getClassLoader();
        }
        for (String namespace : namespaces(loader)) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/" + LANG_FILE);
                while (files.hasMoreElements()) {
                    readInto(files.nextElement(), result);
                }
            } catch (IOException e) {
                LOGGER.warn("Cannot read language files of {}: {}", namespace, e.toString());
            }
        }
        return result;
    }

    private static void readInto(URL url, Map<String, String> result) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // putIfAbsent lets the first file read keep a duplicate key, and files are
                    // read in sorted namespace order; in the game a later, higher resource pack
                    // overrides an earlier one.
                    result.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot read language file {}: {}", url, e.toString());
        }
    }

    /** Namespaces with an assets/<ns>/lang/en_us.json in a class path directory or jar, plus "minecraft". */
    private static TreeSet<String> namespaces(ClassLoader loader) {
        TreeSet<String> names = new TreeSet<>();
        names.add("minecraft");
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.filter(Files::isDirectory).forEach(dir -> names.add(dir.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith("assets/") && name.endsWith("/" + LANG_FILE)) {
                                String ns = name.substring("assets/".length(), name.length() - LANG_FILE.length() - 1);
                                if (!ns.contains("/")) {
                                    names.add(ns);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot list language namespaces: {}", e.toString());
        }
        return names;
    }
}
