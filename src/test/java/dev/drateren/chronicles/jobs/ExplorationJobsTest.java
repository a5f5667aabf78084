/*
 * Tests exploration on a running server through ModHost and the JobSteps helpers. A creature or
 * place watched through a spyglass is recorded once in discoveries.json, and a failed save is
 * retried while the player keeps looking. Looking toward an unrecorded place gives a hint. The
 * journal's Atlas pages through the records, and notes saved there replace the name in the Atlas
 * and in hints.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.JobSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evandev.fieldguide.server.progress.FieldGuideProgressManager;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18-J21: spyglass discoveries, nearby hints, the journal's Atlas and personal notes. */
class ExplorationJobsTest {
    @TempDir Path world;

    private Path discoveries() {
        // Discoveries are saved under the world folder, which is created anew for each test.
        return world.resolve("drateren-chronicles/discoveries.json");
    }

    @Test
    void watchingACreatureOrAPlaceRecordsItOnce() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            observe(h, EntityType.ZOMBIE, 6, 0);
            assertTrue(bar(h).contains("Observing Zombie… 2%|"), bar(h));
            assertTrue(bar(h).contains("Recorded in your journal: Zombie"), bar(h));
            h.tick(60);
            h.player.actionBarMessages.clear();
            // A second zombie, on the other side, is reported as already recorded rather than
            // recorded again.
            observe(h, EntityType.ZOMBIE, -6, 0);
            assertTrue(bar(h).contains("Already recorded: Zombie (2%)|"), bar(h));
            assertFalse(bar(h).contains("Recorded"), bar(h));
            stand(h, -24, -45);
            observe(h, IGLOO);
            assertTrue(bar(h).contains("Recorded in your journal: Иглу"), bar(h));
            String saved = Files.readString(discoveries());
            // The record stores the creature under its registry id and the place under its title.
            assertTrue(saved.contains("\"kind\":\"CREATURE\",\"id\":\"minecraft:zombie\"") && saved.contains("\"title\":\"Иглу\""));
        }
    }

    @Test
    void aCreatureTheFieldGuideScannedIsConfirmedAtOnce() {
        try (ModHost h = ModHost.start(world)) {
            Mob spider = spawn(h, EntityType.SPIDER, 0, -6);
            // Scanned first through the field guide, the spider is recorded at once, with no
            // progress line before it.
            FieldGuideProgressManager.getInstance().scan(h.player, spider);
            observe(h, spider.getBoundingBox().getCenter());
            assertTrue(bar(h).startsWith("Recorded in your journal: Spider"), bar(h));
        }
    }

    @Test
    void aDiscoveryThatCannotBeSavedIsTriedAgainLater() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            observe(h, EntityType.ZOMBIE, 6, 0);
            // A folder in the file's place makes saving fail.
            Files.delete(discoveries());
            Files.createDirectories(discoveries().resolve("x"));
            Mob skeleton = spawn(h, EntityType.SKELETON, -6, 0);
            observe(h, skeleton.getBoundingBox().getCenter());
            assertTrue(bar(h).endsWith("The discovery couldn't be saved. Keep looking to try again."), bar(h));
            // With the folder removed, continued spyglass use over 150 ticks saves the pending
            // discovery.
            Files.delete(discoveries().resolve("x"));
            Files.delete(discoveries());
            h.player.startUsingItem(InteractionHand.MAIN_HAND);
            h.tick(150);
            assertTrue(bar(h).contains("Recorded in your journal: Skeleton"), bar(h));
            assertTrue(Files.readString(discoveries()).contains("minecraft:skeleton"));
        }
    }

    @Test
    void lookingTowardAPlaceNotYetRecordedHintsAtIt() {
        try (ModHost h = ModHost.start(world)) {
            stand(h, -24, -45);
            h.player.lookAt(IGLOO);
            h.tick(40);
            // The hint names the place and asks for a spyglass look.
            assertEquals("Иглу is nearby. Look at it through a spyglass.", bar(h));
            observe(h, IGLOO);
            h.player.actionBarMessages.clear();
            // Once the place is recorded, the hint is blank while the particles near it remain.
            h.player.level().clearParticles();
            h.tick(120);
            assertEquals("", bar(h));
            assertTrue(h.player.level().particles().stream().anyMatch(p -> p.options() == ParticleTypes.COMPOSTER));
            // A waystation is hinted at while it lies in view, even when the look passes over it.
            stand(h, -171, -35);
            h.player.lookAt(new Vec3(-170.5, 80, -56));
            h.tick(40);
            assertTrue(bar(h).endsWith("Ransacked wayside storehouse is nearby. Look at it through a spyglass."), bar(h));
        }
    }

    @Test
    void atlasPagesThroughTheDiscoveriesAndShowsTheSelectedOne() {
        try (ModHost h = ModHost.start(world)) {
            observe(h, EntityType.ZOMBIE, 6, 0);
            observe(h, EntityType.SKELETON, -6, 0);
            observe(h, EntityType.SPIDER, 0, -6);
            observe(h, EntityType.CREEPER, 4, -4);
            observe(h, EntityType.WOLF, -4, -4);
            stand(h, -24, -45);
            observe(h, IGLOO);
            journal(h, "Atlas");
            // Six discoveries take two pages; the igloo, recorded last, heads page 1 and is
            // selected.
            await(h, "Discoveries: 6|Иглу|Place: Иглу|A structure recorded on your travels.|Recorded at -24, 70, -69|"
                    + "Dimension: overworld|Creatures and places can carry your own name and note.|1/2|");
            click(h, "›");
            // The zombie, recorded first, is on page 2.
            await(h, "|zombie|Creature: zombie|A creature observed in the field.|Recorded at 6, 64, -24|");
            await(h, "|2/2|");
            click(h, "‹");
            // Going back and picking the skeleton selects it on page 1.
            click(h, "skeleton");
            await(h, "|skeleton|Creature: skeleton|");
            await(h, "|1/2|");
        }
    }

    @Test
    void aNoteSavedDespiteAConflictReplacesTheNameInTheAtlasAndInHints() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            observe(h, EntityType.ZOMBIE, 6, 0);
            journal(h, "Atlas");
            await(h, "Discoveries: 1|zombie|");
            // Lets the journal read the entry's (empty) note first.
            h.tick(10);
            click(h, "Edit note");
            h.client.type("Grumpy Bob");
            h.client.click("Note");
            h.client.type("guards the igloo");
            // Meanwhile the same player saves another label (e.g. from a second client).
            AnnotationService.save(h.player, WorldStorageContext.worldId(),
                    new DiscoveryKey(DiscoveryKind.CREATURE, "minecraft:zombie"), 0, "Other", "");
            click(h, "Save");
            // The first save is refused as a conflict; saving again replaces the other label.
            await(h, "This note changed in the meantime.");
            click(h, "Save");
            await(h, "Discoveries: 1|Grumpy Bob|Creature: zombie|guards the igloo|");
            // On disk the revision is 2, one past the competing save's.
            assertTrue(Files.readString(world.resolve("drateren-chronicles/annotations.json"))
                    .contains("\"label\":\"Grumpy Bob\",\"note\":\"guards the igloo\",\"revision\":2"));
            h.client.closeScreen();
            h.tick(60);
            observe(h, EntityType.ZOMBIE, -6, 0);
            // In hints the player's label comes before the creature's own name.
            assertTrue(bar(h).contains("Already recorded: Grumpy Bob · Zombie"), bar(h));
        }
    }
}
