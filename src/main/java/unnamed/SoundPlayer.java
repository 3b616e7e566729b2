package unnamed;

import java.util.Vector;

public class SoundPlayer {
	private static int maxVolume = 100;
	/**
	 * Every caller of getInstance shares this one MediaSoundPlayer, created when the class is
	 * loaded.
	 */
	private final static SoundPlayer instance = new MediaSoundPlayer();

	private int volume;
	protected boolean wavSupported;
	protected int currentSoundId;
	protected int loopCount;
	private boolean enabled;

	// We need to keep track of sounds loaded into memory,
	// so that we can attempt to cache them up to a maximum number.
	private Vector loadedSounds;

	// We need a sound loader to be able to load sounds into memory
	// if they're not already there.
	private SoundLoader soundLoader;

	public static final SoundPlayer getInstance() {
		return instance;
	}

	protected SoundPlayer() {
		this.volume = maxVolume;
		this.wavSupported = false;
		this.currentSoundId = -1;
		this.loopCount = 1; // by default we want once only play

		this.enabled = true;

		this.loadedSounds = new Vector();
		this.soundLoader = null;
	}

	/**
	 * 
	 * @param id
	 * @return -1 if not found, otherwise the index of the sound.
	 */
	private int findSoundIndex(int id) {
		int count = loadedSounds.size();
		for (int idx = 0; idx < count; ++idx) {
			Object[] entry = (Object[]) loadedSounds.elementAt(idx);
			if (((Integer) entry[0]).intValue() == id) {
				return idx; // found
			}
		}

		return -1; // not found
	}

	/**
	 * 
	 * @param id
	 * @return the SoundObject, or null if not found.
	 */
	protected final Object getSoundObject(int id) {
		int idx = findSoundIndex(id);
		// A missing id yields null, so callers must handle null.
		if (idx == -1) {
			// Not cached, there is a request to manipulate a sound that isn't in memory.
			return null;
		}
		Object[] entry = (Object[]) this.loadedSounds.elementAt(idx);
		return entry[1];
	}

	public final void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public final int getVolumePercent() {
		// For example, a volume of 50 with maxVolume 100 gives 50. Multiplying before dividing
		// keeps integer precision.
		return (100 * volume / maxVolume);
	}

	/***
	 * Overridden by implementations; returns null here.
	 * 
	 * @param data
	 * @return the sound object
	 */
	protected Object createPlayer(byte[] data) {
		return null;
	}

	/***
	 * Loads the sound with the given id into the cache unless it is already cached or currently playing. At most seven
	 * sounds are kept; the oldest entry is dropped to make room.
	 */
	public void cacheSound(int id) {
		if (findSoundIndex(id) != -1) {
			// Already cached.
			return;
		}
		// The playing sound was released from play and is not re-cached, so a play of the same id
		// skips loading it again.
		if (currentSoundId == id) {
			// Currently playing sound.
			return;
		}

		// Not loaded into memory yet, load it.
		byte[] data = soundLoader.loadResource(id);
		// The entry is an {Integer id, player} pair; findSoundIndex reads index 0 and
		// getSoundObject reads index 1.
		Object[] entry = new Object[] { new Integer(id), createPlayer(data) };
		int count = this.loadedSounds.size();
		// The cache holds at most seven entries and drops from the front, so the oldest cached
		// sound goes first, even if it was used recently.
		if (count == 7) {
			// Maximum number of cached sounds reached, drop the oldest one.
			this.loadedSounds.removeElementAt(0);
		}
		this.loadedSounds.addElement(entry);
	}

	/***
	 * 
	 * @return whether the current sound is playing
	 */
	protected boolean isPlaying() {
		return false;
	}

	/***
	 * Releases the current sound, then caches and starts the given one.
	 */
	public final void play(int id) {
		if (enabled) {
			isPlaying();
			// The previous sound is released before the new one is cached, so at most one sound is
			// started at a time.
			releaseSound(currentSoundId);
			cacheSound(id);

			startSound(id);
		}
	}

	/***
	 * This method starts the sound. You might want to override this in your implementation.
	 * 
	 * @param id
	 */
	protected void startSound(int id) {

	}

	/***
	 * This method releases the sound. You might want to override this in your implementation.
	 */
	protected void releaseSound(int id) {

	}

	/***
	 * This method stops the current sound.
	 */
	public final void stop() {
		// The value -1 means no sound is current; releaseSound resets the id to it after a
		// successful stop.
		if (currentSoundId == -1) {
			// No sound playing
			return;
		}

		releaseSound(currentSoundId);
	}

	public void vibrate(int msec) {
	}

	public final void setEnabled(boolean enable) {
		this.enabled = enable;
		// Disabling also stops the current sound, and play does nothing while disabled.
		if (!enable) {
			stop();
		}
	}

	/***
	 * The SoundPlayer needs a sound loader to load sound data into memory if no cached.
	 * 
	 * @param soundLoader
	 */
	public final void setSoundLoader(SoundLoader soundLoader) {
		this.soundLoader = soundLoader;
	}
}
