/*
 * Checks the survey map. Cells map to 16-by-16 regions by floor division, and recording a chunk
 * bumps the region revision only when the colours change. Projection either copies chunk colours
 * or takes a vote when zoomed out.
 */
package dev.drateren.chronicles.core.map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;
import java.util.function.IntBinaryOperator;

import static dev.drateren.chronicles.core.map.MapTransitions.*;
import static dev.drateren.chronicles.core.map.MapProjection.*;
import static org.junit.jupiter.api.Assertions.*;

class MapRulesTest {
  static final UUID W = new UUID(0, 1), O = new UUID(0, 2);
  static final MapCell C00 = new MapCell("m:d", 0, 0);

  static SurveyChunk chunk(MapCell cell, long at, IntBinaryOperator color) {
    byte[] colors = new byte[64];
    // A chunk stores 8 by 8 colours in row order, so index i is column i % 8 and row i / 8.
    for (int i = 0; i < 64; i++) colors[i] = (byte) color.applyAsInt(i % 8, i / 8);
    return new SurveyChunk(cell, at, colors);
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  @Test
  void cellsAndRegionsUseFloorMath() {
    // -1 floors to region -1 and 17 to region 1. The index is (17 mod 16) * 16 + (-1 mod 16) = 16
    // + 15 = 31.
    var cell = new MapCell("m:d", -1, 17);
    assertEquals(-1, cell.regionX());
    assertEquals(1, cell.regionZ());
    assertEquals(31, cell.index());
    bad(() -> new MapCell("m:d", MapCell.LIMIT + 1, 0));
    bad(() -> new MapCell("m:d", 0, Integer.MIN_VALUE));
    // Region x 117188 is out of range, and the region constructor refuses a chunk stored under a
    // key other than its cell index, or a chunk from another region.
    bad(() -> new MapRegion(W, O, "m:d", 117188, 0, 0, Map.of()));
    var c10 = chunk(new MapCell("m:d", 1, 0), 0, (x, z) -> 9);
    bad(() -> new MapRegion(W, O, "m:d", 0, 0, 0, Map.of(2, c10)));
    bad(() -> new MapRegion(W, O, "m:d", 1, 0, 0, Map.of(1, c10)));
    // A chunk whose last column has colour 3 while the rest has 9 is refused.
    bad(() -> chunk(C00, 0, (x, z) -> x == 7 ? 3 : 9));
  }

  @Test
  void recordBumpsRevisionOnRealChange() {
    var region = MapRegion.empty(W, O, C00);
    // Recording with W as the owner argument throws, as does a cell 16 columns over, outside the
    // region.
    bad(() -> record(region, W, chunk(C00, 5, (x, z) -> 10)));
    bad(() -> record(region, O, chunk(new MapCell("m:d", 16, 0), 5, (x, z) -> 10)));
    var first = record(region, O, chunk(C00, 5, (x, z) -> 10));
    assertTrue(first.changed() && first.firstVisit());
    assertEquals(1, first.region().revision());
    // Equal colours seen later are no change: the same region instance comes back and the revision
    // stays 1.
    var same = record(first.region(), O, chunk(C00, 9, (x, z) -> 10));
    assertFalse(same.changed());
    assertSame(first.region(), same.region());
    var recolour = record(first.region(), O, chunk(C00, 9, (x, z) -> 11));
    assertFalse(recolour.firstVisit());
    assertEquals(2, recolour.region().revision());
    // A recolour raises the revision to 2, but the stored chunk keeps its first time, 5, rather
    // than 9.
    assertEquals(chunk(C00, 5, (x, z) -> 11), recolour.region().chunks().get(0));
  }

  @Test
  void projectionCopiesOrVotes() {
    var gradient = chunk(C00, 0, (x, z) -> 4 + x + 8 * z);
    var fine = new MapViewport(64, 64, 128);
    byte[] pixels = pixels("m:d", fine, c -> c.equals(C00) ? gradient : null);
    // Row 5, column 3 reads 21, the gradient value at sample x 1, z 2 (4 + 1 + 16). Pixels with no
    // chunk stay 0.
    assertEquals(21, pixels[5 * 128 + 3]);
    assertEquals(0, pixels[16]);
    // A lookup that returns the same chunk for every cell throws, since the chunk belongs only to
    // C00.
    bad(() -> pixels("m:d", fine, c -> gradient));
    var coarse = new MapViewport(512, 512, 1024);
    var tie = chunk(C00, 0, (x, z) -> x < 2 ? 10 : 20);
    // When zoomed out, a chunk split at x 2 projects pixel 0 as 10. One with only column 0 at 10
    // projects it as 20.
    assertEquals(10, pixels("m:d", coarse, c -> c.equals(C00) ? tie : null)[0]);
    var majority = chunk(C00, 0, (x, z) -> x == 0 ? 10 : 20);
    assertEquals(20, pixels("m:d", coarse, c -> c.equals(C00) ? majority : null)[0]);
  }
}
