/*
 * Checks UI preferences: they round-trip through a JSON file, are clamped to slider ranges on load
 * and on construction, and only remark settings are reported as a speech change. The in-memory
 * setters and reset act on one shared snapshot.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.client.ClientUiSettings.Preferences;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static dev.drateren.chronicles.client.ClientUiSettings.*;
import static org.junit.jupiter.api.Assertions.*;

class ClientUiSettingsTest {
  @TempDir Path dir;

  @Test
  void savedValuesLoadBackAndBadFilesGiveDefaults() throws Exception {
    Path file = dir.resolve("config/ui.json");
    // No file exists yet at this path, so reading gives DEFAULTS. The unparsable text written
    // later falls back the same way.
    assertEquals(DEFAULTS, read(file));
    var p = new Preferences(0.8, 1.2, 0.5, false, false, 25, 0.1, 0.9);
    write(file, p);
    assertEquals(p, read(file));
    Files.writeString(file, "{not json");
    assertEquals(DEFAULTS, read(file));
  }

  @Test
  void loadedValuesAreClampedToTheSliderRanges() throws Exception {
    Path file = dir.resolve("ui.json");
    Files.writeString(file, """
        {"journalScale":9,"speechScale":0.1,"speechOpacity":0,"speechVisible":true,
         "automaticRemarksEnabled":true,"minIntervalMinutes":99,"speechHorizontal":-1,"speechVertical":2}""");
    // Each out-of-range value lands on a bound. Journal scale 9 becomes 1.15, speech scale 0.1
    // becomes 0.65, opacity 0 becomes 0.25, interval 99 becomes 30, and the horizontal and
    // vertical positions -1 and 2 become 0 and 1.
    assertEquals(new Preferences(1.15, 0.65, 0.25, true, true, 30, 0, 1), read(file));
    // The constructor clamps too, so an interval of 0 comes back as 2.
    assertEquals(2, new Preferences(1, 1, 1, true, true, 0, 0, 0).minIntervalMinutes());
  }

  @Test
  void onlySpeechChangesAreSentUnderTheWireNames() {
    var p = DEFAULTS;
    // Compared with DEFAULTS, this differs only in scales, opacity, visibility and position, and
    // the result is null. Turning remarks off or changing the interval to 4 does produce a change.
    assertNull(speechChange(p, new Preferences(0.7, 0.7, 0.7, false, true, 10, 1, 1)));
    var off = speechChange(p, new Preferences(1, 1, 1, true, false, 10, 0.5, 0));
    assertFalse(off.automaticEnabled());
    assertEquals(10, off.minIntervalMinutes());
    assertEquals(4, speechChange(p, new Preferences(1, 1, 1, true, true, 4, 0.5, 0)).minIntervalMinutes());
    // On join the server has no copy yet, so the pair is always sent.
    assertTrue(speechChange(null, p).automaticEnabled());
  }

  @Test
  void updatesLiveInMemory() {
    // The setter touches only journal scale in the shared snapshot. reset then restores DEFAULTS,
    // so later tests start from them.
    var before = snapshot();
    setJournalScale(0.7);
    assertEquals(0.7, snapshot().journalScale());
    assertEquals(before.speechScale(), snapshot().speechScale());
    reset();
    assertEquals(DEFAULTS, snapshot());
  }
}
