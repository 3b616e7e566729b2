/*
 * Plays the main menu end to end through a Phone harness. Each test starts the game, brings it
 * from the title page to the main menu with key presses, picks one entry by its label, and then
 * checks the game's static fields and methods, read by class and field name. Menus holds the
 * shared steps, which must run in order: toMainMenu before choose, and choose before waiting for
 * the chosen entry's page. Tests that need an empty store call Phone.wipeRecords before
 * Phone.start. The options test starts a second Phone to see what the first one saved.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Test;

/** The entries of the main menu, chosen with keys as a player does. */
public class MainMenuTest {
    @Test
    public void optionsToggledWithKeysTakeEffectAndAreKeptForTheNextStart() throws Exception {
        // Records are wiped first, so there is no saved game and no earlier option setting; that
        // is why entry 40 must be missing below.
        Phone.wipeRecords();
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        assertFalse("continue without a saved game", Menus.entries(phone).contains(40));
        Menus.choose(phone, 42);
        Menus.waitForPage(phone, 8);
        // sound, vibration, music, sound effects, hints: each row on, toggled off with fire
        for (int option = 61; option <= 65; option++) {
            // Each option row starts at icon state 69 and one fire press changes it to 70; the
            // down press then moves the cursor to the next row.
            assertEquals(69, phone.call("GameProgress", "getStatusIconState", option));
            phone.press(Phone.FIRE);
            assertEquals(70, phone.call("GameProgress", "getStatusIconState", option));
            phone.press(Phone.DOWN);
        }
        // Turning the options off must reach the sound player at once, before any restart.
        assertEquals(false, Menus.soundPlayerEnabled(phone));
        phone.stop();

        // A second start reads the records the first one left, so all five rows and the audio flag
        // must come back off.
        Phone again = Phone.start();
        for (int option = 61; option <= 65; option++) {
            assertEquals("option " + option, 70, again.call("GameProgress", "getStatusIconState", option));
        }
        assertEquals(false, again.get("AudioManager", "soundEnabled"));
        assertEquals(false, Menus.soundPlayerEnabled(again));
        again.stop();
    }

    @Test
    public void helpScrollsToTheManifestVersion() throws Exception {
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        Menus.choose(phone, 43);
        Menus.waitForPage(phone, 10);
        String version;
        // The expected version is read from the manifest of the jar named by the game.jar system
        // property.
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        String text = phone.get("GameController", "wrappedText").toString();
        // '|' is the forced line break, so the version must stand on a line of its own at the end
        // of the help text.
        assertTrue(text + " ends with " + version, text.endsWith("|" + version));
        assertEquals(0, phone.get("MenuRenderer", "lineScroll"));
        // One down press scrolls the text by one line, from 0 to 1.
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("MenuRenderer", "lineScroll"));
        phone.press(Phone.RIGHT_SOFT);
        Menus.waitForMainMenu(phone);
        phone.stop();
    }

    @Test
    public void achievementsListCompletedThenUnlockedThenLocked() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        Object table = phone.get("GameProgress", "scoreTable");
        // as play unlocks them: 7 completed, 3 only unlocked
        Menus.invoke(table, "unlockAchievement", 7);
        phone.call("GameProgress", "markUnlocked", 3);
        Menus.toMainMenu(phone);
        Menus.choose(phone, 45);
        Menus.waitForPage(phone, 11);
        // Two frames pass so that the list has been drawn and the cache slots are filled.
        phone.frames(2);
        // the list draws row k's label through text cache slot k
        short[] rows = (short[]) phone.get("GameController", "cachedTextIds");
        assertEquals(Menus.invoke(table, "getAchievementLabel", 7), (int) rows[0]);
        assertEquals(Menus.invoke(table, "getAchievementLabel", 3), (int) rows[1]);
        // Row 2 is the first row after the two unlocked achievements and must hold text id 479.
        assertEquals(479, rows[2]);
        phone.stop();
    }

    @Test
    public void moreGamesShowsItsEntriesAndAKeyBringsBackTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        Menus.choose(phone, 44);
        phone.waitFor("more games", () -> phone.state() == 2);
        Object view = Phone.fieldOf(phone.get("GameController", "menu"), "view");
        // The view must list three entries and report itself open before the back key is tried.
        assertEquals(3, ((Object[]) Phone.fieldOf(view, "entries")).length);
        assertEquals(true, Menus.invoke(view, "isOpen"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("back in the main menu", () -> phone.state() == 1);
        Menus.waitForMainMenu(phone);
        assertTrue(Menus.entries(phone).contains(44));
        phone.stop();
    }

    @Test
    public void resourcesReadAfterTheMoreGamesDataAreWhole() throws Exception {
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        assertTrue(Menus.entries(phone).contains(44));
        // the entry packed right after "moregames", read from the bank forward
        String name = "paris3.mid";
        short key = (Short) phone.call("GameController", "hashName", name);
        // The key from the game's own hash finds the entry in head.bfc, so the bytes loadResource
        // returns must equal those read straight from the bank file.
        assertArrayEquals(Menus.packedEntry(key), (byte[]) phone.call("GameController", "loadResource", name));
        phone.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        Menus.choose(phone, 46);
        // No menu page follows exit, so the test waits on the midlet's finished flag; then the
        // state must be -1 and the SDK midlet no longer running.
        phone.waitFor("the game loop ends", () -> (Boolean) Phone.fieldOf(phone.midlet, "finished"));
        assertEquals(-1, phone.state());
        assertEquals(false, phone.get("com.ea.sdk.SDKMIDlet", "running"));
    }
}

