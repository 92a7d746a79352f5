/*
 * Plays from stage 1's next-stage prompt into the final stage by writing the stage slot in
 * GameCanvas's live state array before Start, then waits through the clear, its black bands and
 * the count. It checks the final total against score, energy and held items, and that 5 then opens
 * RETURN TO MENU?.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalStageTest {

    @Test
    public void clearingTheFinalStageCountsTheTotalAndOffersTheMenu() throws Exception {
        GameCanvas canvas = Game.start().canvas;
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 1's next-stage prompt", () -> Game.state(13) == 3 && "Start".equals(canvas.rightSoftLabel));

        // Stage 2 is left out: Start moves on from the stage before the final one.
        Game.states()[27] = 1;
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the final stage", () -> Game.state(27) == 2 && Game.state(13) == 1, 2000);

        Game.waitFor("the clear", () -> Game.state(13) == 3);
        Game.waitFor("the black bands", () -> Game.state(57) > 0, 5000);
        Game.waitFor("the clear screen", () -> Game.state(13) == 4, 5000);
        assertEquals(6, Game.state(57));
        Game.waitFor("the count", () -> Game.state(54) == 0 && "Menu".equals(canvas.leftSoftLabel), 5000);
        assertEquals(1, Game.state(45));
        // The total is score plus 100 per energy point plus 500 per held item; for example, 700
        // points, 100 energy and one item give 700 + 10000 + 500 = 11200.
        assertEquals(Game.state(8) + Game.state(20) * 100 + Game.state(45) * 500, Game.state(55));

        Game.press(Game.KEY_5);
        Game.waitFor("RETURN TO MENU?", () -> (Game.state(0) & 0x80) != 0 && "YES".equals(canvas.rightSoftLabel), 1000);
    }
}
