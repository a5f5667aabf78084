// Stand-in for the host API (Minecraft's ClientInformation): the client settings a player sent (language).
package net.minecraft.server.level;

/**
 * The game's record has more fields.
 */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 8);
    }

    /** Host: default settings with another language, e.g. "ru_ru". */
    public static ClientInformation withLanguage(String language) {
        return new ClientInformation(language, 8);
    }
}
