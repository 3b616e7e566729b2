/*
 * Runs the game as a MIDlet with one game thread. The first startApp builds the canvas and starts
 * the thread, and later startApp calls resume a pause. The thread initializes the canvas once,
 * then loops one frame at a time: read input, start or update the game, repaint, then sleep for
 * the rest of the frame. While paused it only polls. Calling destroyApp or stopRunning ends the
 * loop; running, finished and destroyRequested keep the two shutdown paths from waiting on each
 * other or finishing twice.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AudioManager;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.GameProgress;
import unnamed.ScreenFactory;
import unnamed.Config;
import unnamed.SoundPlayer;

public class SDKMIDlet extends MIDlet implements Runnable {
	/**
	 * Frame budget in milliseconds. The loop sleeps whatever is left of it, and at least 1 ms.
	 */
	private static long frameMillis = 25;
	/**
	 * Set by the constructor; appProperty depends on it.
	 */
	public static SDKMIDlet instance;
	/**
	 * Static so stopRunning can end the loop without a reference, and volatile so the game thread
	 * sees the change.
	 */
	private static volatile boolean running = false;
	/**
	 * Set by the game thread after its loop exits; destroyApp spins until it is true.
	 */
	private volatile boolean finished = false;
	/**
	 * Tells the exiting game thread that destroyApp is already in progress, so it does not call
	 * destroyApp again.
	 */
	private volatile boolean destroyRequested = false;
	private GameCanvas gameCanvas = null;
	public boolean paused;
	private long pauseStartTime = 0;
	/**
	 * Sum of every pause length in milliseconds, added up by resumeGame.
	 */
	public long totalPausedTime = 0;
	private boolean initialized = false;

	public SDKMIDlet() {
		instance = this;
	}

	/**
	 * If the loop is running, clears running and yields until the game thread reports finished, so
	 * notifyDestroyed comes after the last frame. If running never became true, it goes straight
	 * to notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			if (running) {
				destroyRequested = true;
				running = false;
				while (!finished) {
					Thread.yield();
				}
			}
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (gameCanvas != null) {
			pauseGame();
		}
	}

	protected void startApp() {
		if (gameCanvas == null) {
			ScreenFactory.install(this);
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.setFullScreenMode(true);
			// running only becomes true inside run, so a destroyApp before that point does not
			// wait.
			new Thread(this).start();
		} else {
			resumeGame();
		}
	}

	public final void resumeGame() {
		if (paused) {
			// Example: paused at 10000 ms and resumed at 12500 ms adds 2500.
			totalPausedTime += System.currentTimeMillis() - pauseStartTime;
			GameCanvas.resetInput();
			paused = false;
		}
	}

	public final void pauseGame() {
		if (paused) {
			return;
		}
		// The start time is recorded even when screenManager is null, so resumeGame can still
		// measure the pause.
		pauseStartTime = System.currentTimeMillis();
		Config sm = gameCanvas.screenManager;
		if (sm != null) {
			GameController.keysLatched = 0;
			GameController.appPaused = true;
			AudioManager.stopMusic();
			AudioManager.updateSound();
			GameProgress.onPause();
		}
		paused = true;
		SoundPlayer.getInstance().stop();
	}

	public void run() {
		long sleepTime;
		// The guard keeps canvas initialization and flag setup to the first run.
		if (!initialized) {
			initialized = true;
			gameCanvas.initialize();
			running = true;
			finished = false;
			destroyRequested = false;
		}
		while (running) {
			if (paused) {
				try {
					// While paused, no input, update or repaint happens; the thread only checks
					// again every 500 ms.
					Thread.sleep(500);
				} catch (Exception e) {
				}
			} else {
				// The deadline is taken before the work, so the sleep covers only the remainder.
				// For example, 10 ms of work gives a 15 ms sleep, and 40 ms of work gives the
				// minimum 1 ms.
				long frameEnd = System.currentTimeMillis() + frameMillis;
				gameCanvas.processInput();
				try {
					// Any exception from starting or updating the game is swallowed here, so the
					// frame is still repainted and the loop continues.
					Config sm = gameCanvas.screenManager;
					if (GameController.defaultGraphics != null) {
						// On the first frame after graphics exist, startGame runs once instead of
						// updateStates.
						if (!sm.ready) {
							sm.ready = true;
							try {
								GameController.startGame();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							GameController.updateStates();
						}
					}
				} catch (Exception e) {
				}
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();
				sleepTime = frameEnd - System.currentTimeMillis();
				try {
					Thread.sleep(sleepTime < 1 ? 1 : sleepTime);
				} catch (InterruptedException ie) {
				}
			}
		}

		// When the loop was ended by stopRunning rather than by destroyApp, the thread calls
		// destroyApp itself.
		finished = true;
		if (!destroyRequested) {
			destroyApp(false);
		}
	}

	/**
	 * Ends the loop after the current frame; run then calls destroyApp(false).
	 */
	public static void stopRunning() {
		running = false;
	}

	public static String appProperty(String key) {
		return instance.getAppProperty(key);
	}

}
