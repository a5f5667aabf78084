// Stand-in for the host API (Minecraft's MapColor): a small map palette; packed id = id * 4 + brightness.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    /**
     * Only the colours below are defined in this stub, so any other id up to 63 gives NONE from
     * byId and 0 from getColorFromPackedId, while Minecraft defines a colour for every id from 0
     * to 61.
     */
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7EB040);
    public static final MapColor SAND = new MapColor(2, 0xF4E6A8);
    public static final MapColor WOOL = new MapColor(3, 0xC8C8C8);
    public static final MapColor FIRE = new MapColor(4, 0xF80000);
    public static final MapColor ICE = new MapColor(5, 0xA2A2FA);
    public static final MapColor METAL = new MapColor(6, 0xA8A8A8);
    public static final MapColor PLANT = new MapColor(7, 0x0A7A0A);
    public static final MapColor SNOW = new MapColor(8, 0xFCFCFC);
    public static final MapColor CLAY = new MapColor(9, 0xA6AAB6);
    public static final MapColor DIRT = new MapColor(10, 0x956C4E);
    public static final MapColor STONE = new MapColor(11, 0x717171);
    public static final MapColor WATER = new MapColor(12, 0x4444F8);
    public static final MapColor WOOD = new MapColor(13, 0x8D7649);
    public static final MapColor QUARTZ = new MapColor(14, 0xFBF8F2);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD67F35);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 0xE3E234);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F34);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor PODZOL = new MapColor(34, 0x80563A);
    public static final MapColor NETHER = new MapColor(35, 0x702020);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    public final int id;
    public final int col;

    private MapColor(int id, int rgb) {
        this.id = id;
        this.col = rgb;
        BY_ID[id] = this;
    }

    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? NONE : color;
    }

    public byte getPackedId(MapColor.Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    /** ARGB of the colour at that brightness; transparent (0) for NONE. */
    public int calculateARGBColor(MapColor.Brightness brightness) {
        if (this == NONE) return 0;
        int r = (col >> 16 & 255) * brightness.modifier / 255;
        int g = (col >> 8 & 255) * brightness.modifier / 255;
        int b = (col & 255) * brightness.modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** ARGB of a packed id (colour id * 4 + brightness id); 0 for unknown or NONE colours. */
    public static int getColorFromPackedId(int packed) {
        int id = (packed & 255) >> 2;
        MapColor color = id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? 0 : color.calculateARGBColor(Brightness.byId(packed & 3));
    }

    @Override
    public String toString() {
        return "MapColor{" + id + "}";
    }

    public enum Brightness {
        LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        public static Brightness byId(int id) {
            for (Brightness b : values()) if (b.id == id) return b;
            return NORMAL;
        }
    }
}
