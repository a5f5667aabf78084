/*
 * Builds the display text the journal shows for quests, discovery entries and station titles.
 * Quest text runs through target, which names an item for COLLECT quests and an entity or biome
 * label for other types; the result goes into a "quest.<type>" translation along with the required
 * count. Discovery text prefers a non-blank label from AnnotationClientState and otherwise uses
 * the kind-specific canonical text. Ids that do not parse as an Identifier are shown literally.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.station.StationVariant;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class JournalTexts {
    /**
     * Every journal key shares one prefix, so tr("title") looks up
     * "journal.drateren_chronicles.title".
     */
    static Component tr(String suffix, Object... args) {
        return Component.translatable("journal.drateren_chronicles." + suffix, args);
    }

    static Component target(QuestInstance quest) {
        return target(quest.definition());
    }

    static Component target(QuestDefinition quest) {
        // Only COLLECT targets are item ids; SLAY targets are entity labels and every other type
        // is treated as a biome.
        return quest.type() == QuestType.COLLECT
                ? item(quest.target())
                : label(quest.type() == QuestType.SLAY ? "entity" : "biome", quest.target());
    }

    static Component item(String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            return Component.literal(id);
        }
        // A registered item shows its stack's hover name; an id that parses but is not in the item
        // registry falls back to an "item." key through label.
        return BuiltInRegistries.ITEM.get(identifier)
                .map(reference -> new ItemStack(reference.value()).getHoverName())
                .orElseGet(() -> label("item", id));
    }

    static Component label(String type, String id) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) {
            return Component.literal(id);
        }
        // For example label("biome", "minecraft:dark_forest") uses key
        // "biome.minecraft.dark_forest" with fallback "dark forest". Slashes in the path become
        // dots only in the key, and underscores become spaces only in the fallback.
        return Component.translatableWithFallback(type + "." + identifier.getNamespace() + "."
                + identifier.getPath().replace('/', '.'), identifier.getPath().replace('_', ' '));
    }

    static Component placeTitle(String title) {
        // The title must equal a variant's title exactly; the first match gives a key built from
        // the lowercased enum name, with the given title as the fallback.
        for (StationVariant variant : StationVariant.values()) {
            if (variant.title().equals(title)) {
                return Component.translatableWithFallback("station.drateren_chronicles." + variant.name()
                        .toLowerCase(Locale.ROOT) + ".title", title);
            }
        }
        return Component.literal(title);
    }

    static Component discovery(DiscoveryEntry entry) {
        DiscoveryAnnotation annotation = AnnotationClientState.lookup(entry.key());
        // A blank annotation label is ignored, so the canonical name shows instead of empty text.
        return annotation != null && !annotation.label().isBlank()
                ? Component.literal(annotation.label())
                : canonicalDiscovery(entry);
    }

    static Component canonicalDiscovery(DiscoveryEntry entry) {
        return switch (entry.key().kind()) {
            case CREATURE -> label("entity", entry.key().id());
            case BIOME -> label("biome", entry.key().id());
            // The key turns ':' and '/' into dots, so "drateren_chronicles:ruins/tower" becomes
            // "journal.drateren_chronicles.place.drateren_chronicles.ruins.tower". The fallback is
            // the placeTitle result resolved to a plain string when this runs.
            case PLACE -> Component.translatableWithFallback(
                    "journal.drateren_chronicles.place." + entry.key().id().replace(':', '.').replace('/', '.'),
                    placeTitle(entry.title()).getString());
        };
    }

    static Component quest(QuestInstance quest) {
        return quest(quest.definition());
    }

    static Component quest(QuestDefinition quest) {
        // A SLAY quest, for example, uses key "quest.slay" with the target text and the required
        // count as its arguments.
        return tr("quest." + quest.type().name().toLowerCase(Locale.ROOT),
                target(quest), quest.required());
    }

    private JournalTexts() {
    }
}
