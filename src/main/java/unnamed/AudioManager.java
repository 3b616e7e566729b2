/*
 * Connects the game to the shared SoundPlayer. init makes an instance the player's SoundLoader and
 * creates six name slots. registerResource fills a slot with a MIDI file name, and the player
 * later asks loadResource for that slot's bytes. init must run first, because the other methods
 * use player and resourceNames.
 */
package unnamed;

public final class AudioManager implements unnamed.SoundLoader {
    public static SoundPlayer player;
    public static boolean soundEnabled = true;
    private static boolean lastSoundEnabled = true;
    private static AudioManager instance;
    private static String[] resourceNames;

    public final byte[] loadResource(int index) {
        return GameController.loadPacked(resourceNames[index]);
    }

    public static void init() {
        player = SoundPlayer.getInstance();
        instance = new AudioManager();
        player.setSoundLoader(instance);
        resourceNames = new String[6];
    }

    /**
     * Example: name theme in slot 2 stores theme.mid there.
     */
    public static int registerResource(int index, String name) {
        String fileName = new StringBuffer().append(name).append(".mid").toString();
        resourceNames[index] = fileName;
        return -4;
    }

    public static boolean play(int soundId, int loops) {
        player.setLoopCount(1);
        player.play(soundId);
        return true;
    }

    public static void stopMusic() {
        if(player != null) player.stop();
    }

    public static void updateSound() {
        // lastSoundEnabled is updated even while player is null, so a change made before init is
        // never sent.
        if(lastSoundEnabled != soundEnabled && player != null) player.setEnabled(soundEnabled);
        lastSoundEnabled = soundEnabled;
    }
}
