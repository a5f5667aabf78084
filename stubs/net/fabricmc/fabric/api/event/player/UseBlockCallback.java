// Stand-in for the host API (Fabric API use-block callback): the first result that is not PASS wins, else PASS.
package net.fabricmc.fabric.api.event.player;

import java.util.Objects;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = Event.create(listeners -> (player, level, hand, hit) -> {
        for (UseBlockCallback listener : listeners) {
            InteractionResult result = listener.interact(player, level, hand, hit);
            if (!Objects.equals(result, InteractionResult.PASS)) {
                return result;
            }
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
}
