/*
 * Plays one of two bundled MIDI tunes through a single Player, releasing any previous player and
 * its resource stream before each new tune. playTrack sets the public flags and picks the tune,
 * playResource loads and starts it, and pausePlayer and resumePlayer stop or restart the current
 * player without releasing it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
	private Player player = null;
	public final int stateOff = 0;
	public final int stateOn = 1;
	public int isPlaying = stateOff;
	public int isNewTrack = stateOff;
	private Display display = null;
	private static InputStream stream;
	private static final String MAIN_TRACK = "/game_main.mid";
	private static final String CLEAR_TRACK = "/stage_clear.mid";

	public SoundPlayer(Display display) {
		this.display = display;
	}

	public void onReset() {

	}

	public void playerUpdate(Player player, String event, Object eventData) {
	}

	private void playResource(String resourceName, int repeat) {
		stopPlayer();
		try {
			Thread.sleep(200);
			stream = display.getClass().getResourceAsStream(resourceName);
			player = Manager.createPlayer(stream, "audio/midi");
			player.addPlayerListener(this);
			// In MMAPI, a loop count of -1 repeats forever and 1 plays once, while 0 is rejected
			// and lands in the catch below.
			player.setLoopCount(repeat);
			player.start();
		} catch (Exception e) {
			System.out.println("sound " + e.toString());
		}
	}

	public void stopPlayer() {
		try {
			if (player != null) {
				player.removePlayerListener(this);
				player.close();
				// Nulling the fields makes repeated stopPlayer calls harmless.
				player = null;
			}
			// The player has finished with the tune's stream, so it is closed here.
			if (stream != null) {
				stream.close();
				stream = null;
			}
		} catch (Exception e) {
		}
	}

	public void playTrack(int track, int loopCount) {
		isNewTrack = stateOn;
		isPlaying = stateOn;
		// Track 0 selects the main tune, and any other value selects the stage-clear tune.
		playResource(track == 0 ? MAIN_TRACK : CLEAR_TRACK, loopCount);
	}

	public void pausePlayer() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public void resumePlayer() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {

		}
	}
}
