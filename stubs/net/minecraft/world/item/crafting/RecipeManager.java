// Stand-in for the host API (Minecraft's RecipeManager): which recipe ids the server knows.
package net.minecraft.world.item.crafting;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, Object> recipes = new ConcurrentHashMap<>();

    /**
     * This gives the raw stored value. Vanilla wraps it in a RecipeHolder.
     */
    public Optional<Object> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    /** Host: makes a recipe id known (the value is opaque to the mod). */
    public void add(ResourceKey<Recipe<?>> key, Object recipe) {
        recipes.put(key, recipe);
    }
}
