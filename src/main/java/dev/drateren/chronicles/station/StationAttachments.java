/*
 * Holds the persistent station_seed chunk attachment type, which saves a StationSeed through its
 * codec. Calling the empty initialize loads the class, which runs the registration.
 */
package dev.drateren.chronicles.station;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;

final class StationAttachments {
    static final AttachmentType<StationSeed> STATION = AttachmentRegistry.createPersistent(
            Identifier.fromNamespaceAndPath("drateren_chronicles", "station_seed"), StationSeed.CODEC);

    private StationAttachments() { }

    static void initialize() { }
}
