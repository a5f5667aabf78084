// Stand-in for the Gateway of Doom mod (de.mrstilu2k6.gateway_of_doom): difficulty profiles with their waves, kept in memory; profile snapshots as JSON.
package de.mrstilu2k6.gateway_of_doom.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayConfig {
    private static final Gson GSON = new Gson();
    private static final int SNAPSHOT_FORMAT = 1;
    private static final GatewayConfig INSTANCE = new GatewayConfig();

    private final Map<String, DifficultyConfig> profiles = new LinkedHashMap<>();

    public GatewayConfig() {
    }

    /** The global config: the profiles a gateway without a snapshot is opened with. */
    public static GatewayConfig getInstance() {
        return INSTANCE;
    }

    public boolean hasProfile(String id) {
        return profiles.containsKey(id);
    }

    /** The profile itself (changes to it change this config), or null. */
    public DifficultyConfig getProfile(String id) {
        return profiles.get(id);
    }

    /** Adds the profile, replacing one with the same id. */
    public void addProfile(DifficultyConfig profile) {
        profiles.put(profile.getId(), profile);
    }

    /** A new profile with default settings and one wave of zombies; it is not added to this config. */
    public DifficultyConfig newProfile(String id, String name, int color) {
        DifficultyConfig profile = new DifficultyConfig();
        profile.id = id;
        profile.name = name;
        profile.color = color;
        profile.waves.add(new WaveData(List.of(new WaveEntry("minecraft:zombie", 3)), 120));
        return profile;
    }

    /** The profile as {"format": 1, "profile": {...}}; an unknown id throws IllegalArgumentException. */
    public String exportProfileSnapshot(String id) {
        DifficultyConfig profile = profiles.get(id);
        if (profile == null) throw new IllegalArgumentException("Unknown gateway profile " + id);
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("format", SNAPSHOT_FORMAT);
        snapshot.add("profile", GSON.toJsonTree(profile));
        return snapshot.toString();
    }

    /** Reads a snapshot written by exportProfileSnapshot; bad JSON or values throw IllegalArgumentException. */
    public static DifficultyConfig importProfileSnapshot(String snapshot) {
        DifficultyConfig profile;
        try {
            JsonObject root = JsonParser.parseString(snapshot).getAsJsonObject();
            if (root.get("format").getAsInt() != SNAPSHOT_FORMAT) throw new IllegalArgumentException("Unknown snapshot format");
            profile = GSON.fromJson(root.getAsJsonObject("profile"), DifficultyConfig.class);
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Bad gateway profile snapshot: " + error.getMessage(), error);
        }
        if (profile == null || profile.id == null || profile.waves == null || profile.wavePauseTicks < 0) {
            throw new IllegalArgumentException("Bad gateway profile snapshot");
        }
        for (WaveData wave : profile.waves) {
            if (wave == null || wave.entries == null || wave.timeLimitSeconds <= 0) throw new IllegalArgumentException("Bad gateway wave");
            for (WaveEntry entry : wave.entries) {
                if (entry == null || entry.entityId == null || entry.count < 0) throw new IllegalArgumentException("Bad gateway wave entry");
            }
        }
        return profile;
    }

    /** FIXED: the counts as written; SCALED: counts times the players near the portal. */
    public enum WaveMode {
        FIXED, SCALED
    }

    /**
     * One difficulty profile. The boss, rewards, debuffs, completion XP and drop settings are kept and
     * exported, but this stand-in never grants or applies them; the boosts apply to wave mobs.
     */
    public static class DifficultyConfig {
        private String id;
        private String name;
        private int color;
        private WaveMode waveMode = WaveMode.SCALED;
        private int wavePauseTicks = 100;
        private double healthBoostPercent;
        private double damageBoostPercent;
        private double speedBoostPercent;
        private int completionXp = 50;
        private boolean waveMobVanillaLootEnabled = true;
        private boolean mobDropsEnabled = true;
        private boolean chestDropsEnabled = true;
        private boolean extraEquipmentEnabled = true;
        private BossConfig boss = new BossConfig();
        private List<String> rewards = new ArrayList<>(List.of("minecraft:emerald"));
        private List<String> debuffs = new ArrayList<>(List.of("minecraft:slowness"));
        private List<WaveData> waves = new ArrayList<>();

        private DifficultyConfig() {
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getColor() {
            return color;
        }

        public BossConfig getBoss() {
            return boss;
        }

        public void clearRewards() {
            rewards.clear();
        }

        public void clearDebuffs() {
            debuffs.clear();
        }

        public void setCompletionXp(int completionXp) {
            this.completionXp = completionXp;
        }

        public void setWaveMobVanillaLootEnabled(boolean enabled) {
            this.waveMobVanillaLootEnabled = enabled;
        }

        public void setMobDropsEnabled(boolean enabled) {
            this.mobDropsEnabled = enabled;
        }

        public void setChestDropsEnabled(boolean enabled) {
            this.chestDropsEnabled = enabled;
        }

        public void setExtraEquipmentEnabled(boolean enabled) {
            this.extraEquipmentEnabled = enabled;
        }

        public double getHealthBoostPercent() {
            return healthBoostPercent;
        }

        public void setHealthBoostPercent(double percent) {
            this.healthBoostPercent = percent;
        }

        public double getDamageBoostPercent() {
            return damageBoostPercent;
        }

        public void setDamageBoostPercent(double percent) {
            this.damageBoostPercent = percent;
        }

        public double getSpeedBoostPercent() {
            return speedBoostPercent;
        }

        public void setSpeedBoostPercent(double percent) {
            this.speedBoostPercent = percent;
        }

        public WaveMode getWaveMode() {
            return waveMode;
        }

        public void setWaveMode(WaveMode waveMode) {
            this.waveMode = waveMode;
        }

        /** Ticks between a cleared wave and the next one. */
        public int getWavePauseTicks() {
            return wavePauseTicks;
        }

        /** The waves in order (the live list). */
        public List<WaveData> getWaves() {
            return waves;
        }
    }

    public static class BossConfig {
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** count mobs of one entity type, e.g. ("minecraft:zombie", 2). */
    public static class WaveEntry {
        private String entityId;
        private int count;

        private WaveEntry() {
        }

        public WaveEntry(String entityId, int count) {
            this.entityId = entityId;
            this.count = count;
        }

        public String getEntityId() {
            return entityId;
        }

        public int getCount() {
            return count;
        }
    }

    /** The mobs of one wave and the seconds the party has to clear it. */
    public static class WaveData {
        private List<WaveEntry> entries = new ArrayList<>();
        private int timeLimitSeconds;

        private WaveData() {
        }

        public WaveData(List<WaveEntry> entries, int timeLimitSeconds) {
            this.entries = new ArrayList<>(entries);
            this.timeLimitSeconds = timeLimitSeconds;
        }

        public List<WaveEntry> getEntries() {
            return entries;
        }

        public int getTimeLimitSeconds() {
            return timeLimitSeconds;
        }
    }
}
