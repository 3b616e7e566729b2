package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaSoundPlayer extends SoundPlayer {
	MediaSoundPlayer() {
		String[] types = Manager.getSupportedContentTypes(null);
		// check whether WAV are supported
		for (int idx = 0; idx < types.length; ++idx) {
			if (types[idx].equals("audio/x-wav")) {
				this.wavSupported = true;
				break;
			}
		}
	}

	protected final Object createPlayer(byte[] data) {
		// choose the content type from the first byte of the data
		String type = null;
		// The content type comes from the first byte only. An empty array throws here, and an
		// unknown first byte returns null.
		switch (data[0]) {
		case 0x4D: // 'M'
			type = "audio/midi";
			break;
		case 0x23: // '#'
			type = "audio/amr";
			break;
		case 0x52: // 'R';
			// "audio/x-wav" is used only when the device reports it; otherwise "audio/wav" is
			// tried.
			if (wavSupported) {
				type = "audio/x-wav";
			} else {
				type = "audio/wav";
			}
			break;
		} // end switch (data[0])

		if (type == null) {
			return null;
		}

		Player player = null;
		try {
			ByteArrayInputStream in;
			player = Manager.createPlayer(in = new ByteArrayInputStream(data), type);
			in.close();
		} catch (Exception e) {
		}

		return player;
	}

	/**
	 * Realizing the player at cache time moves that cost away from start. A null entry makes the
	 * cast fail, and that exception is ignored.
	 */
	public final void cacheSound(int id) {
		super.cacheSound(id);
		// check and allocate sound
		try {
			((Player) getSoundObject(id)).realize();
		} catch (java.lang.Exception e) {
		}
	}

	protected final void startSound(int id) {
		Object sound = getSoundObject(id);
		if (sound == null) {
			return;
		}

		try {
			((Player) sound).setLoopCount(this.loopCount);
			((Player) sound).setMediaTime(0);
		} catch (Exception e) {
		}
		try {
			((Player) sound).start();
			// The id is recorded as soon as the start succeeds, so a failed start leaves no current
			// sound and a failed volume setup still leaves the sound to be stopped.
			this.currentSoundId = id;
			((VolumeControl) ((Player) sound).getControl("VolumeControl")).setLevel(getVolumePercent());
		} catch (Exception e) {
		}
	}

	protected final void releaseSound(int id) {
		// The guard checks whether any sound is current, but it looks up the id passed in.
		if (currentSoundId != -1) {
			Player sound = (Player) getSoundObject(id);
			if (sound == null) {
				return;
			}

			try {
				if (sound.getState() == Player.STARTED) {
					sound.stop();
				}
				if (sound.getState() == Player.PREFETCHED) {
					sound.deallocate();
				}
			} catch (Exception e) {
				return;
			}
			// If stop or deallocate throws, the id stays current, so a later stop retries the
			// release.
			currentSoundId = -1;
		}
	}

	public final void vibrate(int msec) {
		Display.getDisplay(ScreenFactory.midlet).vibrate(msec);
	}

	protected final boolean isPlaying() {
		if (currentSoundId == -1) {
			return false;
		} else {
			return (((Player) getSoundObject(currentSoundId)).getState() == Player.STARTED);
		}
	}
}
