/*
 * A fixed 240x299 full-screen canvas that turns platform key callbacks into game-key bitmasks and
 * a 16-slot ring buffer of timed events, which processInput, run once per frame, folds into the
 * held mask and dispatches to GameController. The key masks and the lock counter are static and
 * shared with resetInput. Painting only binds the painter's graphics, draws the pause screen once
 * while paused and resets the render target when the painter changes. initialize must run first,
 * since paint does nothing while the painter or screenManager is null.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	private static GameCanvas instance = null;

	private static final int PRESS = 1;
	private static final int RELEASE = 2;
	private static final int PRESS2 = 3;
	private static final int RELEASE2 = 4;

	/**
	 * Parallel arrays indexed by writeIndex and readIndex; the queue is empty when the two are
	 * equal.
	 */
	private int[] eventTypes;
	private int[] keyValues;
	private long[] eventTimes;
	private int writeIndex;
	private int readIndex;

	private static int heldKeys;
	private static int pressedThisFrame;
	private static int repeatedKeys;
	private static int releasedKeys;

	/**
	 * While positive, the key callbacks drop input; each processInput call lowers it by one.
	 */
	private static int inputLockCount;
	private Painter screen;
	public Config screenManager;

	private boolean initialized = false;

	/**
	 * Time with paused spans removed, the same clock used to stamp queued events.
	 */
	public static long elapsedMillis() {
		return System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime;
	}

	public final int getWidth() {
		return 240;
	}

	public final int getHeight() {
		return 299;
	}

	public GameCanvas() {
		instance = this;
		eventTypes = new int[16];
		keyValues = new int[16];
		eventTimes = new long[16];
		writeIndex = 0;
		readIndex = 0;
	}

	public final void processInput() {
		if (inputLockCount > 0) {
			inputLockCount--;
		}
		/*
		 * Update the key masks, then dispatch the queued events.
		 */
		heldKeys &= ~releasedKeys; // Lift released keys.
		// A key pressed and released between two frames ends up held this frame, because its
		// release is applied before its press; the next line keeps that release bit so the
		// following frame lifts it.
		heldKeys |= pressedThisFrame; // Make keys down.

		releasedKeys &= pressedThisFrame; // Keep only releases of keys pressed again this frame.

		pressedThisFrame = 0;
		repeatedKeys = 0;
		while (writeIndex != readIndex) {
			int event = eventTypes[readIndex]; // type
			int key;
			// Only plain PRESS and RELEASE events store raw device codes, so only they are
			// translated here; other types are queued but never dispatched below.
			if (eventTypes[readIndex] != PRESS2 && eventTypes[readIndex] != RELEASE2) {
				key = toGameKey(keyValues[readIndex]);
			} else {
				// already a game key code
				key = keyValues[readIndex];
			}
			readIndex++;
			if (readIndex == 16) {
				readIndex = 0;
			}
			if (event == PRESS) {
				// Key is now down.
				GameController.keyPressed(key);
			}
			if (event == RELEASE) {
				GameController.keyReleased(key);
			}
		}
	}

	private static int toGameKey(int keyCode) {
		// Unassigned slots: these only match the placeholder code -1024.
		if (keyCode == -1024) {
			return 128;
		}
		if (keyCode == -1024) {
			return 256;
		}
		if (keyCode == -1024) {
			return 512;
		}
		if (keyCode == -1024) {
			return 1024;
		}
		if (keyCode == -1024) {
			return 2048;
		}
		if (keyCode == -1024) {
			return 4096;
		}
		if (keyCode == -1024) {
			return 8192;
		}
		if (keyCode == -1024) {
			return 16384;
		}
		if (keyCode == -1024) {
			return 32768;
		}
		if (keyCode == -1024) {
			return 65536;
		}
		if (keyCode == -1024) {
			return 131072;
		}
		if (keyCode == -1024) {
			return 262144;
		}
		if (keyCode == -1024) {
			return 16;
		}
		if (keyCode == -1024) {
			return 4;
		}
		if (keyCode == -1024) {
			return 8;
		}
		if (keyCode == -1024) {
			return 1;
		}
		if (keyCode == -1024) {
			return 2;
		}
		if (keyCode == -1024) {
			return 524288;
		}
		// Device codes for the direction, fire and soft keys; any code not listed returns 0, which
		// leaves every mask unchanged.
		if (keyCode == -1) {
			return 1;
		}
		if (keyCode == -6) {
			return 2;
		}
		if (keyCode == -2) {
			return 4;
		}
		if (keyCode == -5) {
			return 8;
		}
		if (keyCode == -20) {
			return 16;
		}
		if (keyCode == -21) {
			return 32;
		}
		if (keyCode == -8) {
			return 524288;
		}
		if (keyCode == -22) {
			return 64;
		}
		// digit keys '0'..'9'
		if (keyCode >= 48 && keyCode <= 57) {
			// For example '5' (53) gives 128 << 5 = 4096, so the ten digits take bits 128 through
			// 65536.
			return 128 << keyCode - 48;
		}
		// '*'
		if (keyCode == 42) {
			return 131072;
		}
		// '#'
		if (keyCode == 35) {
			return 262144;
		}
		return 0;
	}

	public static void resetInput() {
		inputLockCount = 0;
		heldKeys = 0;
		pressedThisFrame = 0;
		repeatedKeys = 0;
		releasedKeys = 0;
		// Empties the queue by moving the write index onto the read index, without clearing the
		// arrays.
		GameCanvas.instance.writeIndex = GameCanvas.instance.readIndex;
	}

	/**
	 * Paints the canvas now and waits until the paint has finished.
	 */
	public static void flushGraphics() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Stops the audio before the application ends.
	 */
	public static void shutdown() {
		SoundPlayer.getInstance().stop();
	}

	protected final void keyPressed(int key) {
		if (inputLockCount > 0) {
			return;
		}
		// The raw code is queued and translated at dispatch, while the mask is translated now.
		queueEvent(PRESS, key, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
		pressedThisFrame |= toGameKey(key);
	}

	protected final void keyReleased(int key) {
		if (inputLockCount > 0) {
			return;
		}
		releasedKeys |= toGameKey(key);
		queueEvent(RELEASE, key, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
	}

	protected final void keyRepeated(int key) {
		if (inputLockCount > 0) {
			return;
		}
		repeatedKeys |= toGameKey(key);
	}

	/**
	 * Queues one key event in the ring buffer, dropping the oldest event when it is full.
	 */
	private void queueEvent(int type, int key, long time) {
		eventTypes[writeIndex] = type;
		keyValues[writeIndex] = key;
		eventTimes[writeIndex] = time;
		writeIndex++;
		if (writeIndex == 16) {
			writeIndex = 0;
		}
		// When the write index catches up with the read index the buffer is full, so the oldest
		// event is dropped; at most 15 events stay unread.
		if (writeIndex == readIndex) {
			readIndex++;
			if (readIndex == 16) {
				readIndex = 0;
			}
		}
	}

	/**
	 * Actual implementation of the paint action.
	 */
	protected final void paint(Graphics g) {
		if (screenManager == null) {
			return;
		}

		if (this.screen == null) {
			return;
		}

		if (SDKMIDlet.instance.paused) {
			// -> don't paint
			return;
		}
		this.screen.setGraphics(g);
		try {
			Painter graphics = this.screen;
			graphics.fillRect(-4, -4, 2, 2);
			if (GameController.appPaused && !GameProgress.pausePainted) {
				GameProgress.paintPaused();
			}

			// A new painter makes it the default and clears the render target.
			if (GameController.defaultGraphics != graphics) {
				GameController.defaultGraphics = graphics;
				GameController.setRenderTarget(null);
			}

		} catch (Exception e) {
		}
	}

	public final void initialize() {
		if (initialized) {
			return;
		}
		this.screenManager = new Config(this);

		setFullScreenMode(true);

		this.screen = ScreenFactory.createPainter();
		initialized = true;
	}

	protected final void hideNotify() {
		// Sound is stopped before pausing so nothing keeps playing while the canvas is hidden.
		SoundPlayer.getInstance().stop();
		SDKMIDlet.instance.pauseGame();
	}

	protected final void showNotify() {
		SDKMIDlet.instance.resumeGame();
	}
}
