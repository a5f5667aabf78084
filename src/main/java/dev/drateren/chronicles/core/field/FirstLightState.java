/*
 * Holds one player's first-light thread: a place discovery, a 192-block square area beside it, and
 * progress along one branch. The constructor checks every field, so building an illegal
 * combination throws. A thread goes from OFFERED with no branch, to ACTIVE on SURVEY or its
 * alternative, to READY once progress meets required, then to CLAIMED.
 */
package dev.drateren.chronicles.core.field;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** First-light thread; progress is valid only after acceptance. */
public record FirstLightState(UUID worldId, UUID ownerId, UUID id, DiscoveryKey source, String sourceTitle,
 DiscoveryPosition sourcePosition, Area area, Branch alternative, Branch branch, Status status,
 List<DiscoveryPosition> marks, Set<String> evidence, long acceptedAt, long completedAt) {
 public enum Branch { NONE, SURVEY, OBSERVE, ENCOUNTER } public enum Status { OFFERED, ACTIVE, READY, CLAIMED }
 /**
  * Bounds are inclusive and must span exactly 192 on both axes, so an area holds 193 block
  * positions per side.
  */
 public record Area(String dimension, int minX, int minZ, int maxX, int maxZ){ public Area { Objects.requireNonNull(dimension);
   if(maxX-minX!=192||maxZ-minZ!=192) throw new IllegalArgumentException("Survey area bounds"); } public boolean contains(DiscoveryPosition p){ return dimension.equals(p.dimension()) && p.x()>=minX&&p.x()<=maxX&&p.z()>=minZ&&p.z()<=maxZ; } }
 /**
  * Marks and evidence are copied so the record stays unmodifiable; progress counts marks on SURVEY
  * and evidence otherwise, against 1 needed for ENCOUNTER and 2 for the rest.
  */
 public FirstLightState { Objects.requireNonNull(worldId); Objects.requireNonNull(ownerId); Objects.requireNonNull(id); Objects.requireNonNull(source); Objects.requireNonNull(sourceTitle); Objects.requireNonNull(sourcePosition); Objects.requireNonNull(area); Objects.requireNonNull(alternative); Objects.requireNonNull(branch); Objects.requireNonNull(status); marks=List.copyOf(marks); evidence=Set.copyOf(evidence); int progress=branch==Branch.SURVEY?marks.size():evidence.size(); int required=branch==Branch.ENCOUNTER?1:2;
  // Marks must sit inside the area, at least 32 blocks from the source (1024 is 32 squared), and
  // two marks at least 48 apart (2304); the branch must be SURVEY or the alternative, and only
  // OFFERED has no branch.
  if(source.kind()!=DiscoveryKind.PLACE || sourceTitle.length()>160 || marks.size()>2 || evidence.size()>2 || (alternative!=Branch.OBSERVE&&alternative!=Branch.ENCOUNTER) ||
     acceptedAt<0||completedAt<0 || (status==Status.OFFERED&&branch!=Branch.NONE) || (status!=Status.OFFERED&&branch==Branch.NONE) || (branch!=Branch.NONE&&branch!=Branch.SURVEY&&branch!=alternative) ||
     !area.dimension().equals(sourcePosition.dimension()) || marks.stream().anyMatch(p->!area.contains(p)||distanceSq(p,sourcePosition)<1024D) || (marks.size()==2&&distanceSq(marks.get(0),marks.get(1))<2304D)) throw new IllegalArgumentException("Invalid first-light thread");
  // Each branch keeps only its own kind of progress. OFFERED carries nothing and both times are
  // zero, ACTIVE stays short of required with completedAt zero, and READY or CLAIMED need exactly
  // the required count and a completion no earlier than acceptance.
  if(evidence.stream().anyMatch(v->v==null||v.length()>1024) || (branch==Branch.SURVEY&&!evidence.isEmpty()) || ((branch==Branch.OBSERVE||branch==Branch.ENCOUNTER)&&!marks.isEmpty()) || (branch==Branch.ENCOUNTER&&evidence.size()>1) ||
     (status==Status.OFFERED&&(!marks.isEmpty()||!evidence.isEmpty()||acceptedAt!=0||completedAt!=0)) || (status==Status.ACTIVE&&(completedAt!=0||progress>=required)) || ((status==Status.READY||status==Status.CLAIMED)&&(progress!=required||completedAt<acceptedAt))) throw new IllegalArgumentException("First-light progress mismatch"); }
 /**
  * ENCOUNTER progress is read from status rather than counted from evidence: 1 once READY or
  * CLAIMED, otherwise 0; an OFFERED thread also gives 0.
  */
 public int progress(){ return branch==Branch.SURVEY?marks.size():branch==Branch.OBSERVE?evidence.size():status==Status.READY||status==Status.CLAIMED?1:0; }
 public int required(){ return branch==Branch.ENCOUNTER?1:2; }
 /**
  * Names the side of the source the area lies on; larger z reads as south, and anything not east,
  * west or south falls back to north.
  */
 public String bearing(){ return area.minX()>sourcePosition.x()?"east":area.maxX()<sourcePosition.x()?"west":area.minZ()>sourcePosition.z()?"south":"north"; }
 static double distanceSq(DiscoveryPosition a,DiscoveryPosition b){ double x=(double)a.x()-b.x(), z=(double)a.z()-b.z(); return x*x+z*z; }
}
