import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 1 as map.bin lays it out, played without a key, then stage 2 and its hole. */
public class PlayTest {

    /**
     * Slots of GameCanvas's state array.
     */
    private static final int ENERGY = 20;
    private static final int SCORE = 8;
    private static final int HELD = 45;

    @Test
    public void stageOnePicksUpAndIsHitThenStageTwoEndsInTheHole() throws Exception {
        GameCanvas canvas = Game.start().canvas;

        // Game start: walk-in, STAGE 1 banner, then play with its labels and the scroll growing.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the walk-in", () -> Game.state(13) == 1, 2000);
        // The walk-in starts left of x 24, on stage index 0.
        assertTrue(Game.state(34) < 24);
        assertEquals(0, Game.state(27));
        // The banner shows once the hero reaches x 24, while slot 54 is still above 0.
        Game.waitFor("the banner", () -> Game.state(34) == 24 && Game.state(54) > 0, 2000);
        Game.waitFor("play with Pause and Menu", () -> Game.state(13) == 0
                && "Pause".equals(canvas.rightSoftLabel) && "Menu".equals(canvas.leftSoftLabel), 5000);
        int scrolled = Game.state(43);
        Game.waitFor("the scroll", () -> Game.state(43) > scrolled, 1000);

        // Enemies: a hit costs 15 and leaves frames in which the walking enemy, still on the
        // hero, does no more harm.
        Game.waitFor("the first hit", () -> Game.state(ENERGY) != 100);
        // 100 - 15 = 85.
        assertEquals(85, Game.state(ENERGY));
        // Slot 56 above 0 marks the frames in which a further hit does no harm.
        assertTrue(Game.state(56) > 0);
        Game.waitFor("the walking enemy", () -> Game.state(ENERGY) != 85);
        // The next hit comes only after those frames: 85 - 15 = 70.
        assertEquals(70, Game.state(ENERGY));

        // Pick-ups: energy +25 and 200 points, bonus 200 points, energy again up to 100, an item.
        Game.waitFor("the energy", () -> Game.state(SCORE) != 0);
        assertEquals(200, Game.state(SCORE));
        // 70 + 25 = 95.
        assertEquals(95, Game.state(ENERGY));
        Game.waitFor("the bonus", () -> Game.state(SCORE) != 200);
        assertEquals(400, Game.state(SCORE));
        assertEquals(95, Game.state(ENERGY));
        Game.waitFor("the second energy", () -> Game.state(SCORE) != 400);
        assertEquals(600, Game.state(SCORE));
        // 95 + 25 would be 120; energy is capped at 100.
        assertEquals(100, Game.state(ENERGY));
        Game.waitFor("the item", () -> Game.state(HELD) == 1);

        // The held item takes the next hit for 100 points.
        Game.waitFor("the item to be used", () -> Game.state(HELD) == 0);
        // 600 + 100 = 700, with energy unchanged, because the item took the hit.
        assertEquals(700, Game.state(SCORE));
        assertEquals(100, Game.state(ENERGY));

        // Stage clear: the hero walks out, and Start begins stage 2.
        Game.waitFor("the stage clear", () -> Game.state(13) == 3);
        // Start is offered once the hero has walked out to x 120.
        Game.waitFor("the walk-out", () -> Game.state(34) == 120 && "Start".equals(canvas.rightSoftLabel), 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("stage 2", () -> Game.state(27) == 1 && Game.state(13) == 1, 2000);

        // Game over: stage 2's hole takes the hero who does not jump; Replay starts it again.
        Game.waitFor("the game-over screen", () -> Game.state(13) == 6 && "Replay".equals(canvas.rightSoftLabel));
        // The hero fell below the floor at y 72.
        assertTrue(Game.state(35) >= 84);
        assertEquals(0, Game.state(ENERGY));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("stage 2 again", () -> Game.state(13) == 1, 2000);
        assertEquals(1, Game.state(27));
        // Replay restarts stage 2 with score 0 and full energy.
        assertEquals(0, Game.state(SCORE));
        assertEquals(100, Game.state(ENERGY));

        // Energy at 0 ends the game too.
        Game.waitFor("play", () -> Game.state(13) == 0, 5000);
        // Energy is written directly; the game must notice it on its own.
        Game.states()[ENERGY] = 0;
        Game.waitFor("the game-over screen", () -> Game.state(13) == 6, 5000);
    }
}
