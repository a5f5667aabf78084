/*
 * Reacts to kills and deaths. A kill by a player is passed to SpiritQuests with the victim's
 * entity type id. A dead tamed pet whose owner resolves to a player in that level is added to the
 * owner's memorial and spread as a rumor. A player's death becomes a rumor and a request for a
 * consoling narration.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.SpiritAi;
import dev.drateren.chronicles.ai.SpiritMemorial;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.SpiritRumors;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public final class SpiritWorldEvents {
    private SpiritWorldEvents() {}

    public static void register() {
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, killer, killed, source) -> {
            // The id is the registry key as a string, e.g. "minecraft:zombie".
            if (killer instanceof ServerPlayer player) SpiritQuests.onKill(player, BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).toString());
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // A tamed pet's death is remembered for its owner and spread as a rumor.
            if (entity.level() instanceof ServerLevel level && entity instanceof TamableAnimal pet && pet.isTame()) {
                EntityReference<LivingEntity> reference = pet.getOwnerReference();
                // If the pet has no owner reference, or the reference does not resolve to a player
                // in this level, nothing is recorded.
                LivingEntity owner = reference == null ? null : reference.getEntity(level, LivingEntity.class);
                if (owner instanceof ServerPlayer player) {
                    String description = pet.getDisplayName().getString();
                    SpiritMemorial.add(player.getUUID(), description);
                    SpiritRumors.add("Слух: у " + player.getScoreboardName() + " погиб питомец (" + description + ").");
                }
            }
            // A pet is never a ServerPlayer, so an entity takes at most one of these two paths.
            if (!(entity instanceof ServerPlayer player)) return;
            String death = source.getLocalizedDeathMessage(player).getString();
            SpiritRumors.add("Слух: " + death + ".");
            // Narration only goes ahead while the player is still dead; if they respawn first, it
            // is skipped.
            SpiritAi.narrate(player.level().getServer(), player,
                    "Игрок только что погиб: " + death + ". Одна сдержанная поддерживающая фраза без статистики и поздравлений.",
                    () -> !player.isAlive());
        });
    }

    /** Holds no state; nothing to reset. */
    public static void reset() {}
}
