package unnamed;

public final class StateController
{

    private static int state = 0;
    private static int frameCount = 0;
    private static byte savedState;
    private static byte savedFlag;

    /**
     * State 0 advances the stage each call. State 1 draws the progress screen and acts from its
     * third frame onward.
     */
    public static void update()
    {
        if(state == 0)
        {
            GameProgress.loadNextStep();
        } else
        if(state == 1)
        {
            GameController.drawBackdrop(false);
            // On the third and every later frame in state 1 it restores the phase and requests the
            // next state.
            if(++frameCount >= 3)
            {
                // The phases saved in setState are restored only when targetX is 0, the same
                // condition used when saving them.
                if(GameScreen.targetX == 0)
                {
                    GameScreen.phase = savedState;
                    GameScreen.previousPhase = savedFlag;
                }
                GameController.setNextState(GameScreen.targetX, GameScreen.targetY);
                GameScreen.reloadMenu();
            }
        }
    }

    /**
     * Entering state 1 with targetX 0 saves phase and previousPhase, then forces phase 0. A
     * targetY of 98 or 99 instead gives phase 2, and 100 gives phase 1.
     */
    public static void setState(int newState)
    {
        state = newState;
        frameCount = 0;
        if(state == 1 && GameScreen.targetX == 0)
        {
            savedState = GameScreen.phase;
            savedFlag = GameScreen.previousPhase;
            GameScreen.previousPhase = GameScreen.phase;
            GameScreen.phase = 0;
            if(GameScreen.targetY == 99)
            {
                GameScreen.previousPhase = GameScreen.phase;
                GameScreen.phase = 2;
            } else
            if(GameScreen.targetY == 98)
            {
                GameScreen.previousPhase = GameScreen.phase;
                GameScreen.phase = 2;
            } else
            if(GameScreen.targetY == 100)
            {
                GameScreen.previousPhase = GameScreen.phase;
                GameScreen.phase = 1;
            }
        }
    }
}
