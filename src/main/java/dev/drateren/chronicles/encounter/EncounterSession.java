/*
 * Holds one encounter from lobby to fight as an immutable record whose constructor rejects any
 * inconsistent state. A lobby has no encounter and no portal. Once an encounter is attached, it
 * must match the session's id, world, place, mode and consenting list. The with methods build
 * changed copies, and each copy passes the same checks.
 */
package dev.drateren.chronicles.encounter;

import dev.drateren.chronicles.core.encounter.EncounterInstance;
import dev.drateren.chronicles.core.encounter.EncounterMode;
import dev.drateren.chronicles.core.encounter.EncounterPlan;
import dev.drateren.chronicles.core.encounter.EncounterStatus;
import dev.drateren.chronicles.station.PlaceManifest;
import dev.drateren.chronicles.station.StationVariant;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

record EncounterSession(UUID id, UUID leader, PlaceManifest place, EncounterMode mode, List<UUID> consenting,
        EncounterInstance encounter, UUID portalId, long createdAt, long deadlineAt,
        EncounterPlan plan, List<CombatDiagnostics.Gear> gear) {
    EncounterSession{Objects.requireNonNull(id);Objects.requireNonNull(leader);Objects.requireNonNull(place);
     // The lists are copied so later changes to the caller's lists do not reach the session, and
     // null gear becomes an empty list.
     Objects.requireNonNull(mode);consenting=List.copyOf(consenting);gear=gear==null?List.of():List.copyOf(gear);if(gear.size()>EncounterService.MAX_PARTY)throw new IllegalArgumentException("Oversized gear snapshot");
     // Only arena places of the undead courtyard variant qualify; consenting must hold 1 to
     // MAX_PARTY distinct ids, including the leader.
     if(place.arena()==null||place.variant()!=StationVariant.UNDEAD_COURTYARD||consenting.isEmpty()||consenting.size()>EncounterService.MAX_PARTY||new HashSet<>(consenting).size()!=consenting.size()||!consenting.contains(leader)||createdAt<0||deadlineAt<createdAt)throw new IllegalArgumentException("Invalid encounter lobby");
     // participants must equal consenting in the same order, not just contain the same members.
     if(encounter==null){if(portalId!=null)throw new IllegalArgumentException("Lobby cannot own a portal");} else if(!encounter.id().equals(id)||!encounter.worldId().equals(place.worldId())||!encounter.place().equals(place.key())||encounter.mode()!=mode||!encounter.participants().equals(consenting))throw new IllegalArgumentException("Encounter does not match its frozen lobby");
    }
    EncounterSession(UUID id,UUID leader,PlaceManifest place,EncounterMode mode,List<UUID> consenting,EncounterInstance encounter,UUID portalId,long createdAt,long deadlineAt){this(id,leader,place,mode,consenting,encounter,portalId,createdAt,deadlineAt,null,List.of());}
    /**
     * A lobby counts as live, while active needs an attached encounter with ACTIVE status.
     */
    boolean live(){return encounter==null||!encounter.terminal();} boolean active(){return encounter!=null&&encounter.status()==EncounterStatus.ACTIVE;}
    /**
     * Changing who consented drops the plan and gear snapshot, which belonged to the previous
     * party.
     */
    EncounterSession withConsent(List<UUID> members){return new EncounterSession(id,leader,place,mode,members,encounter,portalId,createdAt,deadlineAt,null,List.of());}
    EncounterSession withPlan(EncounterPlan value,List<CombatDiagnostics.Gear> partyGear){return new EncounterSession(id,leader,place,mode,consenting,encounter,portalId,createdAt,deadlineAt,value,partyGear);}
    /**
     * Plan and gear carry over, and the new deadline still must not come before createdAt.
     */
    EncounterSession withEncounter(EncounterInstance value,UUID portal,long deadline){return new EncounterSession(id,leader,place,mode,consenting,value,portal,createdAt,deadline,plan,gear);}
}
