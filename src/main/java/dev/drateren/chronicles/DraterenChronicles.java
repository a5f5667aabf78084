/*
 * Sets up the mod. The spirit entity type is registered when the class loads. Initialization then
 * registers items, services, commands, event hooks and network handlers, and makes the guidance
 * pinned key the journey context's priority source. Server lifecycle callbacks tie world storage
 * to each running server. On start, storage opens under the world root, with a legacy directory
 * taken from the game directory. On stopping, pending AI requests are dropped and memory and world
 * storage are flushed. On stopped, the static state of each service is cleared, so nothing carries
 * over to the next server started in the same process.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.AiRequests;
import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.SpiritAi;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.SpiritJourneyContext;
import dev.drateren.chronicles.ai.SpiritMemoryStore;
import dev.drateren.chronicles.ai.SpiritRumors;
import dev.drateren.chronicles.ai.SpiritSpeechPreferences;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.ai.llm.LlmProviders;
import dev.drateren.chronicles.command.SpiritCommand;
import dev.drateren.chronicles.compat.LegacyCompatibility;
import dev.drateren.chronicles.encounter.EncounterPlanningService;
import dev.drateren.chronicles.encounter.EncounterService;
import dev.drateren.chronicles.entity.SpiritEntity;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.firstlight.FirstLightNarrationService;
import dev.drateren.chronicles.guidance.GuidanceService;
import dev.drateren.chronicles.item.ChroniclesItems;
import dev.drateren.chronicles.net.AnnotationNetwork;
import dev.drateren.chronicles.net.FirstLightNetwork;
import dev.drateren.chronicles.net.JournalNetwork;
import dev.drateren.chronicles.station.StationService;
import dev.drateren.chronicles.story.StoryService;
import dev.drateren.chronicles.terrain.TerrainMapService;

import java.io.IOException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DraterenChronicles implements ModInitializer {
    public static final String MOD_ID="drateren_chronicles";
    public static final String DATA_DIRECTORY="drateren-chronicles";
    public static final Logger LOGGER=LoggerFactory.getLogger(MOD_ID);
    public static final ResourceKey<EntityType<?>> SPIRIT_KEY=ResourceKey.create(Registries.ENTITY_TYPE,Identifier.fromNamespaceAndPath(MOD_ID,"spirit"));
    /**
     * Registered in a static initializer, so the type exists before onInitialize runs. The hitbox
     * is 0.6 by 0.6 blocks, clients track it within 10 chunks, and position updates go out every 2
     * ticks.
     */
    public static final EntityType<SpiritEntity> SPIRIT=Registry.register(BuiltInRegistries.ENTITY_TYPE,SPIRIT_KEY,EntityType.Builder.of(SpiritEntity::new,MobCategory.MISC).sized(.6f,.6f).clientTrackingRange(10).updateInterval(2).build(SPIRIT_KEY));
    @Override public void onInitialize(){
        ChroniclesItems.register();
        StationService.register();
        // Attributes must be registered for SPIRIT, or the living entity cannot be created with
        // its stats. The priority source is passed as a method reference, so
        // GuidanceService.pinnedKey is read each time the journey context asks for it.
        FabricDefaultAttributeRegistry.register(SPIRIT,SpiritEntity.createAttributes());LegacyCompatibility.registerLegacySpirit();SpiritCommand.register();SpiritEvents.register();SpiritWorldEvents.register();SpiritProactive.register();SpiritSpeechPreferences.register();SpiritManager.register();SpiritBubbles.register();ExplorationService.register();JournalNetwork.register();AnnotationNetwork.register();StoryService.register();EncounterService.register();TerrainMapService.register();FirstLightNetwork.register();GuidanceService.register();SpiritJourneyContext.prioritySource(GuidanceService::pinnedKey);
        // A storage open failure is rethrown unchecked instead of logged, so the server start
        // fails rather than running with no per-world storage.
        ServerLifecycleEvents.SERVER_STARTING.register(server->{try{WorldStorageContext.open(server.getWorldPath(LevelResource.ROOT),LegacyCompatibility.legacyGlobalDirectory(FabricLoader.getInstance().getGameDir()));}catch(IOException error){throw new IllegalStateException("Cannot open Drateren: Chronicles world storage",error);}});
        // beginStopping comes first so later writes see storage as closing. Memory is flushed
        // before world storage. A flush error is only logged, so shutdown goes on and the stopped
        // handler still runs.
        ServerLifecycleEvents.SERVER_STOPPING.register(server->{WorldStorageContext.beginStopping();AiRequests.reset();SpiritMemoryStore.flush();try{WorldStorageContext.flush();}catch(IOException error){LOGGER.error("[Drateren: Chronicles] Could not flush world progress",error);}});
        // Runs after the stopping flush, so closing storage here cannot lose progress written
        // during shutdown. The resets clear static caches and trackers held across servers.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SpiritAi.reset();
            SpiritRumors.reset();
            SpiritMemoryStore.reset();
            JsonStore.resetAll();
            WorldStorageContext.close();
            SpiritConfig.reset();
            LlmProviders.reset();
            SpiritProactive.reset();
            SpiritWorldEvents.reset();
            StoryService.reset();
            EncounterPlanningService.reset();
            FirstLightNarrationService.reset();
        });
// active() may return null when no LLM provider is configured; the log then reports none instead
// of dereferencing it.
var active=LlmProviders.active();LOGGER.info("[Drateren: Chronicles] initialized, LLM provider: {}",active==null?"none (дух спит)":active.id());
    }
}
