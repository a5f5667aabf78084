/*
 * Pins an observed discovery to the 128-block region it lies in and gives it a text identity. It
 * also decides whether a new piece of evidence differs enough from earlier ones to count; of
 * derives the region fields, which the constructor then checks.
 */
package dev.drateren.chronicles.core.field;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.discovery.Observation;

import java.util.List;
import java.util.Objects;

public record FieldEvidence(DiscoveryKey key, DiscoveryPosition position, int regionX, int regionZ, long confirmedAt) {
 // Regions are 128 blocks wide.
 public FieldEvidence { Objects.requireNonNull(key); Objects.requireNonNull(position); if(regionX!=Math.floorDiv(position.x(), 128)||regionZ!=Math.floorDiv(position.z(),128)||confirmedAt<0) throw new IllegalArgumentException("Evidence region mismatch"); }
 public static FieldEvidence of(Observation observation){ DiscoveryPosition p=observation.position(); return new FieldEvidence(observation.key(),p,Math.floorDiv(p.x(),128),Math.floorDiv(p.z(),128),observation.observedAt()); }
 public String identity(){ return key.kind()+"|"+key.id()+"|"+position.dimension()+"|"+regionX+"|"+regionZ; }
 /**
  * A candidate is rejected if any earlier entry shares its identity, or has the same key and
  * dimension within 128 blocks (16384 is 128 squared), even across a region border; an empty list
  * always accepts.
  */
 public static boolean addsKnowledge(List<FieldEvidence> previous, FieldEvidence candidate){ return previous.stream().noneMatch(old ->
         old.identity().equals(candidate.identity()) || (old.key().equals(candidate.key())&&old.position().dimension().equals(candidate.position().dimension())&&distanceSq(old.position(),candidate.position())<16384D)); }
 private static double distanceSq(DiscoveryPosition a, DiscoveryPosition b){ double x=(double)a.x()-b.x(); double z=(double)a.z()-b.z(); return x*x+z*z; }
}