/** Drives the title page and the main menu with keys, and reads their state. */
final class Menus {
    private Menus() {
    }

    /** From the title page to main menu 7, once it takes keys. */
    static void toMainMenu(Phone phone) throws Exception {
        waitForPage(phone, 5);
        // the first two seconds show the logo, and keys are not taken then
        phone.waitFor("the press-key prompt", () -> (Integer) phone.get("GameController", "splashTime") > 2000);
        phone.press(Phone.FIRE);
        waitForMainMenu(phone);
    }

    /** Main menu 7 takes keys once its buttons show (intro phase 16). */
    static void waitForMainMenu(Phone phone) throws Exception {
        waitForPage(phone, 7);
        phone.waitFor("the main menu's buttons", () -> (Integer) phone.get("GameController", "phase") >= 16);
    }

    static void waitForPage(Phone phone, int kind) throws Exception {
        phone.waitFor("menu page " + kind, () -> (Integer) phone.get("Cursor", "menuPage") == kind);
    }

    /** The labels of the entries on show. */
    static List<Integer> entries(Phone phone) throws Exception {
        short[] items = (short[]) phone.get("MainMenu", "items");
        List<Integer> labels = new ArrayList<>();
        // items[0] is the entry count and the labels start at items[5], so entry i's label is
        // items[i + 5].
        for (int i = 0; i < items[0]; i++) {
            labels.add((int) items[i + 5]);
        }
        return labels;
    }

    /** Moves down to the entry of that label and chooses it with fire; the caller waits for its page. */
    static void choose(Phone phone, int label) throws Exception {
        short[] items = (short[]) phone.get("MainMenu", "items");
        assertTrue("entry " + label + " in " + entries(phone), entries(phone).contains(label));
        // items[2] is the cursor's entry index. The loop presses down at most items[0] times, so
        // it stops even if the label is never reached, and the assertion after it then fails.
        for (int i = 0; i < items[0] && items[items[2] + 5] != label; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(label, items[items[2] + 5]);
        phone.send(Phone.FIRE);
    }

    /** The bytes of a packed entry, read from the jar's index head.bfc and its bank. */
    static byte[] packedEntry(short key) throws Exception {
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            DataInputStream head = new DataInputStream(jar.getInputStream(jar.getEntry("head.bfc")));
            // head.bfc starts with an unsigned 16-bit entry count, followed by 9 bytes per entry:
            // a signed 16-bit key, one skipped byte, a 24-bit offset, a bank number and a 24-bit
            // size.
            for (int i = head.readUnsignedShort(); i > 0; i--) {
                short entryKey = head.readShort();
                head.readByte();
                // The offset is one byte followed by a 16-bit value, big-endian; for the bytes
                // 0x01, 0x00, 0x02 it is 65536 + 2 = 65538.
                int offset = head.readUnsignedByte() << 16 | head.readUnsignedShort();
                int bank = head.readUnsignedByte();
                int size = head.readUnsignedByte() << 16 | head.readUnsignedShort();
                if (entryKey == key) {
                    // A bank's data is in the jar entry named after the bank number plus .bfc, so
                    // bank 3 is read from 3.bfc.
                    DataInputStream in = new DataInputStream(jar.getInputStream(jar.getEntry(bank + ".bfc")));
                    in.skipBytes(offset);
                    byte[] data = new byte[size];
                    in.readFully(data);
                    return data;
                }
            }
        }
        throw new AssertionError("no packed entry " + key);
    }

    static boolean soundPlayerEnabled(Phone phone) throws Exception {
        Object player = phone.get("SoundPlayer", "instance");
        // The enabled field is private, so it is read by reflection from the object in
        // SoundPlayer's instance field.
        Field f = phone.type("SoundPlayer").getDeclaredField("enabled");
        f.setAccessible(true);
        return f.getBoolean(player);
    }

    /** Calls the instance method of that name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Only methods declared by the target's own class are searched, and parameter types are
        // not compared, so the first declared method found with that name and argument count is
        // the one called.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
