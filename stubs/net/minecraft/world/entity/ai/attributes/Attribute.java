// Stand-in for the host API (Minecraft's Attribute): a named number with a default, e.g. max health.
package net.minecraft.world.entity.ai.attributes;

/**
 * Values are never clamped here, unlike Minecraft's RangedAttribute.
 */
public class Attribute {
    private final String id;
    private final double defaultValue;

    public Attribute(String id, double defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() {
        return id;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
