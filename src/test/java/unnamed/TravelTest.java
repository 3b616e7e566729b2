package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Travel: on the home lot of a new game the trips to the cities (kinds 8, 9, 11 and 12, the city
 * codes) are paid for, the outcome shows, the player walks the world map and plays on in the
 * city's street map, whose way home (kind 46) leads back to the home lot. Then the rules the
 * trips rest on: the cost, the outcome roll and the track levels.
 */
public class TravelTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Starts a new game and enters play through the loader as the game does: param 5 the lot in
     * focus, 100 the street map in sub-focus.
     */
    private void enter(int focus, int subFocus, int param) throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        phone.call("GameProgress", "startNewGame");
        phone.call("GameProgress", "setFocus", focus);
        phone.call("GameProgress", "setSubFocus", subFocus);
        phone.set("GameScreen", "nextState", 0);
        phone.set("GameScreen", "nextParam", param);
        phone.call("GameController", "setNextState", 3, 1);
        // Mode 0 means the screen is not set up yet, so any other mode marks play begun.
        phone.waitFor("play", () -> phone.state() == 0 && (Integer) phone.get("GameScreen", "mode") != 0);
    }

    /** The home lot of a new game, past the welcome panel and the tutorial. */
    private void enterHome() throws Exception {
        enter(0, -1, 5);
        // The welcome panel and then the tutorial, each waiting in transition state 3.
        for (int i = 0; i < 2; i++) {
            phone.waitFor("the welcome panel waits for a key", () -> (Integer) phone.get("GameController", "transitionState") == 3);
            phone.press(Phone.FIRE);
            phone.waitFor("the panel goes", () -> (Integer) phone.get("GameController", "transitionState") != 3);
        }
        phone.waitFor("free play", () -> (Integer) phone.get("GameScreen", "mode") == 5);
    }

    private Object scoreTable() throws Exception {
        return phone.get("GameProgress", "scoreTable");
    }

    private int money() throws Exception {
        return (Integer) Phone.fieldOf(scoreTable(), "money");
    }

    private void setMoney(int money) throws Exception {
        // The field must be declared on the table's own class for getDeclaredField.
        Field f = scoreTable().getClass().getDeclaredField("money");
        f.setAccessible(true);
        f.set(scoreTable(), money);
    }

    private int city() throws Exception {
        return (Integer) Phone.fieldOf(scoreTable(), "currentCity");
    }

    private int[] levels() throws Exception {
        return (int[]) Phone.fieldOf(scoreTable(), "levels");
    }

    private int action() throws Exception {
        return (Integer) Phone.fieldOf(phone.get("GameScreen", "playerSim"), "action");
    }

    private int scene() throws Exception {
        return (Byte) phone.get("GameScreen", "scene");
    }

    private int body() throws Exception {
        return (Integer) phone.get("Dialogs", "bodyId");
    }

    /** Points the cursor at the first object of the kind and presses fire on it. */
    private void choose(int kind) throws Exception {
        phone.call("GameController", "setSelected", phone.call("GameScreen", "findObjectByType", kind));
        phone.waitFor("the cursor on the object", () -> !(Boolean) phone.get("GameController", "autoScroll"));
        phone.press(Phone.FIRE);
    }

    /** After the payment: the outcome, then the walk over the world map and the trip's panel. */
    private void travel() throws Exception {
        // Bodies 738 to 743 are the outcome texts.
        phone.waitFor("the outcome", () -> body() >= 738 && body() <= 743);
        phone.press(Phone.FIRE);
        // Scene 2 is the world map, and action 76 is walking.
        phone.waitFor("the walk over the world map", () -> phone.state() == 0 && scene() == 2 && action() == 76);
        phone.waitFor("the trip's panel waits for a key",
                () -> (Integer) phone.get("GameController", "transitionType") == 0 && (Integer) phone.get("GameController", "transitionState") == 3);
    }

    @Test
    public void aTripWithEnoughMoneyPaysTheCostAndReachesTheCitysMap() throws Exception {
        enterHome();
        int before = money();
        int trips = levels()[4];
        choose(8);
        // Mode 16 with body 733 is the payment question.
        phone.waitFor("the payment question", () -> (Integer) phone.get("GameScreen", "mode") == 16 && body() == 733);
        // the question names the city (text 822) and the cost, from home to Beijing 340
        assertEquals(340, (int) (Integer) phone.get("GameController", "entryCost"));
        assertTrue(phone.get("GameController", "wrappedText").toString().contains("822 340"));
        // Nothing is paid until the question is answered.
        assertEquals(before, money());
        // The left soft key accepts the payment.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("paid", () -> money() == before - 340);
        travel();
        // the trips track has risen, and its message shows over the panel
        assertEquals(trips + 1, levels()[4]);
        assertTrue((Boolean) phone.get("GameScreen", "dialogOpen"));
        // Beijing's tune (sound 3) was asked for at the departure
        boolean tune = false;
        for (Object entry : (Vector<?>) Phone.fieldOf(phone.get("SoundPlayer", "instance"), "loadedSounds")) {
            // Each entry is an array with the sound id first. equals(3) compares with a boxed
            // Integer.
            tune |= ((Object[]) entry)[0].equals(3);
        }
        assertTrue(tune);
        phone.press(Phone.FIRE);
        phone.waitFor("Beijing's street map", () -> phone.state() == 0 && scene() == 1 && (Integer) phone.get("GameScreen", "mode") == 5);
        // Sub-focus 44 is Beijing's street map.
        assertEquals(44, (int) (Integer) phone.call("GameProgress", "getSubFocus"));
        // no lot is in focus, so the way home starts where the player left the world map
        assertEquals(-1, (int) (Integer) phone.call("GameProgress", "getFocus"));
        assertEquals(8, city());
        assertEquals(before - 340, money());
    }

    @Test
    public void aTripWithTooLittleMoneyIsRefusedAndTheMoneyStays() throws Exception {
        enterHome();
        setMoney(100);
        choose(12);
        // San Francisco (kind 12) costs 250 from home, and 100 is not more than that, so body 744
        // refuses.
        phone.waitFor("the refusal", () -> (Integer) phone.get("GameScreen", "mode") == 16 && body() == 744);
        phone.press(Phone.FIRE);
        phone.waitFor("back to play", () -> (Integer) phone.get("GameScreen", "mode") == 5);
        assertFalse((Boolean) phone.get("GameScreen", "dialogOpen"));
        assertEquals(0, action());
        assertEquals(100, money());
        assertEquals(0, scene());
    }

    @Test
    public void theWayHomeFromACityReachesTheHomeLot() throws Exception {
        // Cairo's street map, as a trip leaves the player there (no lot in focus)
        enter(-1, 45, 100);
        // Sub-focus 45, Cairo's street map, sets the current city to 9.
        assertEquals(9, city());
        int before = money();
        choose(46);
        // going home costs nothing, but it needs some money
        phone.waitFor("the payment question", () -> (Integer) phone.get("GameScreen", "mode") == 16 && body() == 733);
        assertEquals(0, (int) (Integer) phone.get("GameController", "entryCost"));
        phone.press(Phone.FIRE);
        travel();
        phone.press(Phone.FIRE);
        phone.waitFor("the home lot's welcome", () -> phone.state() == 0 && scene() == 0
                && (Integer) phone.get("GameController", "transitionType") == 3 && (Integer) phone.get("GameScreen", "mode") == 19);
        assertEquals(0, (int) (Integer) phone.call("GameProgress", "getFocus"));
        assertEquals(0, (int) (Integer) Phone.fieldOf(phone.get("GameProgress", "routeState"), "currentLevel"));
        assertEquals(0, city());
        assertEquals(before, money());
    }

    /** Asks for the trip (mode 3, or 4 the bonus trip) to an object of the kind from the city. */
    private int cost(int mode, int from, int kind) throws Exception {
        scoreTable().getClass().getMethod("setCurrentCity", int.class).invoke(scoreTable(), from);
        // A new object of the kind, at 0, 0, 0 with -1, serves only as the destination.
        phone.call("GameController", "startResult", mode, phone.call("GameScreen", "createObject", kind, 0, 0, 0, -1));
        return (Integer) phone.get("GameController", "entryCost");
    }

    @Test
    public void theCostIsTheTableRowOfThePlaceAndColumnOfTheDestinationWithBonusAndDiscount() throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        // from home (row 4) to Beijing, Cairo, Paris and San Francisco
        assertEquals(340, cost(3, 0, 8));
        // Costs are read from row 4 for home.
        assertEquals(315, cost(3, 0, 9));
        assertEquals(280, cost(3, 0, 11));
        assertEquals(250, cost(3, 0, 12));
        // from Paris (row 2) to Beijing (column 0), from Cairo (row 1) to San Francisco (column 3), and home
        assertEquals(250, cost(3, 11, 8));
        assertEquals(320, cost(3, 9, 12));
        assertEquals(0, cost(3, 12, 46));
        // the bonus trip costs 40 percent more, with its own question; the discount halves after that
        assertEquals(476, cost(4, 0, 8));
        // Bonus: 340 * 1.4 = 476, asked with body 734 instead of 733.
        assertEquals(734, (int) (Integer) phone.get("GameController", "paymentBodyId"));
        Object table = scoreTable();
        Field discount = table.getClass().getDeclaredField("discount");
        discount.set(table, true);
        // With the discount the price halves: 476 / 2 = 238, and 250 / 2 = 125.
        assertEquals(238, cost(4, 0, 8));
        assertEquals(125, cost(3, 0, 12));
        // Reset so the checks below use full prices.
        discount.set(table, false);
        // the money must be more than the cost
        setMoney(250);
        // A cost equal to the money is refused (744). One more (251) is accepted (733).
        assertEquals(250, cost(3, 0, 12));
        assertEquals(744, (int) (Integer) phone.get("GameController", "paymentBodyId"));
        setMoney(251);
        cost(3, 0, 12);
        assertEquals(733, (int) (Integer) phone.get("GameController", "paymentBodyId"));
    }

    private int motive(int i) throws Exception {
        return ((int[]) Phone.fieldOf(scoreTable(), "motives"))[i] >> 16;
    }

    /** The outcome of a roll: its title text, and the energy it leaves (motive 1, 10 before). */
    private int[] outcome(int roll) throws Exception {
        // Energy is set to 10 before each roll, so a result of 10 shows the motives were left
        // alone.
        scoreTable().getClass().getMethod("setMotive", int.class, int.class).invoke(scoreTable(), 1, 10);
        // The roll is placed directly, so rollOutcome uses this value instead of drawing one.
        phone.set("GameController", "randomRoll", roll);
        phone.call("GameController", "rollOutcome");
        return new int[] {(Integer) phone.get("GameController", "outcomeTitleId"), motive(1)};
    }

    @Test
    public void everyOutcomeOfATripCanBeRolled() throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        // the roll, randomInRange(0, 65536), falls in each third of 0..65535 within the first
        // twelve of the sequence (nothing in the main menu draws from it)
        phone.call("GameController", "resetRandom");
        // resetRandom restarts the sequence, so the twelve draws are the same on every run.
        int[] thirds = new int[3];
        for (int i = 0; i < 12; i++) {
            int roll = (Integer) phone.call("GameProgress", "randomInRange", 0, 65536);
            assertTrue(roll >= 0 && roll < 65536);
            thirds[roll < 21823 ? 0 : roll < 43712 ? 1 : 2]++;
        }
        for (int n : thirds) {
            assertTrue(n > 0);
        }
        // below 21823 the poor outcome (737) leaves the motives; from there on 736, which sets
        // energy, bladder and fun to 80, and from 43712 to 66
        assertEquals(737, outcome(21822)[0]);
        // The boundaries are 21823 and 43712. 21822 is the last roll of the poor outcome, 43711
        // the last to give 80.
        assertEquals(10, outcome(21822)[1]);
        assertEquals(736, outcome(21823)[0]);
        assertEquals(80, outcome(21823)[1]);
        assertEquals(80, outcome(43711)[1]);
        assertEquals(736, outcome(43712)[0]);
        assertEquals(66, outcome(43712)[1]);
        // The last roll, 43712, also set bladder and fun to 66.
        assertEquals(66, motive(2));
        assertEquals(66, motive(5));
    }

    @Test
    public void aTrackRisesToFiveWithItsMessagesItsAchievementAndTheDiscount() throws Exception {
        Phone.wipeRecords();
        phone = Phone.start();
        int[] levels = levels();
        // a rise below five is told with the track's name
        levels[2] = 3;
        phone.call("GameController", "advanceCity", 2);
        assertEquals(4, levels[2]);
        assertTrue((Boolean) phone.get("GameScreen", "dialogOpen"));
        assertEquals(-3, body());
        // Closed by hand, so the check at 947 shows whether a new message opened.
        phone.set("GameScreen", "dialogOpen", false);
        // five, the top: the track's achievement (40 for track 2) and its panel (transition 4), a
        // half-price trip, and the games wait for the next trip
        phone.call("GameController", "advanceCity", 2);
        assertEquals(5, levels[2]);
        assertTrue((Boolean) phone.call("GameProgress", "isMarkedCompleted", 40));
        assertEquals(4, (int) (Integer) phone.get("GameController", "transitionType"));
        assertTrue((Boolean) Phone.fieldOf(scoreTable(), "discount"));
        assertFalse((Boolean) Phone.fieldOf(phone.get("GameProgress", "routeState"), "enabled"));
        // at five it stays, untold
        phone.call("GameController", "advanceCity", 2);
        assertEquals(5, levels[2]);
        assertFalse((Boolean) phone.get("GameScreen", "dialogOpen"));
        // the trips track (4) reaches five with its achievement 34 and no panel
        phone.set("GameController", "transitionType", -1);
        // transitionType is set to -1 first, so the check at 954 shows that no panel was started.
        levels[4] = 4;
        phone.call("GameController", "advanceCity", 4);
        assertEquals(5, levels[4]);
        assertTrue((Boolean) phone.call("GameProgress", "isMarkedCompleted", 34));
        assertEquals(-1, (int) (Integer) phone.get("GameController", "transitionType"));
    }
}
