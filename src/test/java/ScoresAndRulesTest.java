/*
 * Calls GameCanvas helpers directly against one running game shared by the whole class: saving and
 * loading the score record, wrapping and splitting text, and the private rectangle overlap test
 * through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoresAndRulesTest {

    @BeforeClass
    public static void startAndPause() throws Exception {
        // Paused play: the title menu would load the scores on every frame it paints.
        Game.start();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> Game.state(13) == 0 && "Pause".equals(Game.main.canvas.rightSoftLabel), 6000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause", () -> Game.state(12) == 1, 1000);
    }

    @Test
    public void savedScoresComeBackThroughTheRecord() {
        // Game.states hands back the array GameCanvas itself holds, so these writes reach the
        // game; clearing the slots after the save means only loadScores can bring the values back.
        int[] state = Game.states();
        state[10] = 123456;
        state[9] = 70000;
        state[7] = 1;
        state[17] = 1;
        GameCanvas.saveScores(1);
        state[10] = 0;
        state[9] = 0;
        state[7] = 0;
        state[17] = 0;
        GameCanvas.loadScores();
        assertEquals(123456, state[10]);
        assertEquals(70000, state[9]);
        assertEquals(1, state[7]);
        assertEquals(1, state[17]);
    }

    @Test
    public void textWrapsAtBreaksAndSplitsWordsWiderThanTheLine() {
        Font font = Font.getFont(0, 0, 8);
        assertArrayEquals(new String[]{"one two", "three"}, GameCanvas.wrapTextToWidth("one two\nthree", font, 200));

        // A 26-letter word cannot fit in 45 pixels, so it must be split over several lines; each
        // line keeps 5 pixels of margin, and joining the trimmed lines must give back every letter
        // with only the spaces dropped.
        int width = 45;
        String[] lines = GameCanvas.wrapTextToWidth("ab abcdefghijklmnopqrstuvwxyz cd", font, width);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width - 5);
            text.append(line.trim());
        }
        assertTrue(lines.length > 4);
        assertEquals("ababcdefghijklmnopqrstuvwxyzcd", text.toString());

        // With a count larger than the pieces, the last piece repeats to fill it ("a\nb" with 4
        // gives a, b, b, b); a count of 0 gives just the pieces found.
        assertArrayEquals(new String[]{"a", "b", "b", "b"}, GameCanvas.splitLines("a\nb", '\n', 4));
        assertArrayEquals(new String[]{"a", "b", "c"}, GameCanvas.splitLines("a\nb\nc", '\n', 0));
    }

    @Test
    public void rectanglesOverlapWhenTheyCrossOrTouch() throws Exception {
        // rectsOverlap is private, so it is called through reflection with x, y, width and height
        // for each of the two rectangles.
        Method overlap = GameCanvas.class.getDeclaredMethod("rectsOverlap",
                int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        overlap.setAccessible(true);
        GameCanvas canvas = Game.main.canvas;
        assertTrue((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 2, 2, 4, 4));
        // Sharing the edge at x 10 counts as overlap, while starting at 11 leaves a one-pixel gap
        // and does not, on either axis or both.
        assertTrue((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue((Boolean) overlap.invoke(canvas, 0, 10, 10, 10, 0, 0, 10, 10));
        assertFalse((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 11, 0, 10, 10));
        assertFalse((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 0, 11, 10, 10));
        assertFalse((Boolean) overlap.invoke(canvas, 0, 0, 10, 10, 11, 11, 10, 10));
    }
}
