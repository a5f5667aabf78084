/*
 * Turns a player's state and surroundings into short text for an AI prompt. describe builds one
 * comma-separated line from health, hunger, biome and dimension, depth, overworld time, weather
 * and moon, visible monsters from countHostiles and the held item. context wraps that line with
 * recent dead pets, the active quest, rumors and journey context gathered from other classes.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.Gson;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Сборка "чувств" игрока — текущего состояния мира вокруг него, из которого ИИ
 * собирает контекст.
 */
public final class SpiritSenses {
    private SpiritSenses() {
    }

    /** Короткая сводка состояния игрока и окружения. */
    public static String describe(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("здоровье %.0f/%.0f", player.getHealth(), player.getMaxHealth()));

        int food = player.getFoodData().getFoodLevel();
        // Food 0 to 6 gets the strong hunger note, 7 to 12 the mild one, and 13 or more adds
        // nothing.
        if (food <= 6) {
            sb.append(", очень голоден");
        } else if (food <= 12) {
            sb.append(", проголодался");
        }

        // Only the path of the biome key is used, with underscores turned into spaces, e.g.
        // dark_forest reads dark forest.
        String biome = level.getBiome(pos).unwrapKey()
                .map(k -> k.identifier().getPath().replace('_', ' '))
                .orElse("неизвестно");
        String dim = level.dimension().identifier().getPath();
        sb.append(", биом ").append(biome);
        if (!dim.equals("overworld")) {
            sb.append(" (").append(dim).append(")");
        }

        // Y below 0 counts as deep underground, Y 0 to 39 as a cave, and 40 or higher adds
        // nothing.
        if (pos.getY() < 0) {
            sb.append(", глубоко под землёй");
        } else if (pos.getY() < 40) {
            sb.append(", в пещере");
        }

        if (dim.equals("overworld")) {
            // Time of day inside a 24000-tick day; e.g. 12500 lands in the 12000 to 12999 sunset
            // band, and 23500 in the pre-dawn band.
            long t = level.getOverworldClockTime() % 24000;
            String phase = t < 1000 ? "утро"
                    : t < 6000 ? "день"
                    : t < 12000 ? "вечер"
                    : t < 13000 ? "закат"
                    : t < 23000 ? "ночь" : "предрассветье";
            sb.append(", ").append(phase);
            if (level.isThundering()) {
                sb.append(", гроза");
            } else if (level.isRaining()) {
                sb.append(", дождь");
            }
            // полнолуние — каждый 8-й игровой день, и только ночью.
            int moon = (int) ((level.getOverworldClockTime() / 24000) % 8);
            if (moon == 0 && t >= 13000 && t < 23000) {
                sb.append(", полнолуние");
            }
        }

        int hostiles = countHostiles(player);
        // Five or more switches to the many-enemies wording; the count is shown either way.
        if (hostiles >= 5) {
            sb.append(", вокруг много врагов (").append(hostiles).append(")");
        } else if (hostiles > 0) {
            sb.append(", рядом враги (").append(hostiles).append(")");
        }

        ItemStack held = player.getMainHandItem();
        if (!held.isEmpty()) {
            sb.append(", в руке ").append(held.getHoverName().getString());
        }
        return sb.toString();
    }

    /** Описание контекста для подмешивания в промпт ИИ. */
    public static String context(ServerPlayer player) {
        return context(player, "");
    }

    /** То же, с запросом, передаваемым в контекст путешествия. */
    public static String context(ServerPlayer player, String query) {
        StringBuilder sb = new StringBuilder("Сейчас с игроком: ")
                .append(describe(player))
                .append('.');
        try {
            // At most two recent pets are serialized as a JSON array via Gson, which quotes and
            // escapes each name.
            List<String> pets = SpiritMemorial.recent(player.getUUID(), 2);
            if (!pets.isEmpty()) {
                sb.append(" Погибшие питомцы игрока (личные имена в кавычках, можно иногда тепло вспоминать): ")
                        .append(new Gson().toJson(pets)).append('.');
            }
        } catch (RuntimeException ignored) {
            // контекст важен, но не критичен
        }
        // Активное задание — чтобы дух помнил, что просил, и упомянул, если уместно.
        try {
            SpiritQuests.Quest quest = SpiritQuests.active(player.getUUID());
            if (quest != null) {
                sb.append(" Активное задание, выданное тобой: ").append(quest.describe()).append('.');
            }
        } catch (RuntimeException ignored) {
        }
        // Слухи — до трёх последних.
        List<String> rumors = SpiritRumors.recent(3);
        if (!rumors.isEmpty()) {
            sb.append(" Слухи на сервере: ").append(String.join(" ", rumors));
        }
        sb.append('\n').append(SpiritJourneyContext.describe(player, query));
        return sb.toString();
    }

    public static int countHostiles(ServerPlayer player) {
        // Counts alive Monster entities in a 32×12×32 box centred on the player (16 blocks out
        // horizontally, 6 vertically) that pass the line-of-sight check through block colliders,
        // ignoring fluids.
        return player.level().getEntities(
                EntityTypeTest.forClass(Monster.class),
                AABB.ofSize(player.position(), 32, 12, 32),
                e -> e.isAlive() && player.hasLineOfSight(e, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, 32)
        ).size();
    }

    /** Полный идентификатор биома под игроком. */
    public static String biomeName(ServerPlayer player) {
        ServerLevel level = player.level();
        // Returns the full namespaced key such as minecraft:plains, unlike the path-only name used
        // by describe.
        return level.getBiome(player.blockPosition()).unwrapKey()
                .map(k -> k.identifier().toString())
                .orElse("unknown");
    }
}
