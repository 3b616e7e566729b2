package unnamed;

/**
 * Gives the sound player the bytes of a registered sound.
 */
public interface SoundLoader {
    /**
     * Returns the bytes of the sound registered under id.
     */
    byte[] loadResource(int id);
}
