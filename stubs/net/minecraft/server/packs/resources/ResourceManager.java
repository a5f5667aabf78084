// Stand-in for the host API (Minecraft's ResourceManager): data files by id; the host one reads
// data/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** Host side: the server data of everything on the class path (mod jars, test resources). */
    ResourceManager CLASS_PATH = id -> {
        String name = "data/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ResourceManager.class.getClassLoader();
        URL url = loader.getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url.toString(), url::openStream));
    };

    /** The file with that id ("ns:recipe/bread.json" is data/ns/recipe/bread.json), if present. */
    Optional<Resource> getResource(Identifier id);
}
