package unnamed;

/**
 * Process-wide settings and small helpers of the play code: the chosen language, the tutorial
 * step on show, the HUD clock text, the city music and the rows of the travel cost table.
 */
public final class Engine {
    // negative until a language is chosen; the fonts then load for language 0
    public static int language = -1;
    // index of the tutorial or hint message on show (47 names the home and its price)
    public static int tutorialStep = -1;
    // bits of the transition panels on show, one per panel type (0x40000 .. 0x1000000)
    public static int flags;

    /**
     * The game clock as hh:mm from the minutes of the day, in a scratch text that is reused
     * after 25 more scratch calls.
     */
    public static CompactText getClockText() {
        final CompactText text = GameController.nextScratch();
        // Wraps to one day: 1500 minutes show as 01:00.
        GameController.appendTime(GameProgress.scoreTable.getTime() % 1440);
        return text;
    }

    /**
     * Plays a city tune if music is on. Ids 4 to 7 are cairo, sanfran, beijing and paris, which
     * boot registers as sounds 1 to 4.
     */
    public static void playMusic(final int id) {
        if (GameProgress.isMusicEnabled()) {
            // Ids 4 to 7 become sounds 1 to 4.
            AudioManager.play(id - 3, 1);
        }
    }

    /**
     * Row of RouteMap.tripPrices for a city code: 8, 9, 11 and 12 give rows 0 to 3, anything
     * else (home) row 4.
     */
    public static int cityRow(final int city) {
        switch (city) {
            case 8: {
                return 0;
            }
            case 9: {
                return 1;
            }
            case 11: {
                return 2;
            }
            case 12: {
                return 3;
            }
            default: {
                return 4;
            }
        }
    }

    /**
     * Column of RouteMap.tripPrices for a destination code; the table is square, so columns
     * follow the same order as rows.
     */
    public static int destinationColumn(final int city) {
        return cityRow(city);
    }

    /**
     * GameCanvas delivers no pointer events, so no touch is ever released.
     */
    public static boolean isTouchReleased() {
        return false;
    }

    public static void showFlags(final int bits) {
        flags |= bits;
    }

    /**
     * Clears the bits under mask, then sets those of value; a value of -1 leaves them clear.
     */
    public static void updateFlags(final int mask, final int value) {
        // Bits outside mask keep their value. Example: flags 3, mask 2, value -1 give 1.
        flags &= ~mask;
        if (value != -1) {
            flags |= value & mask;
        }
    }

    /**
     * After the application comes back from a pause, restarts the tune of the city the player is
     * in; menus and the home lot have none.
     */
    public static void resume() {
        // Only the play state has city music.
        if (GameController.currentState != 0) {
            return;
        }
        // By playMusic's ids: 8 beijing, 9 cairo, 11 paris, 12 sanfran; home and any other code
        // play nothing.
        switch (GameProgress.scoreTable.getCurrentCity()) {
            case 8: {
                playMusic(6);
                break;
            }
            case 9: {
                playMusic(4);
                break;
            }
            case 11: {
                playMusic(7);
                break;
            }
            case 12: {
                playMusic(5);
                break;
            }
            default: {
                break;
            }
        }
    }
}
