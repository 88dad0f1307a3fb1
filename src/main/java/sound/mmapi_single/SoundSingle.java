package sound.mmapi_single;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Resources;
import unnamed.MathUtil;
import unnamed.SoundPlayer;

public class SoundSingle implements PlayerListener, SoundPlayer {

	private int soundTable = -1;
	private int currentSound = -1;
	private Player player;
	private int soundFlags;
	private boolean playing;
	private boolean looping;
	private boolean pendingStart; //The player should be resumed
	private boolean muted;
	private int queuedSound = -1;
	private int queuedCount = -1;
	private int fadeStep;
	private int volume;
	private int volumeLevel = 100;

	/**
	 * Stops the sound due to a pause event
	 */
	public final void pauseAll() {
		if (playing) {
			// Marks the sound for resuming, so startSound restarts the same player instead of
			// loading it again.
			pendingStart = true;
		}
		
		pausePlayer();
	}

	/**
	 * Restarts the sound that pauseAll marked for resuming.
	 */
	public final void resumeAll() {
		if (pendingStart) {
			startSound(currentSound);
		}
	}

	/**
	 * Keeps the level (0 to 100) for the players to come and applies it to the current one.
	 */
	public final void setVolume(int level) {
		volumeLevel = level;
		applyVolume(player);
	}

	private void applyVolume(Player p) {
		VolumeControl control;
		if (p != null && (control = (VolumeControl) p.getControl("VolumeControl")) != null) {
			control.setLevel(volumeLevel);
		}
	}

	public final void setSoundTable(int table) {
		soundTable = table;
	}
	
	/**
	 * Loads a sound or makes sure that the correct one is loaded.
	 * As it stops the current sound it should only be used internally.
	 * 
	 * @param sound the constant of the sound to load 
	 */
	private void loadSound(int sound) {

		// If the selected sound is already loaded, do nothing
		if (currentSound != sound) {

			closePlayer();

			// Keep the selected sound
			currentSound = sound;
			soundFlags = Resources.getField(soundTable, currentSound, 6);

			// Create the sound player
			player = createPlayer(currentSound);

			// With flag bit 2 set, the player loops without end and no listener is attached.
			// Otherwise it plays once and playerUpdate handles its end.
			looping = (soundFlags & 2) != 0;

			if (!looping && player != null) {
				player.addPlayerListener(this);
			}

			Resources.getField(soundTable, currentSound, 4);

		}
	}

	/**
	 * Pause whatever is playing
	 */
	private void pausePlayer() {

		if (player == null) {
			return;
		}

		try {
			player.getMediaTime();
		} catch (Exception e) { }
		
		try {
			player.stop();
		} catch (Exception e) { }

	}

	/**
	 * Plays a sound
	 * 
	 * @param sound the constant of the sound to play
	 */
	public final void play(int sound) {

		if (muted) {
			return;
		}

		// We are trying to play another sound - stop and queue it.
		if (currentSound != sound) {
			stop();
			// The queued sound is started by tickFade when the count reaches zero, which is on the
			// next tick after the stop.
			queuedSound = sound;
			queuedCount = 1;
		} else {
			startSound(sound);
		}

	}

	/**
	 * Starts playing a sound
	 * 
	 * @param sound the constant of the sound to play
	 */
	private void startSound(int sound) {

		if (muted) {
			return;
		}

		// The player is paused without being closed, just resume it
		if (pendingStart) {
			try {
				if (fadeStep <= 0) {
					resetFade();
				}
				pendingStart = false;
				playing = true;
				player.start();
			} catch (Exception ex) {
				return;
			}
		}
		// Already playing, just reset the fade so we can keep listening. 
		else if (playing) {
			resetFade();
		}
		// Otherwise create a new player
		else {

			if (currentSound != sound) {
				loadSound(sound);
			}

			if (player != null) {
				try {
					resetFade();
					if (looping) {
						player.setLoopCount(-1);
					} else {
						player.setLoopCount(1);
					}
					player.start();
					playing = true;
				} catch (Exception ex) {
					return;
				}
			}
		}
	}

	// Helper to convert the app sound format to the MMAPI names
	private static String[] mimeTypes = new String[13];
	static {
		int i = -1;
		mimeTypes[++i] = "audio/midi";
		mimeTypes[++i] = "audio/x-mid";
		mimeTypes[++i] = "audio/sp-midi";
		mimeTypes[++i] = "audio/x-wav";
		mimeTypes[++i] = "audio/amr";
		// Slots 5 to 8 are never filled and stay null.
		++i;
		++i;
		++i;
		++i;
		mimeTypes[++i] = "audio/mpeg";
		mimeTypes[++i] = "audio/x-caf";
		mimeTypes[++i] = "audio/x-vag";
		mimeTypes[++i] = "audio/ogg";
	}

