// Stand-in for the host API (Minecraft's GameType): the game modes.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() {
        return ordinal();
    }

    /** "survival", "creative", ... */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return getSerializedName();
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) if (type.getSerializedName().equals(name)) return type;
        return SURVIVAL;
    }
}
