// Stand-in for the host API (Minecraft's EntityDataAccessor): key of one synched entity field.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
