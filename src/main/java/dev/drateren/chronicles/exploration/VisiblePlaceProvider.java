/*
 * Contract for turning the block a player is looking at into a stable place observation. An empty
 * result means no recognisable place was seen there.
 */
package dev.drateren.chronicles.exploration;

import dev.drateren.chronicles.core.discovery.Observation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Provider of stable place observations from a player's view. */
@FunctionalInterface
public interface VisiblePlaceProvider
{
    Optional<Observation> observe(
            ServerLevel level, ServerPlayer player, BlockPos viewedBlock, long observedAt);
}
