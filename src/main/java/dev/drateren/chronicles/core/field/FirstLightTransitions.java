/*
 * Moves a first-light thread through its states as pure functions of the old state and the inputs.
 * An offer builds the thread, accepting picks a branch, three progress steps each serve one
 * branch, and claiming closes it. When its guards fail, each step returns the same state
 * unchanged; otherwise it builds a fresh state through copy, so the state constructor rechecks
 * every rule.
 */
package dev.drateren.chronicles.core.field;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Pure deterministic transitions of a first-light thread. */
public final class FirstLightTransitions {
 private FirstLightTransitions(){}
 public static FirstLightState offer(UUID world, UUID owner, DiscoveryKey source,String title, DiscoveryPosition anchor,boolean courtyard){
  // The id is a name-based UUID of world, owner and source id, so offering the same place twice
  // gives the same id; floorMod keeps direction in 0 to 3 even for negative hash codes.
  UUID id=UUID.nameUUIDFromBytes((world+"|"+owner+"|first_light|"+source.id()).getBytes(StandardCharsets.UTF_8)); int direction=Math.floorMod(source.id().hashCode(),4);
  // Each case puts a 192-block square 32 to 224 blocks from the anchor on one side, centred on the
  // other axis; for anchor x=100, z=0, case 0 gives x 132..324 and z -96..96, which bearing
  // reports as east.
  FirstLightState.Area area = switch(direction){
   case 0 -> new FirstLightState.Area(anchor.dimension(),anchor.x()+32,anchor.z()-96,anchor.x()+224,anchor.z()+96);
   case 1 -> new FirstLightState.Area(anchor.dimension(),anchor.x()-224,anchor.z()-96,anchor.x()-32,anchor.z()+96);
   case 2 -> new FirstLightState.Area(anchor.dimension(),anchor.x()-96,anchor.z()+32,anchor.x()+96,anchor.z()+224);
   default -> new FirstLightState.Area(anchor.dimension(),anchor.x()-96,anchor.z()-224,anchor.x()+96,anchor.z()-32);};
  // A courtyard makes ENCOUNTER the alternative to SURVEY, otherwise OBSERVE; a source that is not
  // a place, or a title over 160 characters, makes the constructor throw.
  return new FirstLightState(world,owner,id,source,title,anchor,area,courtyard?FirstLightState.Branch.ENCOUNTER:FirstLightState.Branch.OBSERVE,FirstLightState.Branch.NONE,FirstLightState.Status.OFFERED,List.of(),Set.of(),0,0); }
 public static FirstLightState choose(FirstLightState state , UUID expected , FirstLightState.Branch branch , long now){
  // Rejects a stale id, a thread already accepted, or a branch that is neither SURVEY nor the
  // offered alternative; acceptance stamps now as acceptedAt.
  if(!state.id().equals(expected) || state.status()!=FirstLightState.Status.OFFERED || (branch!=FirstLightState.Branch.SURVEY&&branch!=state.alternative())) return state;
  return copy(state,branch,FirstLightState.Status.ACTIVE,List.of(),Set.of(),now,0); }
 public static FirstLightState mark(FirstLightState state,DiscoveryPosition point,long now){
  // Repeats the constructor's mark rules so an unfit point is ignored instead of throwing: inside
  // the area, 32 blocks from the source, and 48 from any earlier mark.
  if(state.status()!=FirstLightState.Status.ACTIVE||state.branch()!=FirstLightState.Branch.SURVEY||!state.area().contains(point)||FirstLightState.distanceSq(point,state.sourcePosition())<1024D||
   state.marks().stream().anyMatch(p->FirstLightState.distanceSq(point,p)<2304D)) return state;
  ArrayList<DiscoveryPosition> marks=new ArrayList<>(state.marks()); marks.add(point);
  // The second mark makes the thread READY and stamps now as completedAt; a now earlier than
  // acceptedAt would make the constructor throw.
  return copy(state,state.branch(),marks.size()==2?FirstLightState.Status.READY:FirstLightState.Status.ACTIVE,marks,state.evidence(),state.acceptedAt(),marks.size()==2?now:0); }
 public static FirstLightState observe(FirstLightState state,FieldEvidence fact,long now){
  // Ignores facts confirmed before acceptance, biome discoveries and an identity already held;
  // identities are per region, so two facts for the same key in different regions count
  // separately.
  if(state.status()!=FirstLightState.Status.ACTIVE||state.branch()!=FirstLightState.Branch.OBSERVE||fact.confirmedAt()<state.acceptedAt()||fact.key().kind()==DiscoveryKind.BIOME||state.evidence().contains(fact.identity())) return state;
  HashSet<String> facts=new HashSet<>(state.evidence()); facts.add(fact.identity());
  // Two distinct facts make the thread READY, stamped with now.
  return copy(state,state.branch(),facts.size()==2?FirstLightState.Status.READY:FirstLightState.Status.ACTIVE,state.marks(),facts,state.acceptedAt(),facts.size()==2?now:0); }
 public static FirstLightState encounter(FirstLightState state,DiscoveryKey place,UUID encounter,long finishedAt){
  // Only an encounter at the thread's own source place, finished no earlier than acceptance,
  // counts; one is enough.
  if(state.status()!=FirstLightState.Status.ACTIVE||state.branch()!=FirstLightState.Branch.ENCOUNTER||!state.source().equals(place)||finishedAt<state.acceptedAt()) return state;
  // The encounter id becomes the single evidence entry, and finishedAt becomes completedAt.
  return copy(state,state.branch(),FirstLightState.Status.READY,state.marks(),Set.of("encounter/"+encounter),state.acceptedAt(),finishedAt); }
 public static FirstLightState claim(FirstLightState state,UUID expected){
  // Claiming needs the matching id and a READY thread; everything else carries over unchanged.
  return state.id().equals(expected)&&state.status()==FirstLightState.Status.READY?copy(state,state.branch(),FirstLightState.Status.CLAIMED,state.marks(),state.evidence(),state.acceptedAt(),state.completedAt()):state; }
 /**
  * Keeps the identity, source, area and alternative fixed; only branch, status, progress and times
  * change.
  */
 private static FirstLightState copy(FirstLightState s , FirstLightState.Branch b,FirstLightState.Status status,List<DiscoveryPosition> marks,Set<String> evidence,long accepted,long completed){ return new FirstLightState(s.worldId(),s.ownerId(),s.id(),s.source(),s.sourceTitle(),s.sourcePosition(),s.area(),s.alternative(),b,status,marks,evidence,accepted,completed); }
}
