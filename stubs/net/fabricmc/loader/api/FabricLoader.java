// Stand-in for the host API (Fabric Loader): game/config directories and the mods found on the class path.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.ClassPathFabricLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return ClassPathFabricLoader.INSTANCE;
    }

    /** System property fabric.gameDir, else ./run (absolute). */
    Path getGameDir();

    /** gameDir/config, created when first asked for. */
    Path getConfigDir();

    /** True for mods whose fabric.mod.json is on the class path, and for minecraft, java, fabricloader and fabric(-api). */
    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();
}
