/*
 * Drives the title menu with number keys and soft keys, checking that the selection wraps both
 * ways, that About and Help open as wrapped text boxes with their own key handling, and that the
 * last entry ends the MIDlet. Each step waits on the canvas's menuIndex, aboutOpen and helpOpen
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {

    private static void assertMenuAfter(int keyCode, int entry) throws InterruptedException {
        Game.press(keyCode);
        Game.waitFor("menu entry " + entry, () -> Game.main.canvas.menuIndex == entry, 2000);
    }

    @Test
    public void theMenuWrapsOpensAboutAndHelpAndExits() throws Exception {
        Main main = Game.start();
        GameCanvas canvas = main.canvas;

        // Entries run 0 to 3: 2 from entry 0 wraps up to 3 and 8 from 3 wraps to 0, and 4 and 6
        // wrap the same way.
        assertMenuAfter(Game.KEY_2, 3);
        assertMenuAfter(Game.KEY_8, 0);
        assertMenuAfter(Game.KEY_4, 3);
        assertMenuAfter(Game.KEY_6, 0);
        assertMenuAfter(Game.KEY_8, 1);

        // About: the text wrapped to the screen, closed by Return and by 5.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the about box", () -> canvas.aboutOpen, 2000);
        assertEquals("Return", canvas.leftSoftLabel);
        assertEquals("Produced and Published by Example Studio", String.join(" ", canvas.textLines).trim());
        Font font = Font.getFont(0, 0, 8);
        for (String line : canvas.textLines) {
            // Each trimmed line fits the screen width less 25 pixels of margin.
            assertTrue(line, font.stringWidth(line.trim()) <= canvas.screenWidth - 25);
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the about box to close", () -> !canvas.aboutOpen, 2000);
        assertEquals("Select", canvas.leftSoftLabel);
        assertEquals(1, canvas.menuIndex);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the about box", () -> canvas.aboutOpen, 2000);
        Game.press(Game.KEY_5);
        Game.waitFor("the about box to close", () -> !canvas.aboutOpen, 2000);

        // Help: pages of three lines, forward to the last page and no further, then back.
        assertMenuAfter(Game.KEY_8, 2);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the help box", () -> canvas.helpOpen, 2000);
        assertTrue(canvas.textLines.length > 3);
        // With three lines a page, the last page is found from the last line's index; for example,
        // 7 lines give (7 - 1) / 3 = 2, and maxScroll must equal it.
        int lastPage = (canvas.textLines.length - 1) / 3;
        assertEquals(lastPage, canvas.maxScroll);
        // One press more than there are pages shows that paging stops at the last page.
        for (int page = 1; page <= lastPage + 1; page++) {
            Game.press(Game.KEY_8);
        }
        assertEquals(lastPage, canvas.scrollIndex);
        Game.press(Game.KEY_4);
        // No wait is needed here, since press already sleeps after releasing the key.
        assertEquals(lastPage - 1, canvas.scrollIndex);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the help box to close", () -> !canvas.helpOpen, 2000);

        // Exit: the MIDlet ends and the host sees it destroyed.
        assertMenuAfter(Game.KEY_8, 3);
        Game.press(Game.LEFT_SOFT);
        // The MIDlet's context turning null is taken as the host having destroyed it.
        Game.waitFor("the host to destroy the MIDlet", () -> MIDletBridge.getMIDletContext(main) == null, 5000);
    }
}
