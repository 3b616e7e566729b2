/*
 * Clears three flags on a running MIDlet, saves them with saveSettings, stops, and checks on a
 * second start that each comes back false while sfxEnabled, never touched here, reads true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The settings record that GameProgress.saveSettings writes is read back by boot stage 8. */
public class SettingsTest {
    @Test
    public void savedSettingsAreReadBackOnTheNextStart() throws Exception {
        // Wiping the record stores first means only this test's saved record can supply the values
        // read back after the restart.
        Phone.wipeRecords();
        Phone phone = Phone.start();
        phone.set("GameController", "vibrationEnabled", false);
        phone.set("GameProgress", "musicEnabled", false);
        phone.set("GameProgress", "hintsEnabled", false);
        phone.call("GameProgress", "saveSettings");
        phone.stop();

        Phone again = Phone.start();
        assertEquals(false, again.get("GameController", "vibrationEnabled"));
        assertEquals(false, again.get("GameProgress", "musicEnabled"));
        assertEquals(true, again.get("GameProgress", "sfxEnabled"));
        assertEquals(false, again.get("GameProgress", "hintsEnabled"));
        again.stop();
    }
}
