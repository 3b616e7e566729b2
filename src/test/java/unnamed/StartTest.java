package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet boots through the loader to the title page, and a key there opens the main menu. */
public class StartTest {
    @Test
    public void bootReachesTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        // No wipe, so boot must also reach the title with records left by earlier tests.
        Phone phone = Phone.start();
        assertEquals(true, phone.get("GameProgress", "initialized"));
        phone.waitFor("the title page", () -> (Integer) phone.get("Cursor", "menuPage") == 5);
        // the first two seconds show the logo, and keys are not taken then
        phone.waitFor("the press-key prompt", () -> (Integer) phone.get("GameController", "splashTime") > 2000);
        phone.press(Phone.FIRE);
        phone.waitFor("main menu 7", () -> (Integer) phone.get("Cursor", "menuPage") == 7);
        phone.stop();
    }
}
