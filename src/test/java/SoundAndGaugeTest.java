/*
 * Follows the game's music from the title menu through play, pause, resume and stage clear,
 * reading the sound player's private Player and its MIDI sequence through reflection. A tune is
 * identified by matching its sequence's tick length with that of the MIDI resource loaded straight
 * from the classpath. While paused it also paints the game screen with energy forced low for frame
 * values 0 to 7, which must finish without throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

public class SoundAndGaugeTest {

    /**
     * Returns null while nothing plays, which the title-menu assertions expect at the start and
     * after leaving play.
     */
    private static Player player() {
        return (Player) Game.field(Game.main.canvas.soundPlayer, "player");
    }

    private static long tuneLength(Player player) throws Exception {
        return ((Sequence) Game.field(player, "sequence")).getTickLength();
    }

    private static long resourceLength(String name) throws Exception {
        return MidiSystem.getSequence(SoundAndGaugeTest.class.getResourceAsStream(name)).getTickLength();
    }

    @Test
    public void theTunesFollowTheGameAndTheLowGaugePaintsInEveryFlashPhase() throws Exception {
        Game.start();
        assertNull("nothing plays on the title menu", player());

        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main tune", () -> player() != null && player().getState() == Player.STARTED);
        Player stageTune = player();
        assertEquals(resourceLength("/game_main.mid"), tuneLength(stageTune));

        Game.waitFor("play", () -> Game.state(13) == 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the tune to pause", () -> stageTune.getState() != Player.STARTED, 2000);

        // While paused nothing moves: every flash phase of the low-energy gauge is painted.
        Graphics g = Image.createImage(Game.main.canvas.screenWidth, Game.main.canvas.screenHeight).getGraphics();
        // Energy and the frame counter are written only while paused, so the game loop does not
        // change them between paints; energy is put back before play resumes, the frame counter is
        // not.
        int energy = Game.state(20);
        Game.states()[20] = 20;
        for (int frame = 0; frame < 8; frame++) {
            Game.states()[2] = frame;
            Game.main.canvas.paintGame(g);
        }
        Game.states()[20] = energy;

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the tune to resume", () -> stageTune.getState() == Player.STARTED, 2000);

        Game.waitFor("the stage clear", () -> Game.state(13) == 3, 60000);
        // The clear tune must be a different Player from the stage tune, not the same one
        // restarted.
        Game.waitFor("the clear tune", () -> player() != stageTune && player() != null
                && player().getState() == Player.STARTED, 2000);
        assertEquals(resourceLength("/stage_clear.mid"), tuneLength(player()));

        Game.waitFor("the next-stage prompt", () -> "Menu".equals(Game.main.canvas.leftSoftLabel));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("RETURN TO MENU?", () -> (Game.state(0) & 0x80) != 0, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the title menu", () -> Game.state(0) == 1, 2000);
        assertNull("nothing plays on the title menu", player());
    }
}
