/*
 * Starts the game through the headless host and checks that it is the host's current MIDlet and
 * shows the title menu on its first entry with Select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theHostStartsTheGameAndItShowsTheTitleMenu() throws Exception {
        Main main = Game.start();
        assertSame(main, MIDletBridge.getCurrentMIDlet());
        assertEquals("Select", main.canvas.leftSoftLabel);
        assertEquals(0, main.canvas.menuIndex);
    }
}
