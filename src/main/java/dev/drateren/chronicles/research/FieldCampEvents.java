/*
 * Registers a use-block listener that turns a click on a cartography table while holding the field
 * notebook into a CampService.useDesk call on the server; any other item or block passes through
 * unchanged.
 */
package dev.drateren.chronicles.research;

import dev.drateren.chronicles.item.ChroniclesItems;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;

/**
 * Intercepts cartography-table use with the field notebook so the table acts
 * as a field desk instead of opening its own screen.
 */
public final class FieldCampEvents {
	/**
	 * Guards register so that repeated calls add only one listener.
	 */
	private static boolean registered;

	private FieldCampEvents() {
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;

		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!player.getItemInHand(hand).is(ChroniclesItems.FIELD_NOTEBOOK)
					|| !level.getBlockState(hit.getBlockPos()).is(Blocks.CARTOGRAPHY_TABLE)) {
				return InteractionResult.PASS;
			}
			// Only the server-side player runs useDesk; the client side just returns SUCCESS.
			if (player instanceof ServerPlayer serverPlayer) {
				try {
					CampService.useDesk(serverPlayer, hit.getBlockPos());
				} catch (IllegalStateException unavailable) {
					serverPlayer.sendOverlayMessage(Component.translatable(
							"field_camp.drateren_chronicles.save_failed"));
				}
			}
			// SUCCESS is returned on both sides whatever useDesk did, which keeps the table's own
			// screen from opening.
			return InteractionResult.SUCCESS;
		});
	}
}
