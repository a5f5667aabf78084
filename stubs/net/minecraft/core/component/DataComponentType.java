// Stand-in for the host API (Minecraft's DataComponentType): the key of one item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
    /** Host side: the component's id, e.g. "minecraft:enchantment_glint_override". */
    String name();

    static <T> DataComponentType<T> named(String name) {
        return new Named<>(name);
    }

    /** Compared by identity (one instance per component). */
    final class Named<T> implements DataComponentType<T> {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
