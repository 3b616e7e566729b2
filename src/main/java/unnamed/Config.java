/*
 * The canvas constructor passes its canvas to GameController and clears ready.
 */
package unnamed;

public final class Config
{
    public boolean ready;

    public Config() {
    }

    public Config(GameCanvas canvas)
    {
        ready = false;
        GameController.canvas = canvas;
    }
}
