package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game made through character creation, and a saved game continued after a restart. */
public class NewGameTest {
    @Test
    public void newGameReachesTheHomeLotWithTheTypedNameAndLook() throws Exception {
        // Records from an earlier test would leave a saved game or settings behind, so they are
        // wiped and this start is a first start.
        Phone.wipeRecords();
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        // Entry 41 of the main menu leads to the name page, page 12.
        Menus.choose(phone, 41);
        Menus.waitForPage(phone, 12);
        // A fresh name is the single letter A.
        assertEquals("A", name(phone));
        phone.press(Phone.UP);         // B
        phone.press(Phone.RIGHT);      // BA
        phone.press(Phone.DOWN);       // BZ
        phone.press(Phone.RIGHT);      // BZA
        phone.press(Phone.CLEAR);      // BZ
        assertEquals("BZ", name(phone));
        phone.press(Phone.FIRE);
        Menus.waitForPage(phone, 9);
        assertEquals("BZ", phone.call("GameProgress", "getTextBuffer").toString());
        // the third look row is the base colour (look value 1)
        Object table = phone.get("GameProgress", "scoreTable");
        // Two downs reach the third look row, and right steps its value from 0 to 1.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // The choice must already be in the table before fire, and at 39 it must still hold once
        // play has started.
        assertEquals(1, Menus.invoke(table, "getAttribute", 0, 1));
        phone.press(Phone.FIRE);
        // State 0 is play, so this wait also covers the loader.
        phone.waitFor("play", () -> phone.state() == 0);
        assertHomeLot(phone);
        assertEquals("BZ", phone.call("GameProgress", "getTextBuffer").toString());
        assertEquals(1, Menus.invoke(table, "getAttribute", 0, 1));
        // the player's create-a-character image (id 13, sprite slot 32) is cached recoloured in its bank
        Object[][] sprites = (Object[][]) phone.get("AnimData", "spriteCache");
        // The bank index is read from the table, so the check follows whichever bank the player's
        // image was given.
        assertNotNull(sprites[(Integer) Menus.invoke(table, "getImageBank", 0)][32]);
        phone.stop();

        // the name is kept in the settings record
        Phone again = Phone.start();
        // No wipe before this start, so the name can only come from the record the first run
        // wrote.
        assertEquals("BZ", again.call("GameProgress", "getTextBuffer").toString());
        again.stop();
    }

    @Test
    public void savedGameContinuedAfterARestartHasTheSameNameMoneyAndClock() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        Menus.choose(phone, 41);
        Menus.waitForPage(phone, 12);
        phone.press(Phone.DOWN);       // Z
        phone.press(Phone.FIRE);
        Menus.waitForPage(phone, 9);
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.state() == 0);
        Object table = phone.get("GameProgress", "scoreTable");
        int startTime = (Integer) Phone.fieldOf(table, "time");
        // 123 is added so the saved money differs from a new game's and the compare after the
        // restart means something.
        Menus.invoke(table, "addMoney", 123, false);
        // the welcome panel holds the clock until a key closes it
        phone.waitFor("the clock runs", () -> {
            // Fire is pressed on every poll, so the panel closes whenever it comes to wait for a
            // key.
            phone.press(Phone.FIRE);
            return (Integer) Phone.fieldOf(table, "time") > startTime;
        });
        // the app's own pause stops play on the paused screen
        phone.pauseApp();
        phone.resumeApp();
        phone.waitFor("the paused screen", () -> (Boolean) phone.get("GameProgress", "pausePainted"));
        // Money and time are read after the save, so they are the values written to the record.
        phone.call("GameProgress", "saveProgress");
        int money = (Integer) Menus.invoke(table, "getMoney");
        int time = (Integer) Menus.invoke(table, "getTime");
        phone.stop();

        Phone again = Phone.start();
        Menus.toMainMenu(again);
        // After a save, entry 40 is first on the main menu, ahead of the new game.
        assertEquals(40, Menus.entries(again).get(0).intValue());
        Menus.choose(again, 40);
        again.waitFor("play", () -> again.state() == 0);
        assertHomeLot(again);
        Object loaded = again.get("GameProgress", "scoreTable");
        assertEquals("Z", again.call("GameProgress", "getTextBuffer").toString());
        assertEquals(money, Menus.invoke(loaded, "getMoney"));
        assertEquals(time, Menus.invoke(loaded, "getTime"));
        again.stop();
    }

    @Test
    public void nameEntryWrapsLettersKeepsOneAndStopsAtEight() throws Exception {
        Phone.wipeRecords();
        Phone phone = Phone.start();
        Menus.toMainMenu(phone);
        Menus.choose(phone, 41);
        Menus.waitForPage(phone, 12);
        // the last letter cannot be cleared: a name is never empty
        phone.press(Phone.CLEAR);
        assertEquals("A", name(phone));
        phone.press(Phone.DOWN);
        assertEquals("Z", name(phone));
        phone.press(Phone.UP);
        assertEquals("A", name(phone));
        // Nine presses of right, but the name stops at eight letters, so the ninth changes
        // nothing.
        for (int i = 0; i < 9; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("AAAAAAAA", name(phone));
        phone.press(Phone.FIRE);
        Menus.waitForPage(phone, 9);
        phone.stop();

        // eight letters fill the stored field, which has no space to end them
        Phone again = Phone.start();
        // Read back at eight letters, with no space left over on the end.
        assertEquals("AAAAAAAA", again.call("GameProgress", "getTextBuffer").toString());
        again.stop();
    }

    private static String name(Phone phone) throws Exception {
        return phone.get("Cursor", "nameText").toString();
    }

    /** Play on the home lot (level 0 of the lot scene), with the player on it. */
    private static void assertHomeLot(Phone phone) throws Exception {
        // the state is set before its enter step has run
        phone.frames(1);
        // The scene and level are checked only after a frame, because the state is set before its
        // enter step.
        assertEquals((byte) 0, phone.get("GameScreen", "scene"));
        assertEquals(0, Menus.invoke(phone.get("GameProgress", "routeState"), "getLevel"));
        Object player = phone.call("GameScreen", "getPlayer");
        assertNotNull(player);
        boolean onLot = false;
        for (Object o : (Object[]) phone.get("GameScreen", "objects")) {
            // The player must be the same object as one in the lot's array, not just an equal one.
            onLot |= o == player;
        }
        assertTrue("the player is among the lot's objects", onLot);
    }
}
