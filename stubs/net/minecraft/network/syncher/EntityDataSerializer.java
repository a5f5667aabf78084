// Stand-in for the host API (Minecraft's EntityDataSerializer): the value type of a synched entity field.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** Copies a value when it is mirrored to another entity (immutable values return themselves). */
    default T copy(T value) {
        return value;
    }
}