	/**
	 * Creates a new MMAPI backend media player
	 * 
	 * @param sound the constant of the sound to play
	 * 
	 * @return a Player
	 */
	private Player createPlayer(int sound) {
		Player p = null;

		int format = Resources.getField(soundTable, sound, 3);
		int resource = Resources.getField(soundTable, sound, 0);
		ByteArrayInputStream stream = new ByteArrayInputStream(Resources.getBytes(resource));

		try {
			p = Manager.createPlayer(stream, mimeTypes[format]);
		} catch (Exception ex) {
		}

		realizePlayer(p);
		applyVolume(p);
		
		try {
			p.prefetch();
		} catch (Exception ex) {}

		return p;
	}

	// Realizes the player and returns whether we succeeded.
	private static boolean realizePlayer(Player p) {
		boolean ok = false;

		try {
			p.realize();
			ok = true;
		} catch (Exception e) {
			System.gc();
		}

		return ok;
	}

	/**
	 * Initializes data to ramp the volume
	 */
	private void resetFade() {
		
		// Only restarts at full volume (1024) when silent or fading out; a fade already in
		// progress is kept.
		if (volume == 0 || fadeStep < 0) {
			volume = 1024;
			fadeStep = 0;
		}

	}

	/**
	 * Sets a muted flag to block any attempt on playing sounds
	 * 
	 * @param mute set to true to mute all sounds
	 */
	public final void setMute(boolean mute) {

		// Silences only on the change to muted; after that, play and startSound return early.
		if (mute && !muted) {
			silence();
		}

		muted = mute;

	}

	/**
	 * Stops the current sound and releases all the resources of the used player
	 */
	public final void release() {
		closePlayer();
	}

	/**
	 * Stops playing a sound
	 */
	public final void stop() {

		if (playing) {

			pendingStart = false;
			volume = 0;

			if (pendingStart) {
				pausePlayer();
			} else {
				closePlayer();
			}

		}

		clearQueue();

	}

	/**
	 * Immediately stops the player and clears the playing state
	 */
	private void silence() {
		pausePlayer();
		playing = false;
		pendingStart = false;
	}

	/**
	 * Closes the current player so that resources can be used by other applications.
	 */
	private void closePlayer() {

		if (player != null) {

			if (player.getState() != Player.CLOSED) {

				try {
					player.stop();
				} catch (Exception ex) {}
				
				// Waits in 50 ms steps until the player has left STARTED before deallocating it.
				while (player.getState() == Player.STARTED) {
					try {
						Thread.sleep(50);
					} catch (Exception ex) {}
				}

				if (!looping) {
					try {
						player.removePlayerListener(this);
					} catch (Exception ex) {}
				}

				try {
					player.deallocate();
				} catch (Exception ex) {}
			}
			
			try {
				player.close();
			} catch (Exception ex) {}
			
			player = null;

		}

		playing = false;
		pendingStart = false;
		fadeStep = 0;
		volume = 0;
		// Clearing currentSound makes the next startSound load a fresh player.
		currentSound = -1;

	}

	private void clearQueue() {
		queuedSound = -1;
		queuedCount = -1;
	}

	/**
	 * Should be called from the game's update() method to process fades and play sound at a time lag
	 */
	public final void tickFade() {

		if (playing) {

			if (fadeStep != 0) {
				volume = MathUtil.clamp(volume + fadeStep, 0, 1024);

				// A fade that ends at zero pauses the player if it is marked for resuming, and
				// silences it otherwise.
				if (volume <= 0 || volume >= 1024) {
					fadeStep = 0;
					if (volume <= 0) {
						if (pendingStart) {
							pausePlayer();
						} else {
							silence();
						}
					}
				}
			}

		} else if (queuedSound >= 0) {

			if (--queuedCount == 0) {
				int tempSound = queuedSound;
				this.clearQueue();
				startSound(tempSound);
			}

		}

	}

	//MMAPI implementation of sound stop

	public void playerUpdate(Player player, String event, Object eventData) {

		// Events from any player other than the current one are ignored.
		if (looping || player != this.player) {
			return;
		}

		if (!looping && event.equals(PlayerListener.END_OF_MEDIA)) {
			// At the end of a single play, volume 0 and fadeStep -1 make the next resetFade
			// restart at full volume.
			volume = 0;
			fadeStep = -1;
			playing = false;
		}

	}

}
