package unnamed;

public final class StateController
{

    private static int state = 0;
    private static int frameCount = 0;
    private static byte savedScene;
    private static byte savedPreviousScene;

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
            // On the third and every later frame in state 1 it restores the scene and requests the
            // next state.
            if(++frameCount >= 3)
            {
                // The scenes saved in setState are restored only when nextState is 0, the same
                // condition used when saving them.
                if(GameScreen.nextState == 0)
                {
                    GameScreen.scene = savedScene;
                    GameScreen.previousScene = savedPreviousScene;
                }
                GameController.setNextState(GameScreen.nextState, GameScreen.nextParam);
                GameScreen.loadPlayImages();
            }
        }
    }

    /**
     * Entering state 1 with nextState 0 saves scene and previousScene, then forces scene 0. A
     * nextParam of 98 or 99 instead gives scene 2, and 100 gives scene 1.
     */
    public static void setState(int newState)
    {
        state = newState;
        frameCount = 0;
        if(state == 1 && GameScreen.nextState == 0)
        {
            savedScene = GameScreen.scene;
            savedPreviousScene = GameScreen.previousScene;
            GameScreen.previousScene = GameScreen.scene;
            GameScreen.scene = 0;
            if(GameScreen.nextParam == 99)
            {
                GameScreen.previousScene = GameScreen.scene;
                GameScreen.scene = 2;
            } else
            if(GameScreen.nextParam == 98)
            {
                GameScreen.previousScene = GameScreen.scene;
                GameScreen.scene = 2;
            } else
            if(GameScreen.nextParam == 100)
            {
                GameScreen.previousScene = GameScreen.scene;
                GameScreen.scene = 1;
            }
        }
    }
}
