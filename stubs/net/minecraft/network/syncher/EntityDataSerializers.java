// Stand-in for the host API (Minecraft's EntityDataSerializers): serializer constants.
package net.minecraft.network.syncher;

/**
 * Empty bodies: unlike the game's serializers, none carries a network codec.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
}
