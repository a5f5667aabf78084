/*
 * Binds a player's field desk to one cartography table and hands out a supply kit for every three
 * new discoveries counted after the bind. Each player's Camp is kept in a JSON store keyed by the
 * player's UUID text. view reads and checks that entry, and useDesk chooses between binding, a
 * move hint, a progress message and a kit. save writes the map and rolls the entry back if writing
 * fails. Progress is measured against the discovery list from ExplorationService, and
 * suppliedThrough marks how many discoveries have already been paid for.
 */
package dev.drateren.chronicles.research;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.inventory.InventoryDelivery;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Field-desk actions: binding a cartography table as a desk and handing out
 * supply kits for new discoveries.
 */
public final class CampService {
	/** Number of new discoveries needed for one supply kit. */
	public static final int DISCOVERIES_PER_KIT = 3;

	/**
	 * suppliedThrough is the discovery count already turned into kits, or the count at the time of
	 * the first bind; it may not be negative.
	 */
	public record Camp(UUID worldId, UUID ownerId, DiscoveryPosition desk, int suppliedThrough) {
		public Camp {
			Objects.requireNonNull(worldId);
			Objects.requireNonNull(ownerId);
			Objects.requireNonNull(desk);
			if (suppliedThrough < 0)
				throw new IllegalArgumentException("Negative field desk progress");
		}
	}

	private static final JsonStore<Map<String, Camp>> STORE = new JsonStore<>(
			"field-camps.json", new TypeToken<Map<String, Camp>>() {});

	private CampService() {
	}

	/**
	 * Returns only a bind recorded for the current playthrough and player, or
	 * null when none exists. An inconsistent stored entry throws instead of being
	 * treated as unbound.
	 */
	public static Camp view(ServerPlayer player) {
		var all = STORE.get(HashMap::new);
		Camp camp = all.get(player.getUUID().toString());
		// A present key with a null value is treated as corrupt data rather than as an unbound
		// player.
		if (camp == null && all.containsKey(player.getUUID().toString())) {
			throw new IllegalStateException("Null field camp");
		}
		if (camp != null && (!camp.ownerId().equals(player.getUUID())
				|| !camp.worldId().equals(WorldStorageContext.worldId()))) {
			throw new IllegalStateException("Field camp belongs to another player or world");
		}
		return camp;
	}

	/**
	 * Handles both the first-desk setup and later supply use. Block identity and
	 * range are verified again on the server.
	 */
	public static boolean useDesk(ServerPlayer player, BlockPos pos) {
		// The squared distance to the block centre may be at most 64, which is 8 blocks; dead or
		// spectating players and any other block are refused without a message.
		if (!player.isAlive() || player.isSpectator()
				|| player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64d
				|| !player.level().getBlockState(pos).is(Blocks.CARTOGRAPHY_TABLE)) {
			return false;
		}

		var desk = new DiscoveryPosition(player.level().dimension().identifier().toString(),
				pos.getX(), pos.getY(), pos.getZ());
		Camp old = view(player);
		int discoveries = ExplorationService.snapshot(player).entries().size();

		// Because && binds tighter than ||, this branch runs when there is no camp yet, or when
		// the player is sneaking at a different table. A first bind starts progress at the current
		// discovery count, so earlier finds earn nothing, while a move keeps the old progress.
		if (old == null || !old.desk().equals(desk) && player.isShiftKeyDown()) {
			Camp next = new Camp(WorldStorageContext.worldId(), player.getUUID(), desk,
					old == null ? discoveries : old.suppliedThrough());
			boolean saved = save(player, old, next);
			tell(player, saved ? "bound" : "save_failed");
			return saved;
		}
		// old is non-null here; clicking another table without sneaking only shows a hint.
		if (!old.desk().equals(desk)) {
			tell(player, "move_hint");
			return false;
		}

		// Example: 7 discoveries with suppliedThrough 3 leaves 4 available, enough for one kit;
		// the next record stores 6, leaving 1 toward the next kit.
		int available = discoveries - old.suppliedThrough();
		if (available < DISCOVERIES_PER_KIT) {
			// Math.max shows a negative difference as zero, and returning true still counts the
			// use as handled.
			player.sendOverlayMessage(Component.translatable("field_camp.drateren_chronicles.progress",
					Math.max(0, available), DISCOVERIES_PER_KIT));
			return true;
		}

		Camp next = new Camp(old.worldId(), old.ownerId(), old.desk(),
				old.suppliedThrough() + DISCOVERIES_PER_KIT);
		// The save is handed to InventoryDelivery as a callback, so the new progress is persisted
		// through that call rather than here; only a DELIVERED result reports success.
		var result = InventoryDelivery.deliver(player, List.of(
				new ItemStack(Items.TORCH, 8), new ItemStack(Items.BREAD, 4),
				new ItemStack(Items.PAPER, 4)), () -> save(player, old, next));
		tell(player, switch (result) {
			case DELIVERED -> "supplied";
			case FULL -> "inventory_full";
			case SAVE_FAILED -> "save_failed";
		});
		return result == InventoryDelivery.Result.DELIVERED;
	}

	private static boolean save(ServerPlayer player, Camp previous, Camp next) {
		var all = STORE.get(HashMap::new);
		all.put(player.getUUID().toString(), next);
		try {
			STORE.saveChecked();
			return true;
		} catch (IOException | RuntimeException failure) {
			// The entry is put back to its prior value in the map from STORE, or removed if the
			// player had no camp, so the map keeps no entry that failed to save.
			if (previous == null) {
				all.remove(player.getUUID().toString());
			} else {
				all.put(player.getUUID().toString(), previous);
			}
			return false;
		}
	}

	private static void tell(ServerPlayer player, String key) {
		player.sendOverlayMessage(Component.translatable("field_camp.drateren_chronicles." + key));
	}
}
