import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The player's keys in play: moving and jumping, pause, and the RETURN TO MENU? dialog. */
public class ControlsTest {

    /**
     * Holds the key until the condition is met, then 300 ms more, so the asserts that follow show
     * the position stays at the edge rather than passing it.
     */
    private static void hold(int keyCode, String what, BooleanSupplier until) throws Exception {
        Game.main.canvas.keyPressed(keyCode);
        Game.waitFor(what, until, 5000);
        Thread.sleep(300);
        Game.main.canvas.keyReleased(keyCode);
    }

    private static void jumpWith(int keyCode) throws Exception {
        // Starts from rest on the floor, y 72 with slot 46 at 0, so that y dropping below 72 can
        // only come from this press.
        Game.waitFor("the hero on the floor", () -> Game.state(35) == 72 && Game.state(46) == 0, 5000);
        Game.press(keyCode);
        Game.waitFor("the jump", () -> Game.state(35) < 72, 1000);
        // Waits for y 72 and slot 40 at 0 as well, so the next jump does not start mid-air.
        Game.waitFor("the landing", () -> Game.state(35) == 72 && Game.state(40) == 0, 3000);
    }

    @Test
    public void theHeroMovesJumpsAndPausesAndTheMenuDialogKeepsTheHighScore() throws Exception {
        Main main = Game.start();
        GameCanvas canvas = main.canvas;
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> Game.state(13) == 0 && "Pause".equals(canvas.rightSoftLabel), 6000);

        // Moving: 4 to the left edge, 8 to the right one, and no further.
        hold(Game.KEY_4, "the left edge", () -> Game.state(34) == 0);
        assertEquals(0, Game.state(34));
        hold(Game.KEY_8, "the right edge", () -> Game.state(34) == 96);
        assertEquals(96, Game.state(34));

        // Jumping: 2 or 5, back to the floor at y 72.
        jumpWith(Game.KEY_2);
        jumpWith(Game.KEY_5);

        // Pause: the right soft key; nothing moves and the frame counter stops.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause", () -> Game.state(12) == 1 && "Continue".equals(canvas.rightSoftLabel), 1000);
        assertEquals("", canvas.leftSoftLabel);
        // Frame and scroll are taken while paused; 500 ms spans many frames, so any movement would
        // show.
        int frame = Game.state(2);
        int scrolled = Game.state(43);
        Thread.sleep(500);
        assertEquals(frame, Game.state(2));
        assertEquals(scrolled, Game.state(43));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("play again", () -> Game.state(12) == 0 && "Pause".equals(canvas.rightSoftLabel), 1000);
        // Resuming must restart the frame counter, not just change the labels.
        Game.waitFor("the frame counter", () -> Game.state(2) > frame, 1000);

        // The host's pause reaches the game on its next frame.
        main.pauseApp();
        Game.waitFor("the pause", () -> Game.state(12) == 1, 1000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("play again", () -> Game.state(12) == 0, 1000);

        // RETURN TO MENU?: NO gives play back; YES goes to the title with the new high score.
        Game.waitFor("points", () -> Game.state(8) > 0);
        Game.press(Game.LEFT_SOFT);
        // Bit 0x80 of slot 0 marks the dialog; while it is up, NO is on the left soft key and YES
        // on the right.
        Game.waitFor("the dialog", () -> (Game.state(0) & 0x80) != 0
                && "YES".equals(canvas.rightSoftLabel) && "NO".equals(canvas.leftSoftLabel), 1000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play again", () -> Game.state(0) == 2
                && "Pause".equals(canvas.rightSoftLabel) && "Menu".equals(canvas.leftSoftLabel), 1000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the dialog", () -> (Game.state(0) & 0x80) != 0, 1000);
        // Taken before YES, which must make it the high score in slot 10 and in the record.
        int score = Game.state(8);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the title menu", () -> Game.state(0) == 1 && "Select".equals(canvas.leftSoftLabel), 1000);
        assertEquals(score, Game.state(10));
        // With false, the store must already exist, or openRecordStore throws
        // RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("score", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record holds 16 bytes; bytes 12 to 15 give the high score.
        assertEquals(16, record.length);
        assertEquals(score, GameCanvas.bytesToInt(record, 12, 15));
        assertTrue(score > 0);
    }
}
