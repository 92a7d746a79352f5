/*
 * Runs a scrolling platform game on a MIDP full-screen canvas. The constructor starts a thread
 * whose loop waits until paint has shown the logo for two seconds, loads 33 images and three
 * stages from map.bin, and then every 80 ms turns the key mask stored by keyPressed into pressed
 * and repeat bits and calls updateGame. updateGame drives the title menu, the stage phases and the
 * quit dialog through the static state array, and paint draws the loading screen or hands off to
 * paintGame, which reads the same state. Obstacles and items enter 60-slot arrays from per-stage
 * spawn lists as the scroll distance reaches them, and scores persist as one 16-byte record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own thread through run(). The UI thread only delivers keys, visibility changes and
 * paint calls, and these meet the game thread in keyState, the static state array and the object
 * arrays, which both threads read and write.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    Main main;
    Image logoImage;
    Image buttonImage;
    final int targetFps = 33;
    /**
     * One small system font serves both drawing and measuring, so the centring and wrapping math
     * matches what is drawn; paint sets it on each Graphics it receives.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Filled by loadImages from /0.png to /32.png. Object kind codes double as indices here: an
     * obstacle is drawn with images[kind + frame], the hero with images[16 + pose], and the held
     * item with images[24] or images[25].
     */
    private static Image[] images;
    //left soft label
    String leftSoftLabel = "";
    //right soft label
    String rightSoftLabel = "";
    /**
     * Key bitmasks held in keyState. Only one is set at a time because keyPressed overwrites
     * keyState. The soft keys and directions use high bits and the number keys low bits, so a test
     * such as state[3] & (keyFire | keyB) accepts either key.
     */
    final int keyA = 0x200000;
    final int keyB = 0x400000;
    final int keyNone = 0;
    final int keyUp = 0x20000;
    final int keyDown = 0x40000;
    final int keyLeft = 0x10000;
    final int keyRight = 0x80000;
    final int keyFire = 0x100000;
    final int key1 = 2;
    final int key2 = 4;
    final int key3 = 8;
    final int key4 = 0x10;
    final int key5 = 0x20;
    final int key6 = 0x40;
    final int key7 = 0x80;
    final int key8 = 0x100;
    final int key9 = 0x200;
    /**
     * The key currently held. keyPressed, keyReleased and hideNotify write it on the UI thread,
     * and updateGame clears it to keyNone after handling a press, so a handled key reads as
     * released on the next frame.
     */
    public int keyState = keyNone;
    final int lives = 4;
    // shared game state slots
    private static int[] state = new int[59];
    /**
     * Looked up by index everywhere. labels[4 + state[17]] picks the sound text by the stored
     * flag, labels[29] plus the stage number forms the stage banner, and paintGame picks soft-key
     * icons by comparing the current label text with entries 6 to 13 and 31.
     */
    private static String[] labels = {"(C)Example Studio", " ", " ", " ", "Sound on", "Sound off", "Select", "Pause", "Menu", "Continue", "YES", "NO", "Start", "Replay", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", "PAUSE", "Now Loading", "GAME START", "HI-SCORE", "S T A G E ", ".", "Return", "OK", "Exit", "BONUS", "TOTAL", " ", "LIFE", "SCORE: ", "FINAL STAGE", "RETURN TO MENU?", "Yes", "No"};

    /**
     * Order matches the menuIndex cases in updateGame and paintGame: 0 starts, 1 about, 2 help, 3
     * exits.
     */
    private static String[] menuItems = {"GAME START", "ABOUT", "HELP", "EXIT"};
    private static String aboutText = "Produced and Published by Example Studio";
    private static String helpText = "Move Donald with 2, 4, 8 keys; Navigate menus with up, down, 2, 5, 8 keys and the left/right softkeys";
    /**
     * Left x of the four background columns. updateGame moves each left by 2 per unpaused frame
     * and holds it at -100. The array is static, so positions carry over from stage to stage.
     */
    private static int[] columnX = {4, 140, 244, 380};
    /**
     * Active obstacles, null for a free slot. Fields: [0] screen index from the map, [1] x on
     * screen, [2] y, [3] kind and base image index, [4] frame added to the kind when drawn. For
     * 10-byte map entries there are also [5] motion mode, [6] speed, [7] flag, and [8] and [9]
     * vertical bounds.
     */
    private static int[][] obstacles;
    /**
     * Active items, null for a free slot, with [1] x on screen, [2] y and [3] kind. Kind 7 is a
     * platform the hero can stand on and kind 33 a hole in the ground.
     */
    private static int[][] items;
    /**
     * Short-lived score popups and hit sparks: [0] frames left, [1] x, [2] y, [3] kind.
     * updateSprites counts [0] down and frees the slot at zero.
     */
    private static int[][] effects;
    /**
     * Per-stage length in 120-unit steps; a stage ends once the distance in state[43] reaches goal
     * * 120.
     */
    private static int[] stageGoals;
    /**
     * Working copy of the current stage's spawn entries: [0] obstacles and [1] items. Each entry
     * holds [0] screen index, [1] x within that screen, [2] y, [3] kind and more. updateSprites
     * nulls an entry once it spawns, so startStage rebuilds this from mapData for every stage or
     * replay.
     */
    private static int[][][] spawnLists;
    /**
     * Map bytes as read from map.bin, indexed [stage][list][entry][field]. They are kept unchanged
     * so every stage start can copy from them.
     */
    private static byte[][][][] mapData;
    /**
     * Staging for the four persisted values in record order: hi-score, running total, the flag in
     * state[7] and the sound selector in state[17].
     */
    private static int[] scoreValues = new int[4];
    private static int[] recordIds = new int[4];
    /**
     * The Graphics most recently passed to paint; the game thread hands it to drawGameOver.
     */
    private static Graphics currentGraphics = null;
    //screen width
    int screenWidth;
    //screen height
    int screenHeight;
    /**
     * Height of the bottom HUD bar: 64 units of a 240-high layout, scaled by scaleToScreen. The
     * play field is everything above it.
     */
    int bottomBarHeight;
    /**
     * Selected title menu entry, 0 to 3, wrapping in both directions.
     */
    int menuIndex = 0;
    /**
     * Set by paint once the logo has been shown for two seconds; runGameLoop waits on it before
     * loading assets.
     */
    boolean loaded = false;
    /**
     * Opened one at a time from the title menu. While either is true, title input pages the text
     * instead of moving the menu.
     */
    boolean helpOpen = false;
    boolean aboutOpen = false;

    /**
     * Wrapped lines of the about or help text, shown three per page.
     */
    String[] textLines;
    /**
     * Current page, 0 to maxScroll; the first line shown is scrollIndex * 3.
     */
    int scrollIndex = 0;
    /**
     * Lines to draw on the current page. updateGame sets it every frame while a text box is open,
     * and paintGame resets it to 0 after drawing.
     */
    int visibleLines = 0;
    /**
     * Last page index, computed as (lines - 1) / 3. Seven lines give pages 0 to 2.
     */
    int maxScroll = 0;
    /**
     * Width in pixels of the red fill in the loading bar, set by loadImages; paint hides the bar
     * while this is -1.
     */
    int loadProgress;
    /**
     * Taken in the constructor; paint shows the logo until 2000 ms after it.
     */
    long startTime;
    int stateTimer = 0;
    /**
     * Set when the live score passes the hi-score. The next frame with the quit dialog open saves
     * the scores and clears it.
     */
    boolean newHiScore;
    /**
     * Gauge colours, rebuilt on each gauge paint. When energy is low they are chosen by the frame
     * counter, otherwise by energy tier.
     */
    int[] tintColors = null;
    SoundPlayer soundPlayer;

    /**
     * Order matters. The sound player, screen size and bar height exist before the thread starts,
     * and the thread is started last so run never sees a half-built canvas. A failed logo or
     * button image is only printed.
     */
    public GameCanvas(Main main) {
        helpOpen = false;
        aboutOpen = false;
        newHiScore = false;
        this.main = main;
        soundPlayer = new SoundPlayer(main.display);
        updateScreenSize();
        // On a 208-high screen this is 64 * 208 / 240 = 55.
        bottomBarHeight = scaleToScreen(64);
        try {
            logoImage = Image.createImage("/logo.png");
            buttonImage = Image.createImage("/buttons.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void run() {
        runGameLoop();
    }

    /**
     * The thread's whole life. It waits for paint to leave the logo, loads assets and opens the
     * title, then runs an endless loop that paces frames and feeds input to updateGame. An
     * exception outside updateGame ends the thread.
     */
    public void runGameLoop() {
        // Main game loop
        loadScores();
        try {
            // Mode 0x40 makes paint draw the logo and loading screen instead of the game.
            state[0] = 0x40;//loading state
            loaded = false;
            // Spins issuing repaint requests until paint sees that 2000 ms have passed since
            // startTime and sets loaded.
            while (loaded == false) {
                repaint();
            }
            // Frames left before a held key repeats.
            int repeatDelay = 0;
            loadImages();
            // The right flag is -1, so the right label is cleared and only the left label, Select,
            // shows on the title.
            setSoftLabels(-1, labels[4 + state[17]], keyB, labels[6]);
            // Mode 1 is the title screen.
            state[0] = 1;
            repaint();
            // Frames start at least 80 ms apart, about 12 frames a second; the sleeps inside
            // updateGame add to this.
            long nextFrame = System.currentTimeMillis() + 80L;
            while (true) {
                long now = System.currentTimeMillis();
                if (nextFrame - now > 0L) {
                    try {
                        Thread.sleep(nextFrame - now);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                nextFrame = System.currentTimeMillis() + 80L;
                // keyState is read once so every test in this frame sees the same value, even if
                // the UI thread changes it meanwhile.
                int pressed = keyState;
                // state[3] keeps only keys that were not held last frame, that is, fresh presses;
                // state[4] holds last frame's keys.
                state[3] = pressed & ~state[4];
                // state[5] means press or repeat. Holding left gives keyLeft on frame 1, 0 on
                // frame 2, and keyLeft again on frame 3 and on each later frame while held,
                // because repeatDelay starts at 2 and then resets to 1.
                state[5] = state[3];
                // state[39] holds the previous keys only on a frame where the held keys change,
                // which lets updateGame react to a release.
                state[39] = 0;
                if (state[4] != pressed) {
                    state[39] = state[4];
                    state[4] = pressed;
                    repeatDelay = 2;
                } else if (state[4] != 0 && --repeatDelay == 0) {
                    repeatDelay = 1;
                    state[5] = state[4] & pressed;
                }
                try {
                    // An exception in one frame is printed and the loop goes on with the next.
                    updateGame();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // state[2] is the frame counter used for blinking and even-frame animation; it
                // stops while paused.
                if (state[12] == 0) {
                    state[2]++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Sets state[1]. When exactly in game mode with the dialog closed and the stage in play (phase
     * 0), it also turns pause on and shows Continue on the right soft key.
     */
    public void pauseGame() {
        state[1] = 1;
        if (state[0] == 2 && state[13] == 0) {
            //pause state
            state[12] = 1;
            setSoftLabels(keyA, labels[9], -1, "");
            repaint();
        }
        if ((state[16] & state[17]) != 0) {
        }
    }

    /**
     * Loads the images with a repaint and a 100 ms pause after each so the progress bar moves,
     * then parses map.bin for all three stages. It must run before startStage, which copies from
     * mapData and reads stageGoals.
     */
    public void loadImages() throws Exception {
        images = new Image[33];
        for (int imgIndex = 0; imgIndex < 33; imgIndex++) {
            images[imgIndex] = Image.createImage(new StringBuffer().append("/").append(imgIndex).append(".png").toString());
            // Progress at index i is i * screenWidth / 64, so the last image, 32, fills
            // screenWidth / 2, the inner width of the bar drawn in paint. On a 176-wide screen
            // that is 88.
            loadProgress = imgIndex * screenWidth / 64;
            repaint();
            Thread.sleep(100L);
        }
        System.out.println("Image loaded");
        // Three stages, each with two lists: [0] obstacles and [1] items.
        mapData = new byte[3][2][][];
        stageGoals = new int[3];
        int mapIndex = 0;
        InputStream resourceStream = main.canvas.getClass().getResourceAsStream("/map.bin");
        DataInputStream stream = new DataInputStream(resourceStream);
        // Per stage the file holds a goal byte, the obstacle total, a count of 4-byte obstacles, a
        // count of 10-byte obstacles, then a count of 4-byte items. Counts are read as unsigned
        // bytes, so each is 0 to 255.
        do {
            stageGoals[mapIndex] = stream.readByte() & 0xff;
            System.out.println(new StringBuffer().append("GoalPoint:").append(stageGoals[mapIndex]).toString());
            // Sized by the total byte; the two counts that follow fill it in order through slot.
            mapData[mapIndex][0] = new byte[stream.readByte() & 0xff][];
            int slot = 0;
            int firstCount = stream.readByte() & 0xff;
            for (int k = 0; k < firstCount; k++) {
                // A 4-byte entry gets a fifth, zero byte, which becomes the obstacle's starting
                // animation frame in [4].
                mapData[mapIndex][0][slot] = new byte[5];
                stream.read(mapData[mapIndex][0][slot], 0, 4);
                slot++;
            }
            int secondCount = stream.readByte() & 0xff;
            for (int k2 = 0; k2 < secondCount; k2++) {
                // A 10-byte entry also fills bytes [4] to [9], the frame and the motion fields
                // that moveObjects reads for kind 27.
                mapData[mapIndex][0][slot] = new byte[10];
                stream.read(mapData[mapIndex][0][slot], 0, 10);
                slot++;
            }
            int thirdCount = stream.readByte() & 0xff;
            mapData[mapIndex][1] = new byte[thirdCount][];
            for (int k3 = 0; k3 < thirdCount; k3++) {
                mapData[mapIndex][1][k3] = new byte[4];
                stream.read(mapData[mapIndex][1][k3], 0, 4);
            }
            mapIndex++;
        } while (mapIndex < mapData.length);
        stream.close();
        System.gc();
    }

    /**
     * Draws s horizontally centred with its top at y. The shift binds after the subtraction, so x
     * = (screenWidth - width) / 2, for example (176 - 60) / 2 = 58. Anchor 20 is TOP | LEFT.
     */
    public void drawCenteredText(String s, int y, Graphics g) {
        g.drawString(s, screenWidth - font.stringWidth(s) >> 1, y, 20);
    }

    /**
     * Draws the shadow one pixel below and one to the right, then the text on top.
     */
    public void drawShadowText(String s, int x, int y, int shadowColor, int textColor, Graphics g) {
        g.setColor(shadowColor);
        g.drawString(s, x, y + 1, 20);
        g.drawString(s, x + 1, y, 20);
        g.setColor(textColor);
        g.drawString(s, x, y, 20);
    }

    /**
     * Centres like drawCenteredText, then draws with an outline.
     */
    public void drawCenteredOutlinedText(String s, int y, int outlineColor, int fillColor, Graphics g) {
        drawOutlinedText(s, screenWidth - font.stringWidth(s) >> 1, y, outlineColor, fillColor, g);
    }

    /**
     * Draws s in the outline colour at all eight one-pixel neighbours, then in the fill colour on
     * top, so the text stays readable over any background.
     */
    public void drawOutlinedText(String s, int x, int y, int outlineColor, int fillColor, Graphics g) {
        g.setColor(outlineColor);
        g.drawString(s, x, y + 1, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x - 1, y + 1, 20);
        g.drawString(s, x - 1, y - 1, 20);
        g.drawString(s, x + 1, y + 1, 20);
        g.drawString(s, x + 1, y - 1, 20);
        g.setColor(fillColor);
        g.drawString(s, x, y, 20);
    }

    /**
     * Fills a rectangle with cut corners in colorTop, then repeats one pixel inside in
     * colorBottom, leaving a one-pixel border of the first colour. The two short lines at top and
     * bottom draw the cut corners, and the fill covers the h - 4 rows between them.
     */
    public void drawPanel(int x, int y, int w, int h, int colorTop, int colorBottom, Graphics g) {
        g.setColor(colorTop);
        g.drawLine(x + 2, y, x + w - 3, y);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + (h - 4) + 2, x + w - 2, y + (h - 4) + 2);
        g.drawLine(x + 2, y + (h - 4) + 3, x + w - 3, y + (h - 4) + 3);
        g.fillRect(x, y + 2, w, h - 4);
        g.setColor(colorBottom);
        x++;
        y++;
        w -= 2;
        h -= 2;
        g.drawLine(x + 2, y, x + w - 3, y);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + (h - 4) + 2, x + w - 2, y + (h - 4) + 2);
        g.drawLine(x + 2, y + (h - 4) + 3, x + w - 3, y + (h - 4) + 3);
        g.fillRect(x, y + 2, w, h - 4);
    }

    /**
     * Draws the title when mode bit 1 is set or the stage when bit 2 is set, then the quit dialog
     * if bit 0x80 is set, then the soft-key icons. In-game y values count from the top of the
     * ground strip: a y of 72 puts a sprite's bottom on the ground, and larger values draw lower.
     */
    public final void paintGame(Graphics g) {
        // Recomputed on each paint from the current screenHeight.
        bottomBarHeight = scaleToScreen(64);
        if ((state[0] & 1) != 0) {
            // Reloads the stored values on every title paint, so the hi-score shown is the one in
            // the record store.
            loadScores();
            g.setColor(233, 144, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int tile = 0;
            // Tiles images[6] along the top. width / tileWidth + 1 tiles leave no gap at the right
            // edge; for example, 176 / 40 + 1 = 5 tiles cover 200 pixels.
            int tileCount = getWidth() / images[6].getWidth() + 1;
            do {
                g.drawImage(images[6], tile * images[6].getWidth(), 0, 20);
            } while (++tile < tileCount);
            int topBandHeight = images[6].getHeight();
            g.setColor(0, 0, 0);
            // Anchor 17 is TOP | HCENTER.
            g.drawImage(images[0], screenWidth >> 1, topBandHeight, 17);
            int logoBottom = topBandHeight + images[0].getHeight();
            logoBottom += 2;
            int menuY = logoBottom + (screenHeight - logoBottom - 3 * (font.getHeight() + 3)) / 2;
            g.drawImage(images[24], screenWidth * 1 / 8, menuY, 17);
            g.drawImage(images[24], screenWidth * 7 / 8, menuY, 17);
            g.setColor(0, 0, 0);
            // Shows the selected entry between arrows; an index outside 0 to 3 shows nothing.
            switch (menuIndex) {
                case 0:
                    drawCenteredText(new StringBuffer().append("< ").append(menuItems[0]).append(" >").toString(), menuY, g);
                    break;
                case 1:
                    drawCenteredText(new StringBuffer().append("< ").append(menuItems[1]).append(" >").toString(), menuY, g);
                    break;
                case 2:
                    drawCenteredText(new StringBuffer().append("< ").append(menuItems[2]).append(" >").toString(), menuY, g);
                    break;
                case 3:
                    drawCenteredText(new StringBuffer().append("< ").append(menuItems[3]).append(" >").toString(), menuY, g);
                    break;
                default:
                    break;
            }
            int scoreY = menuY + font.getHeight() + 3;
            // Adding 100000 and dropping the first digit pads to five digits: 420 gives 100420 and
            // then 00420.
            drawCenteredText(new StringBuffer().append(labels[28]).append(": ").append(String.valueOf(100000 + state[10]).substring(1)).toString(), scoreY, g);
            int copyrightY = scoreY + font.getHeight() + 3;
            drawCenteredText(labels[0], copyrightY, g);
            // The text box is four font lines high and centred vertically. It shows visibleLines
            // lines of page scrollIndex, then sets visibleLines to 0, so updateGame must set it
            // again before the next draw.
            if (aboutOpen || helpOpen) {
                int boxHeight = 4 * font.getHeight() - 2;
                int boxTop = screenHeight - boxHeight >> 1;
                g.setColor(182, 109, 85);
                g.drawRect(7, boxTop, screenWidth - 14, boxHeight);
                g.drawRect(9, boxTop + 2, screenWidth - 18, boxHeight - 4);
                g.setColor(219, 146, 0);
                g.drawRect(8, boxTop + 1, screenWidth - 16, boxHeight - 2);
                g.setColor(109, 36, 0);
                g.drawRect(10, boxTop + 3, screenWidth - 20, boxHeight - 6);
                g.setColor(0, 109, 0);
                g.fillRect(11, boxTop + 4, screenWidth - 20, boxHeight - 7);
                int textY = boxTop + font.getHeight() / 2;
                g.setColor(146, 255, 255);
                for (int line = 0; line < visibleLines; line++) {
                    g.drawString(textLines[scrollIndex * 3 + line], screenWidth >> 1, textY + font.getHeight() * line, 17);
                }
                visibleLines = 0;
            }
        } else if ((state[0] & 2) != 0) {
            // Stage index 2 has its own backdrop: a dark fill with a wrapping band of images[6]
            // and images[5]. The other stages use an orange fill with the four columns and
            // images[4].
            if (state[27] == 2) {
                g.setColor(73, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
                // state[47] is the backdrop offset, 0 to 120, moved left by the scroll speed in
                // updateGame.
                int scrollX = state[47];
                int tileIndex = 0;
                int tileTotal = getWidth() / images[6].getWidth() + 1;
                do {
                    g.drawImage(images[6], scrollX, 0, 20);
                    // When a tile drawn at or right of 0 runs past the right edge, the next draw
                    // jumps back by screenWidth to fill the gap on the left without counting a
                    // tile. Drawing stops once tileTotal tiles are counted.
                    if (scrollX >= 0 && scrollX + images[6].getWidth() > screenWidth) {
                        scrollX -= screenWidth;
                    } else {
                        tileIndex++;
                        scrollX += images[6].getWidth();
                    }
                } while (tileIndex < tileTotal);
                // state[33] is a backdrop sprite x in 240-high units, doubled and scaled;
                // updateGame wraps it from below -40 back to 120.
                g.drawImage(images[5], scaleToScreen(state[33] * 2), screenHeight - bottomBarHeight >> 1, 20);
            } else {
                g.setColor(233, 144, 0);
                g.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
                int column = 0;
                do {
                    // Even columns sit at y 24 and odd ones lower: on a 208-high screen, (12 + 20)
                    // * 2 = 64.
                    g.drawImage(images[10], columnX[column], (12 + screenHeight / 10 * (column % 2)) * 2, 20);
                } while (++column < 4);
                g.drawImage(images[4], scaleToScreen(state[33] * 2), screenHeight - bottomBarHeight - images[7].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Ground strip of images[7] along the top of the HUD bar, wrapped the same way from
            // state[47]. The extra tile after the loop covers the right edge.
            int scrollX = state[47];
            int tileIndex = 0;
            do {
                g.drawImage(images[7], scrollX, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
                if (scrollX >= 0 && scrollX + images[7].getWidth() > screenWidth) {
                    scrollX -= screenWidth;
                } else {
                    tileIndex++;
                    scrollX += images[7].getWidth();
                }
            } while (tileIndex <= screenWidth / images[7].getWidth() + 1);
            g.drawImage(images[7], screenWidth - images[7].getWidth(), screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
            int obstacleIndex = 0;
            do {
                // The game thread can clear a slot while this frame is drawn, so each slot is
                // read once.
                int[] obstacle = obstacles[obstacleIndex];
                if (obstacle != null) {
                    // A kind-27 obstacle in mode 1 that has not fired yet carries an images[30]
                    // sprite drawn above it. Once moveObjects fires it, a real kind-30 obstacle
                    // takes over.
                    if (obstacle[3] == 27 && obstacle[5] == 1 && obstacle[7] == 0) {
                        g.drawImage(images[30], obstacle[1] + 2, screenHeight - bottomBarHeight - images[7].getHeight() - (72 - obstacle[2] + 12) - images[30].getHeight(), 20);
                    }
                    // Kind 30 between y 30 and 42 is drawn 6 pixels higher. The image is
                    // images[kind + frame], so a kind-30 object with frame -1 shows images[29].
                    if (obstacle[3] == 30 && (obstacle[2] <= 42 && obstacle[2] >= 30)) {
                        g.drawImage(images[obstacle[3] + obstacle[4]], obstacle[1], screenHeight - bottomBarHeight - images[7].getHeight() - (72 - obstacle[2]) - images[obstacle[3] + obstacle[4]].getHeight() - 6, 20);
                    } else {
                        g.drawImage(images[obstacle[3] + obstacle[4]], obstacle[1], screenHeight - bottomBarHeight - images[7].getHeight() - (72 - obstacle[2]) - images[obstacle[3] + obstacle[4]].getHeight(), 20);
                    }
                }
                obstacleIndex++;
            } while (obstacleIndex < obstacles.length);
            g.setColor(0, 0, 0);
            int itemIndex = 0;
            do {
                int[] item = items[itemIndex];
                if (item != null) {
                    // A hole is drawn as a black gap cut into the ground strip. Any other item is
                    // drawn as a ground tile raised 80 - y above it.
                    if (item[3] == 33) {
                        g.fillRect(item[1], screenHeight - bottomBarHeight - images[7].getHeight(), images[7].getWidth(), images[7].getHeight());
                    } else {
                        g.drawImage(images[7], item[1], screenHeight - bottomBarHeight - (80 - item[2]) - images[7].getHeight() * 2, 20);
                    }
                }
                itemIndex++;
            } while (itemIndex < items.length);
            // Clear phase (4). Once the hero has slid to x 18, state[54] counts down from 20 and
            // each threshold reveals the next part of the bonus panel: the frame at 20, the energy
            // bonus at 18, the item bonus at 13, the total at 8, the second end image at 3 and the
            // sparkles at 0.
            if (state[13] == 4) {
                if (state[34] == 18) {
                    if (state[54] <= 20) {
                        g.setColor(182, 36, 0);
                        g.drawRect(screenWidth / 9, (screenHeight - bottomBarHeight) / 6, screenWidth * 7 / 9, (screenHeight - bottomBarHeight) * 3 / 6);
                        g.drawRect(screenWidth / 9 - 1, (screenHeight - bottomBarHeight) / 6 + 1, screenWidth * 7 / 9 + 2, (screenHeight - bottomBarHeight) * 3 / 6 - 2);
                        g.setColor(255, 219, 0);
                        g.drawRect(screenWidth / 9 + 2, (screenHeight - bottomBarHeight) / 6 + 2, screenWidth * 7 / 9 - 4, (screenHeight - bottomBarHeight) * 3 / 6 - 4);
                        g.drawRect(screenWidth / 9 + 1, (screenHeight - bottomBarHeight) / 6 + 3, screenWidth * 7 / 9 - 2, (screenHeight - bottomBarHeight) * 3 / 6 - 6);
                        g.drawRect(screenWidth / 9 + 2, (screenHeight - bottomBarHeight) / 6 + 4, screenWidth * 7 / 9 - 2, (screenHeight - bottomBarHeight) * 3 / 6 - 6);
                        g.fillRect(screenWidth / 9 + 3, (screenHeight - bottomBarHeight) / 6 + 5, screenWidth * 7 / 9 - 4, (screenHeight - bottomBarHeight) * 3 / 6 - 6);
                    }
                    g.setColor(0, 0, 0);
                    if (state[54] <= 18) {
                        // Energy bonus is energy * 100, padded to five digits; 60 energy shows
                        // 06000.
                        drawCenteredText(new StringBuffer().append(labels[34]).append(String.valueOf(100000 + state[20] * 100).substring(1)).toString(), (screenHeight - bottomBarHeight) / 6 + 5, g);
                    }
                    if (state[54] <= 13) {
                        // Anchor 24 is TOP | RIGHT, so the item icon ends where the bonus text
                        // starts. That x centres a width of five 'O' and three '0' characters.
                        g.drawImage(images[24], screenWidth - font.charWidth('O') * 5 - font.charWidth('0') * 3 >> 1, (screenHeight - bottomBarHeight) / 3 + 2, 24);
                        // Item bonus is the count in state[45] times 500.
                        g.drawString(new StringBuffer().append(labels[36]).append(state[45]).append("= ").append(String.valueOf(100000 + state[45] * 500).substring(1)).toString(), screenWidth - font.charWidth('O') * 5 - font.charWidth('0') * 3 >> 1, (screenHeight - bottomBarHeight) / 3 + 2, 20);
                    }
                    if (state[54] <= 8) {
                        g.setColor(182, 36, 0);
                        // state[55] is the total set by updateGame when the final stage ends.
                        drawCenteredText(new StringBuffer().append(labels[35]).append(String.valueOf(100000 + state[55]).substring(1)).toString(), (screenHeight - bottomBarHeight) / 2 - 2, g);
                    }
                    if (state[54] <= 3) {
                        g.drawImage(images[9], screenWidth - images[9].getWidth() - 4, screenHeight - bottomBarHeight - images[7].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawImage(images[8], screenWidth - images[9].getWidth() - 4, screenHeight - bottomBarHeight - images[7].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (state[54] <= 0) {
                        // Five sparkle points, each computed at half scale and doubled at draw
                        // time, so every point lands on an even pixel.
                        int[][] positions = {{screenWidth - images[9].getWidth() - 4 >> 1, screenHeight - bottomBarHeight - images[7].getHeight() >> 1}, {screenWidth - images[9].getWidth() * 2 / 3 - 4 >> 1, screenHeight - bottomBarHeight - images[7].getHeight() - images[9].getHeight() >> 1}, {screenWidth - 4 >> 1, screenHeight - bottomBarHeight - images[7].getHeight() - images[9].getHeight() >> 1}, {screenWidth - 4 >> 1, screenHeight - bottomBarHeight - images[7].getHeight() >> 1}, {screenWidth - images[9].getWidth() / 2 - 4 >> 1, screenHeight - bottomBarHeight - images[7].getHeight() - images[9].getHeight() / 2 >> 1}};
                        for (int spot = 0; spot < positions.length; spot++) {
                            // (state[2] >> 2) & 1 flips every four frames. Even-numbered points
                            // show images[31] while odd ones show images[12], and then they swap.
                            if ((state[2] >> 2 & 1) == (spot & 1)) {
                                g.drawImage(images[31], positions[spot][0] * 2 - images[31].getWidth() / 2, positions[spot][1] * 2 - images[31].getHeight() / 2, 20);
                            } else {
                                g.drawImage(images[12], positions[spot][0] * 2 - images[12].getWidth() / 2, positions[spot][1] * 2 - images[12].getHeight() / 2, 20);
                            }
                        }
                    }
                } else {
                    g.drawImage(images[8], screenWidth - images[9].getWidth() - 4, screenHeight - bottomBarHeight - images[7].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (stageGoals[state[27]] * 120 + 65 > state[43] && stageGoals[state[27]] * 120 + 65 < state[43] + 240) {
                g.drawImage(images[11], scaleToScreen((stageGoals[state[27]] * 120 + 65 - state[43]) * 2), screenHeight - bottomBarHeight - images[11].getHeight() - images[7].getHeight(), 20);
            }
            // While state[56], the frames of invulnerability left, is nonzero, the hero is drawn
            // only on even frames, so it blinks.
            if (state[56] == 0 || state[2] % 2 == 0) {
                // Hero sprite images[16 + pose] at x state[34] - 6, with its bottom on the ground
                // top when state[35] is 72.
                g.drawImage(images[16 + state[36]], state[34] - 6, screenHeight - bottomBarHeight - images[7].getHeight() - images[16].getHeight() - (72 - state[35]), 20);
                // state[44] is 0 for no held item, otherwise an image index; the icon is centred
                // on the hero's front edge.
                if (state[13] != 4 && state[44] != 0) {
                    g.drawImage(images[state[44]], state[34] - 6 + images[16 + state[36]].getWidth() - (images[state[44]].getWidth() / 2), screenHeight - bottomBarHeight - images[7].getHeight() - images[16].getHeight() - (72 - state[35]), 20);
                }
            }
            if (state[13] != 4) {
                g.drawImage(images[26], 0, 0, 20);
                // HUD item count after its icon, in black text with a white outline.
                drawOutlinedText(new StringBuffer().append(labels[36]).append(state[45]).toString(), images[26].getWidth(), 0, 0x00FFFFFF, 0, g);
            }
            g.setColor(255, 255, 255);
            int effectIndex = 0;
            do {
                int[] effect = effects[effectIndex];
                if (effect != null) {
                    // Popups rise one pixel per frame. Each frame [0] drops by 1, so 30 - [0] * 2
                    // grows by 2 and the halved offset grows by 1. Kinds 1 and 2 show 200, kind 24
                    // shows 100 and kind 25 shows 300. Hit kinds draw a spark at the hero's front
                    // rather than at the effect x.
                    switch (effect[3]) {
                        case 1:
                            drawOutlinedText(String.valueOf(200), effect[1] + images[1].getWidth(), screenHeight - bottomBarHeight - images[7].getHeight() - (176 - (effect[2] * 2 + 10 - (30 - effect[0] * 2))) / 2, 0, 0x00FFFFFF, g);
                            break;
                        case 2:
                            drawOutlinedText(String.valueOf(200), effect[1] + images[1].getWidth() - 6, screenHeight - bottomBarHeight - images[7].getHeight() - (176 - (effect[2] * 2 + 10 - (30 - effect[0] * 2))) / 2, 0, 0x00FFFFFF, g);
                            break;
                        case 7:
                        case 27:
                        case 29:
                        case 30:
                            g.drawImage(images[12], state[34] + images[16 + state[36]].getWidth() - (images[12].getWidth() / 2), screenHeight - bottomBarHeight - images[7].getHeight() - (176 - (effect[2] * 2 + 10 - (30 - effect[0] * 2))) / 2, 20);
                            break;
                        case 24:
                            drawOutlinedText(String.valueOf(100), effect[1] + images[1].getWidth(), screenHeight - bottomBarHeight - images[7].getHeight() - (176 - (effect[2] * 2 + 10 - (30 - effect[0] * 2))) / 2, 0, 0x00FFFFFF, g);
                            break;
                        case 25:
                            drawOutlinedText(String.valueOf(300), effect[1] + images[1].getWidth(), screenHeight - bottomBarHeight - images[7].getHeight() - (176 - (effect[2] * 2 + 10 - (30 - effect[0] * 2))) / 2, 0, 0x00FFFFFF, g);
                            break;
                        default:
                            break;
                    }
                }
                effectIndex++;
            } while (effectIndex < effects.length);
            if (state[12] != 0)//pause state
            {
                // Pause panel, as wide as the PAUSE text plus 20 pixels and half of four font
                // lines high, centred above the ground.
                int panelHeight = 4 * font.getHeight() - 2;
                int panelTop = screenHeight - bottomBarHeight - images[7].getHeight() - panelHeight / 2 >> 1;
                int textWidth = 0;
                for (int ci = 0; ci < labels[25].length(); ci++) {
                    textWidth += font.charWidth(labels[25].charAt(ci));
                }
                int panelWidth = textWidth + 20;
                g.setColor(182, 109, 85);
                g.drawRect((screenWidth - panelWidth) / 2, panelTop, panelWidth, panelHeight >> 1);
                g.drawRect((screenWidth - panelWidth) / 2 + 2, panelTop + 2, panelWidth - 4, panelHeight - 4 >> 1);
                g.setColor(219, 146, 0);
                g.drawRect((screenWidth - panelWidth) / 2 + 1, panelTop + 1, panelWidth - 2, panelHeight - 2 >> 1);
                g.setColor(109, 36, 0);
                g.drawRect((screenWidth - panelWidth) / 2 + 3, panelTop + 3, panelWidth - 6, panelHeight - 6 >> 1);
                g.setColor(0, 109, 0);
                g.fillRect((screenWidth - panelWidth) / 2 + 4, panelTop + 4, panelWidth - 8, panelHeight - 7 >> 1);
                drawCenteredOutlinedText(labels[25], panelTop + panelHeight / 4 - font.getHeight() / 2, 0, 0x00FFFFFF, g);
            }
            // Pre-stage banner. While state[54] counts down from 30 it shows FINAL STAGE on stage
            // index 2 or STAGE n with n = index + 1, then images[13] for the last 14 frames.
            if (state[13] == 1 && state[54] != 0) {
                if (state[54] < 15) {
                    g.drawImage(images[13], screenWidth >> 1, screenHeight - bottomBarHeight - images[7].getHeight() + images[13].getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (state[27] == 2) {
                    drawCenteredOutlinedText(labels[39], screenHeight - bottomBarHeight - images[7].getHeight() >> 1, 0x006D0000, 0x00FFFF55, g);
                } else {
                    drawCenteredOutlinedText(new StringBuffer().append(labels[29]).append(state[27] + 1).toString(), screenHeight - bottomBarHeight - images[7].getHeight() >> 1, 0x006D0000, 0x00FFFF55, g);
                }
            } else if (state[13] == 6) {
                g.drawImage(images[14], screenWidth >> 1, screenHeight - bottomBarHeight - images[7].getHeight() + images[14].getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (state[13] == 3 && state[54] == 0) {
                g.drawImage(images[15], screenWidth >> 1, screenHeight - bottomBarHeight - images[7].getHeight() + images[15].getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // HUD bar: the fill, two dark frames and a light inner panel.
            g.setColor(182, 36, 0);
            g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
            g.setColor(146, 36, 0);
            g.drawRect(2, screenHeight - bottomBarHeight + 2, screenWidth - 6, bottomBarHeight - 6);
            g.drawRect(1, screenHeight - bottomBarHeight + 3, screenWidth - 4, bottomBarHeight - 4);
            g.setColor(219, 146, 0);
            g.drawRect(4, screenHeight - bottomBarHeight + 4, screenWidth - 10, bottomBarHeight - 10);
            g.drawRect(4, screenHeight - bottomBarHeight + 5, screenWidth - 12, bottomBarHeight - 12);
            g.fillRect(4, screenHeight - bottomBarHeight + 5, screenWidth - 12, bottomBarHeight - 12);
            g.setColor(0, 0, 0);
            // Black gauge track starting at 3/5 of the width.
            g.fillRect(screenWidth * 3 / 5 - 7, screenHeight - bottomBarHeight / 2 - bottomBarHeight / 6, screenWidth * 2 / 5, bottomBarHeight / 3);
            // 3 * energy / 101 splits energy 0 to 100 into tiers: 0 to 33 gives 0, 34 to 67 gives
            // 1, and 68 to 100 gives 2. Tier 0 outside the clear phase blinks the gauge through
            // three colours, changing every two frames; energy 0 shows a black box instead.
            if (3 * state[20] / 101 == 0 && state[13] != 4) {
                if (state[20] == 0) {
                    g.setColor(0, 0, 0);
                    g.fillRect(6, screenHeight - bottomBarHeight / 2 - images[21].getHeight() / 2, images[21].getWidth(), images[21].getHeight());
                } else {
                    g.setColor(0x0000FF00);
                    tintColors = new int[]{0x00FFFFFF, 0x00FFDB55, 0x00FF49AA};
                    g.setColor(tintColors[(state[2] >> 1) % 3]);
                    // Fill width scales with energy: (2/5 of the width - 2) * energy / 100.
                    g.fillRect(screenWidth * 3 / 5 - 5, screenHeight - bottomBarHeight / 2 - bottomBarHeight / 6 + 2, (screenWidth * 2 / 5 - 2) * state[20] / 100, bottomBarHeight / 3 - 2);
                    g.fillRect(6, screenHeight - bottomBarHeight / 2 - images[21].getHeight() / 2, images[21].getWidth(), images[21].getHeight());
                }
                if (state[35] >= 84)//bottom line
                {
                    // Face image by tier is images[23 - tier], from 23 for tier 0 down to 21 for
                    // tier 2. In tier 0 it is drawn only while the hero's y is 84 or more.
                    g.drawImage(images[23 - 3 * state[20] / 101], 6, screenHeight - bottomBarHeight / 2 + images[21].getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                // Tiers 1 and 2, or any tier in the clear phase, get a solid red gauge and a
                // tier-coloured box.
                g.setColor(0x00DB0000);
                g.fillRect(screenWidth * 3 / 5 - 5, screenHeight - bottomBarHeight / 2 - bottomBarHeight / 6 + 2, (screenWidth * 2 / 5 - 4) * state[20] / 100, bottomBarHeight / 3 - 4);
                tintColors = new int[]{0x00FFB6AA, 0x00B6FF55, 0x00B6FFFF};
                g.setColor(tintColors[3 * state[20] / 101]);
                g.fillRect(6, screenHeight - bottomBarHeight / 2 - images[21].getHeight() / 2, images[21].getWidth(), images[21].getHeight());
                g.drawImage(images[23 - 3 * state[20] / 101], 6, screenHeight - bottomBarHeight / 2 + images[21].getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setColor(0, 0, 0);
            int labelWidth = 0;
            // LIFE is right-aligned to end just left of the gauge, measured character by
            // character.
            for (int ch = 0; ch < labels[37].length(); ch++) {
                labelWidth += font.charWidth(labels[37].charAt(ch));
            }
            g.drawString(labels[37], screenWidth * 3 / 5 - 9 - labelWidth, screenHeight - bottomBarHeight / 2 - font.getHeight() / 2, 20);
            g.setColor(0x00FFFFFF);
            // Score in five digits in the top right corner.
            g.drawString(new StringBuffer().append(labels[38]).append(String.valueOf(100000 + state[8]).substring(1)).toString(), screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
            // Closing curtain at the end of the final stage: four bands 60 units apart, each
            // growing 10 units taller per step of state[57]. At 6 each band is 60 high, so
            // together they cover the full 240-unit height.
            if (state[13] == 3 && state[57] != 0) {
                g.setColor(0, 0, 0);
                int band = 0;
                do {
                    g.fillRect(0, scaleToScreen(band * 30 * 2), screenWidth, scaleToScreen(state[57] * 5 * 2));
                } while (++band < 4);
            }
        }
        if ((state[0] & 0x80) != 0)//confirmation dialog
        {
            g.setColor(0, 0, 0);
            // On the title the dialog bit shows only the Yes and No soft keys. In game, a RETURN
            // TO MENU? box is drawn above the ground, at least as wide as images[14].
            if ((state[0] & 1) == 0) {
                int boxHeight = 4 * font.getHeight() - 2;
                int boxTop = screenHeight - bottomBarHeight - images[7].getHeight() - boxHeight / 2 >> 1;
                int textWidth = 0;
                for (int ci = 0; ci < labels[40].length(); ci++) {
                    textWidth += font.charWidth(labels[40].charAt(ci));
                }
                int boxWidth = textWidth + 20;
                if (images[14].getWidth() > boxWidth) {
                    boxWidth = images[14].getWidth();
                }
                g.setColor(182, 109, 85);
                g.drawRect((screenWidth - boxWidth) / 2, boxTop, boxWidth, boxHeight >> 1);
                g.drawRect((screenWidth - boxWidth) / 2 + 2, boxTop + 2, boxWidth - 4, boxHeight - 4 >> 1);
                g.setColor(219, 146, 0);
                g.drawRect((screenWidth - boxWidth) / 2 + 1, boxTop + 1, boxWidth - 2, boxHeight - 2 >> 1);
                g.setColor(109, 36, 0);
                g.drawRect((screenWidth - boxWidth) / 2 + 3, boxTop + 3, boxWidth - 6, boxHeight - 6 >> 1);
                g.setColor(0, 109, 0);
                g.fillRect((screenWidth - boxWidth) / 2 + 4, boxTop + 4, boxWidth - 8, boxHeight - 7 >> 1);
                drawCenteredOutlinedText(labels[40], boxTop + boxHeight / 4 - font.getHeight() / 2, 0, 0x00FFFFFF, g);
            }
        }
        if (state[0] != 0x40)//not loading
        {
            g.translate(0, 0);
            // buttonImage is a strip of square icons, each as wide as the image is high. The clip
            // leaves one square in the bottom-left corner, and the strip is drawn shifted left by
            // n squares to show icon n: Continue and Start 0, Pause and Replay 1, Return 2, Select
            // and Yes 3, No 4, Menu 5.
            if (!leftSoftLabel.equals("")) {
                g.setClip(0, screenHeight - buttonImage.getHeight(), buttonImage.getHeight(), screenHeight);
                // Select is tested in its own if ahead of the chain; that text matches nothing in
                // the chain.
                if (leftSoftLabel.equals(labels[6]))//select
                {
                    g.drawImage(buttonImage, -3 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                }
                if (leftSoftLabel.equals(labels[7]))//pause
                {
                    g.drawImage(buttonImage, -1 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[8]))//menu
                {
                    g.drawImage(buttonImage, -5 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[9]))//continue
                {
                    g.drawImage(buttonImage, 0, screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[10]))//yes
                {
                    g.drawImage(buttonImage, -3 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[11]))//no
                {
                    g.drawImage(buttonImage, -4 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[13]))//replay
                {
                    g.drawImage(buttonImage, -1 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[31]))//return
                {
                    g.drawImage(buttonImage, -2 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                } else if (leftSoftLabel.equals(labels[12]))//start
                {
                    g.drawImage(buttonImage, 0, screenHeight - buttonImage.getHeight(), 20);
                }
            }
            if (!rightSoftLabel.equals("")) {
                g.translate(0, 0);
                if (!rightSoftLabel.equals("")) {
                    // The right corner uses the same icon numbers: x = screenWidth - (n + 1) *
                    // size puts icon n inside the clipped square.
                    g.setClip(screenWidth - buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), screenWidth, screenHeight);
                    if (rightSoftLabel.equals(labels[6]))//select
                    {
                        g.drawImage(buttonImage, screenWidth - 4 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    }
                    if (rightSoftLabel.equals(labels[7]))//pause
                    {
                        g.drawImage(buttonImage, screenWidth - 2 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[8]))//menu
                    {
                        g.drawImage(buttonImage, screenWidth - 6 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[9]))//continue
                    {
                        g.drawImage(buttonImage, screenWidth - buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[10]))//yes
                    {
                        g.drawImage(buttonImage, screenWidth - 4 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[11]))//no
                    {
                        g.drawImage(buttonImage, screenWidth - 5 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[13]))//replay
                    {
                        g.drawImage(buttonImage, screenWidth - buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[31]))//return
                    {
                        g.drawImage(buttonImage, screenWidth - 3 * buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    } else if (rightSoftLabel.equals(labels[12]))//start
                    {
                        g.drawImage(buttonImage, screenWidth - buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 20);
                    }
                }
            }
        }
    }

    /**
     * Fills a pale band given in 240-unit coordinates, then clears state[7], saves the scores and
     * sets state[15]. If anything in the try throws, the Yes and No labels and the dialog bit are
     * set instead.
     */
    public void drawGameOver(Graphics g) {
        g.setColor(255, 255, 170);
        g.fillRect(scaleToScreen(0), scaleToScreen(70), scaleToScreen(240), scaleToScreen(60));
        g.setColor(218, 72, 0);
        try {
            state[7] = 0;
            saveScores(1);
            state[15] = 1;
        } catch (Exception ex) {
            setSoftLabels(keyA, labels[10], keyB, labels[11]);
            state[0] |= 0x80;
            repaint();
            ex.printStackTrace();
        }
    }

    /**
     * New game on the stage already in state[27]: score, item count and held item are cleared,
     * then the stage is set up.
     */
    public void resetGame() {
        state[8] = 0;
        state[45] = 0;
        state[44] = 0;
        startStage();
    }

    /**
     * Puts the stage in state[27] into its start state. Hero slots: [34] x starts at -24 off the
     * left edge, [35] y at 72 on the ground, [36] pose, [40] gravity while airborne, [41] vertical
     * speed. Other slots: [20] energy 100, [37] scroll speed with [48] its target, [43] distance,
     * [56] invulnerability, [46] stun timer. mapData must already be loaded.
     */
    public void startStage() {
        state[48] = 5;
        state[37] = state[48];
        state[57] = 0;
        state[47] = 0;
        state[20] = 100;
        state[12] = 0;
        state[33] = 120;
        state[34] = -24;
        state[35] = 72;
        state[36] = 0;
        state[40] = 0;
        state[41] = 0;
        state[46] = 0;
        state[52] = 0;
        state[56] = 0;
        state[43] = 0;
        // Fresh 60-slot arrays drop every object of the previous stage.
        obstacles = new int[60][];
        items = new int[60][];
        effects = new int[60][];
        spawnLists = new int[2][][];
        // Copies the map bytes as unsigned ints, so entries can be nulled and their x rewritten
        // without touching mapData.
        for (int listIndex = 0; listIndex < spawnLists.length; listIndex++) {
            spawnLists[listIndex] = new int[mapData[state[27]][listIndex].length][];
            for (int entry = 0; entry < spawnLists[listIndex].length; entry++) {
                spawnLists[listIndex][entry] = new int[mapData[state[27]][listIndex][entry].length];
                for (int field = 0; field < spawnLists[listIndex][entry].length; field++) {
                    spawnLists[listIndex][entry][field] = mapData[state[27]][listIndex][entry][field] & 0xff;
                }
                // Obstacle y values other than 72 are pulled up by (6 - y / 12) * 4: 48 becomes 48
                // - 8 = 40, while 72 stays on the ground.
                if (listIndex == 0 && spawnLists[listIndex][entry][2] != 72) {
                    spawnLists[listIndex][entry][2] -= (6 - spawnLists[listIndex][entry][2] / 12) * 4;
                }
                // Items are pulled up 4 more. For 60 the factor is 1, so 60 - (4 + 4) = 52; 84
                // gives -4 + 4 = 0 and stays at 84.
                if (listIndex == 1) {
                    spawnLists[listIndex][entry][2] -= (6 - spawnLists[listIndex][entry][2] / 12) * 4 + 4;
                }
            }
        }
        // Phase 1 (pre-stage) in mode 2 (in game). The soft keys stay empty until the hero has
        // walked in.
        state[13] = 1;
        state[0] = 2;
        setSoftLabels(-1, "", -1, "");
        soundPlayer.playTrack(0, -1);
    }

    /**
     * One frame of game logic, called only from runGameLoop. The dialog bit 0x80 is handled first,
     * then the title (mode bit 1), then the stage (bit 2). A stage moves through the phases in
     * state[13]: 1 walk-in, 0 play, 3 stage end, 4 clear after the final stage, 6 game over. Most
     * stage paths sleep 20 ms and request a repaint before returning.
     */
    public final void updateGame() throws Exception {
        // The hi-score follows the live score, and the flag makes the next dialog frame save it.
        if (state[8] > state[10]) {
            state[10] = state[8];
            newHiScore = true;
        }
        if (state[13] == 1)// pre game
        {
        }
        if (state[1] == 2) {
            state[1] = 0;
            repaint();
        }
        // While the dialog is open nothing else updates; the keys only close it or leave.
        if ((state[0] & 0x80) != 0) {
            if (newHiScore) {
                saveScores(1);
                newHiScore = false;
            }
            if ((state[0] & 1) != 0) {
                // On the title screen the dialog closes on either soft key. Only the right key
                // (keyA) also calls drawGameOver, which writes the scores.
                if ((state[3] & (keyA | keyB)) != 0) {
                    setSoftLabels(-1, labels[4 + state[17]], keyB, labels[6]);
                    state[0] = 1;
                    if ((state[3] & keyA) != 0) {
                        drawGameOver(currentGraphics);
                    }
                    keyState = keyNone;
                    repaint();
                }
            } else {
                // Right soft (Yes) stops the music and goes to the title.
                if ((state[3] & keyA) != 0) {
                    soundPlayer.stopPlayer();
                    setSoftLabels(-1, labels[4 + state[17]], keyB, labels[6]);
                    state[0] = 1;
                    keyState = keyNone;
                    repaint();
                } else {
                    if ((state[3] & keyB) != 0) {
                        String label;
                        if (state[13] == 4) {
                            label = labels[8];
                        } else if (state[13] == 3) {
                            label = labels[12];
                        } else if (state[13] == 6) {
                            label = labels[13];
                        } else {
                            label = labels[7];
                        }
                        // The left key (keyB) cancels the dialog and restores the right label that
                        // fits the current game state: menu on clear, start between stages, replay
                        // after game over, and pause otherwise.
                        setSoftLabels(keyA, label, keyB, labels[8]);
                        state[0] &= ~0x80;
                        keyState = keyNone;
                        repaint();
                    }
                }
            }
        } else if ((state[0] & 1) != 0) {
            // Help box: fire or left soft closes it, and up/left or down/right pages within 0 to
            // maxScroll. The last page shows the leftover lines, or three when the count divides
            // evenly: seven lines end with one line on page 2, six with three lines on page 1.
            if (helpOpen) {
                if ((state[3] & (keyFire | keyB)) != 0) {
                    helpOpen = false;
                    setSoftLabels(-1, "", keyB, labels[6]);
                }
                if ((state[3] & (keyLeft | keyUp)) != 0) {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : 0;
                }
                if ((state[3] & (keyRight | keyDown)) != 0) {
                    scrollIndex = scrollIndex < maxScroll ? scrollIndex + 1 : maxScroll;
                }
                if (scrollIndex == maxScroll) {
                    visibleLines = textLines.length % 3;
                } else {
                    visibleLines = 3;
                }
                visibleLines = visibleLines == 0 ? 3 : visibleLines;
                keyState = keyNone;
                repaint();
            } else if (aboutOpen) {
                if ((state[3] & (keyFire | keyB)) != 0) {
                    aboutOpen = false;
                    setSoftLabels(-1, "", keyB, labels[6]);
                    keyState = keyNone;
                }
                if ((state[3] & (keyLeft | keyUp)) != 0) {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : 0;
                }
                if ((state[3] & (keyRight | keyDown)) != 0) {
                    scrollIndex = scrollIndex < maxScroll ? scrollIndex + 1 : maxScroll;
                }
                if (scrollIndex == maxScroll) {
                    visibleLines = textLines.length % 3;
                } else {
                    visibleLines = 3;
                }
                visibleLines = visibleLines == 0 ? 3 : visibleLines;
                keyState = keyNone;
                repaint();
            } else {
                // Up or left moves the selection back and down or right moves it forward, wrapping
                // between 0 and 3.
                if ((state[3] & keyUp) != 0) {
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 3;
                    keyState = keyNone;
                    repaint();
                } else {
                    if ((state[3] & keyLeft) != 0) {
                        menuIndex = menuIndex > 0 ? menuIndex - 1 : 3;
                        keyState = keyNone;
                        repaint();
                    }
                }
                if ((state[3] & keyDown) != 0) {
                    menuIndex = menuIndex < 3 ? menuIndex + 1 : 0;
                    keyState = keyNone;
                    repaint();
                } else {
                    if ((state[3] & keyRight) != 0) {
                        menuIndex = menuIndex < 3 ? menuIndex + 1 : 0;
                        keyState = keyNone;
                        repaint();
                    }
                }
                // Any fresh key clears state[15] and is consumed.
                if (state[3] != keyNone) {
                    state[15] = 0;
                    keyState = keyNone;
                    repaint();
                }
                // The value 1 belongs to no key mask. It appears only when keyPressed stores an
                // odd key code as it is, and while state[7] is 1 it calls drawGameOver, which
                // clears state[7] and saves.
                if ((state[3] & 1) != 0 && state[7] == 1) {
                    drawGameOver(currentGraphics);
                    repaint();
                } else {
                    // Fire or left soft picks the selected entry.
                    if ((state[3] & (keyFire | keyB)) != 0) {
                        switch (menuIndex) {
                            case 0:
                                // Game start always begins at stage index 0.
                                state[27] = 0;
                                resetGame();
                                repaint();
                                break;
                            case 1:
                                aboutOpen = true;
                                setSoftLabels(-1, "", keyB, labels[31]);
                                // Wraps to screenWidth - 20, the inside of the text box, and
                                // restarts the page state at 0.
                                textLines = wrapTextToWidth(aboutText, font, screenWidth - 20);
                                scrollIndex = 0;
                                visibleLines = 0;
                                maxScroll = (textLines.length - 1) / 3;
                                repaint();
                                break;
                            case 2:
                                helpOpen = true;
                                setSoftLabels(-1, "", keyB, labels[31]);
                                textLines = wrapTextToWidth(helpText, font, screenWidth - 20);
                                scrollIndex = 0;
                                visibleLines = 0;
                                maxScroll = (textLines.length - 1) / 3;
                                repaint();
                                break;
                            case 3:
                                main.exit();
                                break;
                            default:
                                break;
                        }
                        keyState = keyNone;
                    }
                }
            }
        } else if ((state[0] & 2) != 0)//in game
        {
            // Game over: right soft replays the current stage index with the score cleared, and
            // left soft opens the quit dialog.
            if (state[13] == 6)//game over
            {
                if ((state[3] & keyA) != 0) {
                    resetGame();
                } else {
                    if ((state[3] & keyB) != 0) {
                        state[0] |= 0x80;
                        setSoftLabels(keyA, labels[10], keyB, labels[11]);
                    }
                }
                keyState = keyNone;
                Thread.sleep(20L);
                repaint();
                return;
            }
            // Clear phase. The hero slides right 3 per frame to x 18, then state[54] counts down
            // from 20 to drive the bonus reveal. At 0 both soft keys read Menu, and either soft
            // key, fire or the key5 mask opens the quit dialog.
            if (state[13] == 4)//clear
            {
                if (state[34] == 18) {
                    if (state[54] == 0) {
                        if ((state[3] & (keyA | keyB | keyFire | key5)) != 0) {
                            state[0] |= 0x80;
                            setSoftLabels(keyA, labels[10], keyB, labels[11]);
                        }
                    } else if (--state[54] == 0) {
                        setSoftLabels(keyA, labels[8], keyB, labels[8]);
                    }
                } else if (state[34] + 3 >= 18) {
                    state[34] = 18;
                } else {
                    state[34] += 3;
                }
                keyState = keyNone;
                Thread.sleep(20L);
                repaint();
                return;
            }
            // Stage end. A jump in progress keeps falling under gravity to y 90, and the hero
            // walks right 12 per frame to x 120. Then state[54] counts down from 10; on stages 0
            // and 1, reaching 0 shows Start and Menu.
            if (state[13] == 3) {
                if (state[40] != 0)//floating state
                {
                    int heroX = state[34];
                    int heroY = state[35];
                    int targetY;
                    if (heroY + state[41] >= 90) {
                        targetY = 90;
                        state[40] = 0;
                        state[36] = 0;
                    } else {
                        targetY = heroY + state[41];
                        state[41] += state[40];
                    }
                    moveHero(heroX, targetY, 0);
                }
                if (state[34] == 120) {
                    if (state[54] == 0) {
                        // Final stage after the countdown: state[58] waits 10 frames, state[57]
                        // then grows by one per frame to 6, and state[58] waits 5 more frames.
                        // After that the clear phase starts with the hero back at -24 and
                        // state[54] at 20.
                        if (state[27] == 2) {
                            if (state[58] == 0) {
                                if (state[57] == 6) {
                                    state[54] = 20;
                                    state[58] = 10;
                                    state[34] = -24;
                                    state[35] = 72;
                                    state[36] = 0;
                                    state[13] = 4;
                                    setSoftLabels(-1, "", -1, "");
                                } else if (++state[57] == 6) {
                                    state[58] = 5;
                                }
                            } else {
                                state[58]--;
                            }
                            Thread.sleep(20L);
                            repaint();
                            return;
                        }
                        // Right soft or fire moves to the next stage; left soft opens the quit
                        // dialog.
                        if ((state[3] & (keyA | keyFire | key5)) != 0) {
                            state[27]++;
                            startStage();
                            keyState = keyNone;
                        } else {
                            if ((state[3] & keyB) != 0) {
                                state[0] |= 0x80;
                                setSoftLabels(keyA, labels[10], keyB, labels[11]);
                                keyState = keyNone;
                            }
                        }
                    } else if (--state[54] == 0) {
                        // At the end of the final stage, total = score + energy * 100 + items *
                        // 500; for example, 3000 + 60 * 100 + 2 * 500 = 10000. A new hi-score is
                        // saved, state[7] is set once it reaches 1000, and the total is added to
                        // the running total in state[9] and saved.
                        if (state[27] == 2) {
                            state[57] = 0;
                            state[58] = 10;
                            state[55] = state[8] + state[20] * 100 + state[45] * 500;
                            if (state[8] > state[10]) {
                                state[10] = state[8];
                                saveScores(1);
                                if (state[10] >= 1000) {
                                    state[7] = 1;
                                    saveScores(1);
                                }
                            }
                            state[9] += state[55];
                            saveScores(1);
                        } else {
                            setSoftLabels(keyA, labels[12], keyB, labels[8]);
                        }
                    }
                } else if (state[34] + 12 >= 120) {
                    state[34] = 120;
                } else {
                    state[34] += 12;
                }
                Thread.sleep(20L);
                repaint();
                return;
            }
            if (state[40] == 0 && state[46] == 0) {
                // state[39] holds the previous keys only on the frame they change. Releasing the
                // key that set pose 1 or 2 therefore returns the hero to pose 0, but only on the
                // ground and while not stunned.
                if ((state[39] & (keyDown | key6)) != 0) {
                    if (state[36] == 1) {
                        state[36] = 0;
                    }
                }
                if ((state[39] & (keyLeft | key4)) != 0) {
                    if (state[36] == 2) {
                        state[36] = 0;
                    }
                }
            }
            if (state[12] == 0) {
                // Columns move only while unpaused. Once a -2 step takes a column below -100 it is
                // undone, holding the column at -100.
                int column = 0;
                do {
                    if ((columnX[column] -= 2) < -100) {
                        columnX[column] += 2;
                    }
                } while (++column < 4);
            }
            if (state[13] == 1)//pre stage
            {
                // Walk-in: the hero moves 6 per frame from -24 and snaps to 24 (from 18, 18 + 6
                // reaches 24). That starts a 30-frame countdown while the backdrop scrolls; at 0
                // play begins in phase 0 with Pause and Menu shown.
                if (state[34] == 24) {
                    if (state[47] - state[37] < 0) {
                        state[47] = 120;
                    } else {
                        state[47] -= state[37];
                    }
                    if (--state[54] == 0) {
                        state[13] = 0;
                        setSoftLabels(keyA, labels[7], keyB, labels[8]);
                    }
                } else if (state[34] + 6 >= 24) {
                    state[34] = 24;
                    state[54] = 30;
                } else {
                    state[34] += 6;
                }
                Thread.sleep(20L);
                repaint();
                return;
            }
            if ((state[3] & keyA) != 0) {
                // The right soft key toggles pause. While paused, the frame ends early below, so
                // nothing moves.
                state[12] ^= 1;
                if (state[12] == 0) {
                    soundPlayer.resumePlayer();
                    setSoftLabels(keyA, labels[7], keyB, labels[8]);
                } else {
                    soundPlayer.pausePlayer();
                    setSoftLabels(keyA, labels[9], -1, "");
                }
                keyState = keyNone;
                Thread.sleep(20L);
                repaint();
                return;
            }
            // Paused: nothing moves, but the repaint still runs so the panel shows.
            if (state[12] == 1) {
                Thread.sleep(20L);
                repaint();
                return;
            }
            // Left soft opens the quit dialog during play.
            if ((state[3] & keyB) != 0) {
                state[0] |= 0x80;
                setSoftLabels(keyA, labels[10], keyB, labels[11]);
                keyState = keyNone;
                Thread.sleep(20L);
                repaint();
                return;
            }
            // Works on local copies of the hero position; moveHero applies them after the world
            // has moved.
            int heroX = state[34];
            int heroY = state[35];
            int jumpState = state[40];
            // state[46] is the stun timer; the hero obeys keys only while it is 0.
            if (state[46] == 0) {
                moveCheck:
                {
                    // On the ground, left and the down key use the press-or-repeat bits in
                    // state[5], so holding them walks on every repeat frame. A jump needs a fresh
                    // press in state[3].
                    if (jumpState == 0) {
                        // Movement: left/4 moves 6 units toward the floor of 0. Down (the 8 key)
                        // moves right, up to 96. The 6 key gives keyRight, which is not used
                        // here.
                        if ((state[5] & (keyLeft | key4)) != 0) {
                            if (heroX - 6 > 0) {
                                heroX -= 6;
                            } else {
                                heroX = 0;
                            }
                            state[36] = 2;
                        } else {
                            if ((state[5] & (keyDown | key6)) != 0) {
                                if (heroX + 6 < 96) {
                                    heroX += 6;
                                } else {
                                    heroX = 96;
                                }
                                state[36] = 1;
                            } else {
                                if ((state[3] & (keyUp | key2 | keyFire | key5)) != 0) {
                                    // A jump sets gravity 2, upward speed -8, the hold counter in
                                    // state[53] and jump pose 3.
                                    state[40] = 2;
                                    state[41] = -8;
                                    state[53] = 1;
                                    state[36] = 3;
                                } else if (heroY < 90) {
                                    int collision = checkCollision(heroX, heroY + 1, 16 + state[36]);
                                    if (collision == 1 || collision == 3) {
                                        state[40] = 2;
                                        state[41] = 8;
                                    }
                                }
                            }
                        }
                    } else {
                        // Airborne: apply the speed, landing at y 90 with gravity off and pose 0.
                        if (heroY + state[41] >= 90) {
                            heroY = 90;
                            state[40] = 0;
                            state[36] = 0;
                        } else {
                            heroY += state[41];
                        }
                        // holding jump keeps the upward speed for a few frames
                        if (state[53] != 0 && state[41] < 0 && (state[5] & (keyUp | key2 | keyFire | key5)) != 0) {
                            // The counter runs from 1 to 5 and then resets to 0. Gravity is
                            // therefore skipped on at most four frames of a held jump and cannot
                            // start skipping again until a new jump.
                            if (++state[53] == 5) {
                                state[53] = 0;
                            }
                            break moveCheck;
                        }
                        // Gravity adds 2 per frame up to 12: -8, -6, -4 and so on reaches 12 after
                        // ten frames.
                        state[41] += state[40];
                        if (state[41] > 12) {
                            state[41] = 12;
                        }
                    }
                }
                // The backdrop sprite and the backdrop offset both move left by the scroll speed
                // and wrap to 120.
                if (state[33] - state[37] < -40) {
                    state[33] = 120;
                } else {
                    state[33] -= state[37];
                }
                if (state[47] - state[37] < 0) {
                    state[47] = 120;
                } else {
                    state[47] -= state[37];
                }
                // Distance covered, which decides spawning and the stage goal.
                state[43] += state[37];
                // Order matters. Objects move and are hit-tested first, then are culled and
                // spawned, and then the hero is placed against the updated items. checkCollision
                // leaves its contact point in state[49] and state[50], so moveHero relies on its
                // own checkCollision call coming last.
                moveObjects(state[37]);
                updateSprites();
                moveHero(heroX, heroY, jumpState);
                if (state[56] != 0) {
                    state[56]--;
                }
                // On even frames the scroll speed steps 1 toward the target in state[48]. After a
                // knockback sets it to 0, it takes ten frames to return to 5.
                if (state[2] % 2 == 0) {
                    if (state[37] < state[48]) {
                        state[37]++;
                    } else if (state[37] > state[48]) {
                        state[37]--;
                    }
                }
                // Energy 0 starts a 10-frame stun that ends in game over.
                if (state[20] == 0) {
                    state[46] = 10;
                }
            } else {
                // Stunned: the world holds still with scroll 0 while effects still tick and
                // objects still spawn and cull.
                moveObjects(0);
                updateSprites();
                if (state[40] == 0) {
                    // On the ground the stun counts down. At 0 with no energy left the game ends
                    // with Replay and Menu shown; otherwise the hero stands again.
                    if (--state[46] == 0) {
                        if (state[20] == 0) {
                            state[36] = 4;
                            state[56] = 0;
                            state[13] = 6;
                            soundPlayer.stopPlayer();
                            setSoftLabels(keyA, labels[13], keyB, labels[8]);
                            return;
                        }
                        state[36] = 0;
                    }
                } else {
                    // Airborne while stunned: the hero falls with gravity, and landing at 90 sets
                    // the stunned pose 4.
                    int newY;
                    if (heroY + state[41] >= 90) {
                        newY = 90;
                        state[40] = 0;
                        state[36] = 4;
                    } else {
                        newY = heroY + state[41];
                        state[41] += state[40];
                        if (state[41] > 12) {
                            state[41] = 12;
                        }
                    }
                    moveHero(heroX, newY, state[40]);
                }
            }
            // Falling to y 84 or more, into a hole, drains all energy, stops scrolling and starts
            // the stun.
            if (state[20] != 0) {
                if (state[35] >= 84)//bottom line
                {
                    state[20] = 0;
                    state[37] = 0;
                    state[46] = 10;
                }
            }
            // Reaching goal * 120 ends the stage: phase 3, a 10-frame countdown and track 1.
            if (state[43] >= stageGoals[state[27]] * 120) {
                state[56] = 0;
                state[54] = 10;
                state[13] = 3;
                soundPlayer.playTrack(1, 1);
                setSoftLabels(-1, "", -1, "");
            }
            try {
                Thread.sleep(20L);
                repaint();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Text wrapping methods
    public static String[] wrapTextLines(String s, Font font, int maxWidth) {
        // Wraps by characters. Each character costs its width plus 1, and when the running width
        // passes maxWidth a newline goes before that character. With characters 5 wide and
        // maxWidth 20, the fourth reaches 24 and starts a new line at width 6. A null string or
        // font yields one line of error text.
        if (s == null || font == null) {
            return new String[]{new StringBuffer().append("BUG split: ").append(s).toString()};
        }
        // temp receives the newlines while chars keeps the original positions.
        StringBuffer temp = new StringBuffer(s);
        char[] chars = s.toCharArray();
        int count = chars.length;
        int lineWidth = 0;
        int lineCount = 0;
        // Counts newlines added, mapping an index in chars to the growing buffer.
        int inserted = 0;
        for (int i = 0; i < count; i++) {
            if (chars[i] == '\n') {
                lineWidth = 0;
                lineCount++;
            } else {
                lineWidth += font.charWidth(chars[i]) + 1;
                if (lineWidth > maxWidth) {
                    temp.insert(i + inserted, '\n');
                    lineCount++;
                    lineWidth = font.charWidth(chars[i]) + 1;
                    inserted++;
                }
            }
        }
        // Counts the final line and appends a trailing newline, so splitLines gets one delimiter
        // per line: ab becomes ab followed by a newline and splits into the single line ab.
        lineCount++;
        temp.append('\n');
        return splitLines(temp.toString(), '\n', lineCount);
    }

    /**
     * Wraps at word boundaries. maxWidth is first cut by 5, and a result below 10 returns null, as
     * does a null string or font. Widths are added a word at a time: at each space the text from
     * wordStart up to the space is measured, and wordStart then moves to that space, so the next
     * word's measure includes its leading space.
     */
    public static String[] wrapTextToWidth(String s, Font font, int maxWidth) {
        if (s == null || font == null) {
            return null;
        }
        maxWidth -= 5;
        if (maxWidth < 10) {
            return null;
        }
        StringBuffer temp = new StringBuffer(s);
        char[] chars = s.toCharArray();
        int length = chars.length;
        int lineWidth = 0;
        int lineCount = 0;
        int inserted = 0;
        int wordStart = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] == '\n') {
                lineWidth = 0;
                wordStart = i + 1;
                lineCount++;
            } else {
                if (chars[i] == ' ') {
                    lineWidth += font.stringWidth(new String(chars, wordStart, i - wordStart));
                }
                // The last word has no trailing space, so it is measured at the final character.
                if (i == length - 1) {
                    lineWidth += font.stringWidth(new String(chars, wordStart, i - wordStart + 1));
                }
                // On overflow the character at wordStart, the space before the word, is replaced
                // by a newline. That keeps the buffer length, so inserted is unchanged, and the
                // moved word becomes the new line width.
                if (lineWidth > maxWidth) {
                    temp = temp.deleteCharAt(wordStart + inserted).insert(wordStart + inserted, '\n');
                    lineCount++;
                    lineWidth = font.stringWidth(new String(chars, wordStart, i - wordStart));
                    // A word wider than a line on its own is cut wherever its prefix passes
                    // maxWidth. These cuts add real newlines and so advance inserted.
                    if (lineWidth > maxWidth) {
                        for (int j = wordStart; j < i; j++) {
                            if (font.stringWidth(new String(chars, wordStart, j - wordStart)) > maxWidth) {
                                lineCount++;
                                temp = temp.insert(j + inserted - 1, '\n');
                                wordStart = j - 1;
                                inserted++;
                            }
                        }
                    }
                }
                if (chars[i] == ' ') {
                    wordStart = i;
                }
            }
        }
        lineCount++;
        temp.append('\n');
        return splitLines(temp.toString(), '\n', lineCount);
    }

    /**
     * Splits s at the delimiter into exactly estimatedLines strings. When estimatedLines is 0 or
     * less, it first counts the delimiters and adds one. With fewer delimiters than lines, each
     * extra entry receives the whole remaining text.
     */
    public static String[] splitLines(String s, char delimiter, int estimatedLines) {
        int start;
        if (estimatedLines <= 0) {
            estimatedLines = 1;
            for (start = -1; (start = s.indexOf(delimiter, start + 1)) >= 0; estimatedLines++) {
            }
            if (estimatedLines < 0) {
                return new String[]{s};
            }
        }
        String[] result = new String[estimatedLines];
        for (int i = 0; i < estimatedLines; i++) {
            // Each pass peels off the text before the next delimiter and keeps the rest for the
            // next entry.
            start = s.indexOf(delimiter);
            if (start == -1) {
                result[i] = s;
            } else {
                result[i] = s.substring(0, start);
                s = s.substring(start + 1);
            }
        }
        return result;
    }

    // Collision detection
    private final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Overlap holds on an axis when an edge of either rectangle falls inside the other's span.
        // The right-edge test uses >=, so rectangles that only touch count: x 0 to 10 and x 10 to
        // 20 overlap because x1w = 10 lies in [10, 20).
        int x1w = x1 + w1;
        int y1h = y1 + h1;
        int x2w = x2 + w2;
        int y2h = y2 + h2;
        return ((x2 >= x1 && x2 < x1w) || (x2w >= x1 && x2w < x1w) || (x1 >= x2 && x1 < x2w) || (x1w >= x2 && x1w < x2w))
                && ((y2 >= y1 && y2 < y1h) || (y2h >= y1 && y2h < y1h) || (y1 >= y2 && y1 < y2h) || (y1h >= y2 && y1h < y2h));
    }

    /**
     * Three passes per frame: tick effects and cull objects, spawn obstacles from list 0, then
     * spawn items from list 1. Each pass catches and prints its own exception, so a fault in one
     * does not stop the others.
     */
    void updateSprites() {
        int index = 0;
        try {
            do {
                // When a hit spark from kind 27, 29 or 30 expires, the held icon goes back to
                // images[24] if items remain, or to none.
                if (effects[index] != null && --effects[index][0] == 0) {
                    if (effects[index][3] == 29 || effects[index][3] == 30 || effects[index][3] == 27) {
                        if (state[45] == 0) {
                            state[44] = 0;
                        } else {
                            state[44] = 24;
                        }
                    }
                    effects[index] = null;
                }
                // Objects are culled once their half-size box leaves the area starting at x -120,
                // 360 wide and 120 high. The length of obstacles bounds the loop for all three
                // arrays, which are each 60 long.
                if (obstacles[index] != null && !rectsOverlap(-120, 0, 360, 120, obstacles[index][1], obstacles[index][2], images[obstacles[index][3]].getWidth() / 2, images[obstacles[index][3]].getHeight() / 2)) {
                    obstacles[index] = null;
                }
                if (items[index] != null && !rectsOverlap(-120, 0, 360, 120, items[index][1], items[index][2], images[7].getWidth() / 2, images[7].getHeight() / 2)) {
                    items[index] = null;
                }
                index++;
            } while (index < obstacles.length);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("func1").append(ex.toString()).toString());
        }
        int[][] spawnsA = spawnLists[0];
        try {
            int spawnIndex = 0;
            int slotIndex = 0;
            do {
                // An entry spawns when its map x, screen * 120 + offset, falls within the 120-wide
                // window starting at state[43]. Its x is then made relative to that window before
                // it is copied: for screen 3, offset 20 and distance 350, 380 - 350 = 30.
                if (spawnsA[spawnIndex] != null && rectsOverlap(state[43], 0, 120, 120, spawnsA[spawnIndex][0] * 120 + spawnsA[spawnIndex][1], spawnsA[spawnIndex][2], images[spawnsA[spawnIndex][3]].getWidth() / 2, images[spawnsA[spawnIndex][3]].getHeight() / 2)) {
                    do {
                        // slotIndex keeps its place for the rest of this pass, since the slots
                        // before it were already full. The entry is nulled whether or not a slot
                        // was found.
                        if (obstacles[slotIndex] == null) {
                            obstacles[slotIndex] = new int[spawnsA[spawnIndex].length];
                            spawnsA[spawnIndex][1] = spawnsA[spawnIndex][0] * 120 + spawnsA[spawnIndex][1] - state[43];
                            System.arraycopy(spawnsA[spawnIndex], 0, obstacles[slotIndex], 0, spawnsA[spawnIndex].length);
                            break;
                        }
                    } while (++slotIndex < obstacles.length);
                    spawnsA[spawnIndex] = null;
                }
                spawnIndex++;
            } while (spawnIndex < spawnsA.length);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("func2").append(ex.toString()).toString());
        }
        int[][] spawnsB = spawnLists[1];
        try {
            int spawnIndex = 0;
            int slotIndex = 0;
            do {
                if (spawnsB[spawnIndex] != null && rectsOverlap(state[43], 0, 120, 120, spawnsB[spawnIndex][0] * 120 + spawnsB[spawnIndex][1], spawnsB[spawnIndex][2], images[7].getWidth() / 2, images[7].getHeight() / 2)) {
                    do {
                        if (items[slotIndex] == null) {
                            items[slotIndex] = new int[spawnsB[spawnIndex].length];
                            spawnsB[spawnIndex][1] = spawnsB[spawnIndex][0] * 120 + spawnsB[spawnIndex][1] - state[43];
                            // Holes are pinned to y 84, the top of the ground.
                            if (spawnsB[spawnIndex][3] == 33) {
                                spawnsB[spawnIndex][2] = 84;
                            }
                            System.arraycopy(spawnsB[spawnIndex], 0, items[slotIndex], 0, spawnsB[spawnIndex].length);
                            break;
                        }
                    } while (++slotIndex < items.length);
                    spawnsB[spawnIndex] = null;
                }
                spawnIndex++;
            } while (spawnIndex < spawnsB.length);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("func3").append(ex.toString()).toString());
        }
    }

    /**
     * Stores an effect in the first free slot; with all 60 in use the call does nothing.
     */
    public void addEffect(int x, int y, int kind, int ttl) {
        int slot = 0;
        do {
            if (effects[slot] == null) {
                effects[slot] = new int[4];
                effects[slot][0] = ttl;
                effects[slot][1] = x;
                effects[slot][2] = y;
                effects[slot][3] = kind;
                return;
            }
            slot++;
        } while (slot < effects.length);
    }

    /**
     * Moves the hero to (x, y) if checkCollision allows it; otherwise resolves the contact using
     * the point left in state[49] and state[50]. snap is the jump state before the move, and when
     * it is nonzero, landing on a platform also ends the jump.
     */
    public void moveHero(int x, int y, int snap) {
        int collision = checkCollision(x, y, 16 + state[36]);
        // Result 1 is free space, so the position is taken.
        if (collision == 1) {
            state[34] = x;
            state[35] = y;
        } else if (collision == 2) {
            if (state[46] != 0) {
                state[36] = 4;
            } else {
                state[36] = 0;
            }
            state[40] = 0;
            state[34] = state[49];
            state[35] = state[50];
        } else if (collision == 3) {
            if (state[34] + images[16 + state[36]].getWidth() / 2 >= state[49]) {
                state[34] = state[49] - images[16 + state[36]].getWidth() / 2;
            } else {
                state[34] = x;
            }
            state[35] = y + 10;
        } else if (state[35] + images[16 + state[36]].getHeight() / 2 <= state[50]) {
            if (state[46] != 0) {
                state[40] = 0;
                state[36] = 4;
            } else if (snap != 0) {
                state[40] = 0;
                state[36] = 0;
            }
            state[35] = state[50] - images[16 + state[36]].getHeight() / 2;
            state[34] = x;
        } else {
            if (state[34] + images[16 + state[36]].getWidth() / 8 + images[16 + state[36]].getWidth() / 4 <= state[49]) {
                if (state[37] == state[48]) {
                    state[37] = -state[37];
                } else {
                    state[34] = state[49] - images[16 + state[36]].getWidth() / 2;
                }
            } else {
                if (state[35] <= state[50] + 4) {
                    state[35] = state[50] + 5;
                }
                state[34] = x;
            }
            if (state[41] < 0) {
                state[41] = -state[41];
            }
        }
    }

    /**
     * Tests a sprite at (x, y) against items and the floor, using a box w/4 wide starting w/8 in
     * and half the image height tall. Returns 0 on the first platform touched, 3 if any hole was
     * touched, 2 when past the floor, and 1 otherwise. For 0, 2 and 3 it leaves a contact point in
     * state[49] and state[50].
     */
    public int checkCollision(int x, int y, int imageIndex) {
        int itemIndex = 0;
        int overHole = 0;
        do {
            if (items[itemIndex] != null) {
                switch (items[itemIndex][3]) {
                    case 7://platform
                        // Platform check for hero images 16 to 20. If the hero's current y plus
                        // half its image height is already more than 8 below the platform top, the
                        // 24 by 3 strip is tested 8 lower and that lower point is reported.
                        if (imageIndex >= 16 && imageIndex <= 20 && state[35] + images[16 + state[36]].getHeight() / 2 > items[itemIndex][2] + 8) {
                            if (rectsOverlap(x + images[imageIndex].getWidth() / 8, y, images[imageIndex].getWidth() / 4, images[imageIndex].getHeight() / 2, items[itemIndex][1], items[itemIndex][2] + 8, 24, 3)) {
                                state[49] = items[itemIndex][1];
                                state[50] = items[itemIndex][2] + 8;
                                return 0;
                            }
                        } else if (rectsOverlap(x + images[imageIndex].getWidth() / 8, y, images[imageIndex].getWidth() / 4, images[imageIndex].getHeight() / 2, items[itemIndex][1], items[itemIndex][2], 24, 3)) {
                            state[49] = items[itemIndex][1];
                            state[50] = items[itemIndex][2];
                            return 0;
                        }
                        break;
                    case 33://hole
                        // A hole spans 19 wide from y 84 down, and its contact point is the hole's
                        // x + 24. Scanning goes on, so a platform later in the array still returns
                        // 0.
                        if (rectsOverlap(x + images[imageIndex].getWidth() / 8, y, images[imageIndex].getWidth() / 4, images[imageIndex].getHeight() / 2, items[itemIndex][1], 84, 19, 120)) {
                            state[49] = items[itemIndex][1] + 24;
                            state[50] = y;
                            overHole = 1;
                        }
                }
            }
            itemIndex++;
        } while (itemIndex < items.length);
        if (overHole != 0) {
            return 3;
        }
        // Floor line: y may go no lower than 84 - h/2, which for an image 24 high is 72.
        if (y > 84 - images[imageIndex].getHeight() / 2) {
            state[49] = x;
            state[50] = 84 - images[imageIndex].getHeight() / 2;
            return 2;//bottom line
        }
        return 1;
    }

    /**
     * Moves every item and obstacle left by scroll, animates obstacles by kind and tests each
     * against the hero. Objects released by a kind-27 trigger wait in a 30-entry buffer and enter
     * the first free obstacle slots after the loop, so they are not moved or tested until the next
     * frame.
     */
    public void moveObjects(int scroll) {
        int[][] newObjects = new int[30][];
        int newCount = 0;
        int itemIndex = 0;
        do {
            if (items[itemIndex] != null) {
                items[itemIndex][1] -= scroll;
            }
        } while (++itemIndex < items.length);
        int obstacleIndex = 0;
        do {
            // In a do-while, continue jumps to the ++obstacleIndex test, so an empty slot is
            // skipped.
            if (obstacles[obstacleIndex] == null) {
                continue;
            }
            switch (obstacles[obstacleIndex][3]) {
                // Kind 2 flips its frame on even frames and falls through to the plain scroll.
                case 2:
                    if (state[2] % 2 == 0) {
                        obstacles[obstacleIndex][4] ^= 1;
                    }
                default:
                    obstacles[obstacleIndex][1] -= scroll;
                    break;
                case 27:
                    if (state[2] % 2 == 0) {
                        obstacles[obstacleIndex][4] ^= 1;
                    }
                    // Mode 0 scrolls with the world. Mode 1 moves by its own speed [6], and when
                    // the hero's x + 80 reaches it, fires once: [7] is set and a kind-30 object in
                    // mode 1 is queued at x + 2, y + 6. Mode 2 bobs between [8] and [9] less half
                    // its height at speed [6], with [7] giving the direction, while it scrolls.
                    switch (obstacles[obstacleIndex][5]) {
                        case 0:
                            obstacles[obstacleIndex][1] -= scroll;
                            break;
                        case 1:
                            obstacles[obstacleIndex][1] -= obstacles[obstacleIndex][6];
                            if (obstacles[obstacleIndex][7] == 0 && (state[34] + 80) >= obstacles[obstacleIndex][1]) {
                                obstacles[obstacleIndex][7] = 1;
                                newObjects[newCount] = new int[]{
                                    0, obstacles[obstacleIndex][1] + 2, obstacles[obstacleIndex][2] + 6, 30, 0, obstacles[obstacleIndex][7]};
                                newCount++;
                            }
                            break;
                        case 2:
                            if (obstacles[obstacleIndex][7] == 0) {
                                if (obstacles[obstacleIndex][2] - obstacles[obstacleIndex][6] * 2 <= obstacles[obstacleIndex][8]) {
                                    obstacles[obstacleIndex][2] = obstacles[obstacleIndex][8];
                                    obstacles[obstacleIndex][7] ^= 1;
                                } else {
                                    obstacles[obstacleIndex][2] -= obstacles[obstacleIndex][6];
                                }
                            } else if (obstacles[obstacleIndex][2] + obstacles[obstacleIndex][6] >= obstacles[obstacleIndex][9] - images[obstacles[obstacleIndex][3]].getHeight() / 2) {
                                obstacles[obstacleIndex][7] ^= 1;
                                obstacles[obstacleIndex][2] = obstacles[obstacleIndex][9] - images[obstacles[obstacleIndex][3]].getHeight() / 2;
                            } else {
                                obstacles[obstacleIndex][2] += obstacles[obstacleIndex][6];
                            }
                            obstacles[obstacleIndex][1] -= scroll;
                            break;
                        default:
                            break;
                    }
                    break;
                case 30:
                    // A mode-1 kind 30 falls 4 per frame through checkCollision like the hero and
                    // lands, switching to mode 2, on the floor or on a platform top.
                    if (obstacles[obstacleIndex][5] == 1) {
                        // ^= -1 flips the frame between 0 and -1, so the object alternates between
                        // images[30] and images[29].
                        obstacles[obstacleIndex][4] ^= -1;
                        int candX = obstacles[obstacleIndex][1] - scroll;
                        int candY = obstacles[obstacleIndex][2] + 4;
                        int collision = checkCollision(candX, candY, 30);
                        if (collision == 1) {
                            obstacles[obstacleIndex][1] = candX;
                            obstacles[obstacleIndex][2] = candY;
                        } else if (collision == 2) {
                            obstacles[obstacleIndex][1] = state[49];
                            obstacles[obstacleIndex][2] = state[50];
                            obstacles[obstacleIndex][5] = 2;
                        } else if (collision == 3) {
                            if (obstacles[obstacleIndex][1] + images[30].getWidth() / 2 >= state[49]) {
                                obstacles[obstacleIndex][1] = state[49] - images[30].getWidth() / 2;
                            } else {
                                obstacles[obstacleIndex][1] = candX;
                            }
                            obstacles[obstacleIndex][2] = candY;
                        } else if (obstacles[obstacleIndex][2] + images[30].getHeight() / 2 <= state[50]) {
                            obstacles[obstacleIndex][1] = candX;
                            obstacles[obstacleIndex][2] = state[50] - images[30].getHeight() / 2;
                            obstacles[obstacleIndex][5] = 2;
                        } else {
                            obstacles[obstacleIndex][1] = candX;
                            obstacles[obstacleIndex][2] = candY;
                        }
                    } else {
                        obstacles[obstacleIndex][1] -= scroll;
                    }
            }
            // Hit test: a box a quarter of the hero image in each dimension, one eighth in from
            // its corner, against the obstacle's full image 7 units lower. It is skipped while the
            // hero is stunned.
            if (state[46] == 0 && rectsOverlap(state[34] + images[16 + state[36]].getWidth() / 8, state[35] + images[16 + state[36]].getHeight() / 8, images[16 + state[36]].getWidth() / 4, images[16 + state[36]].getHeight() / 4, obstacles[obstacleIndex][1], obstacles[obstacleIndex][2] + 7, images[obstacles[obstacleIndex][3]].getWidth(), images[obstacles[obstacleIndex][3]].getHeight())) {
                switch (obstacles[obstacleIndex][3]) {
                    // Kind 1 restores 25 energy up to 100 and scores 200, and kind 2 scores 200;
                    // both leave a popup and vanish.
                    case 1:
                        if (state[20] + 25 > 100) {
                            state[20] = 100;
                        } else {
                            state[20] += 25;
                        }
                        state[8] += 200;
                        addEffect(obstacles[obstacleIndex][1], state[35], obstacles[obstacleIndex][3], 10);
                        obstacles[obstacleIndex] = null;
                        break;
                    case 2:
                        state[8] += 200;
                        addEffect(obstacles[obstacleIndex][1], state[35], obstacles[obstacleIndex][3], 10);
                        obstacles[obstacleIndex] = null;
                        break;
                    // Kind 25 is picked up: one more item and the held icon.
                    case 25:
                        state[45]++;
                        state[44] = 24;
                        obstacles[obstacleIndex] = null;
                        break;
                    case 27:
                    case 29:
                    case 30:
                        // Hazards are ignored during invulnerability; otherwise a spark appears. A
                        // held item absorbs the hit: 100 points, one item spent, hazard removed.
                        // Without one, the hero gets 20 frames of invulnerability and loses 15
                        // energy, floored at 0. Kinds 29 and 30 also knock the hero up at speed
                        // -8, stop the scroll, stun for 5 frames and vanish, while kind 27 stays.
                        if (state[56] != 0) {
                            break;
                        }
                        addEffect(obstacles[obstacleIndex][1], obstacles[obstacleIndex][2], obstacles[obstacleIndex][3], 4);
                        if (state[45] != 0) {
                            addEffect(obstacles[obstacleIndex][1], obstacles[obstacleIndex][2], 24, 4);
                            state[8] += 100;
                            state[44] = 25;
                            state[45]--;
                            obstacles[obstacleIndex] = null;
                            break;
                        } else {
                            state[56] = 20;
                            if (state[20] - 15 < 0) {
                                state[20] = 0;
                            } else {
                                state[20] -= 15;
                            }
                            if (obstacles[obstacleIndex][3] != 27) {
                                state[37] = 0;
                                state[41] = -8;
                                state[40] = 2;
                                state[42] = 0;
                                state[36] = 3;
                                state[46] = 5;
                                obstacles[obstacleIndex] = null;
                            }
                        }
                }
            }
        } while (++obstacleIndex < obstacles.length);
        // slotA persists across queued objects; a queued object that finds no free slot is
        // dropped.
        int slotA = 0;
        int newIndex = 0;
        while (newIndex < newCount) {
            do {
                if (obstacles[slotA] == null) {
                    obstacles[slotA] = new int[newObjects[newIndex].length];
                    System.arraycopy(newObjects[newIndex], 0, obstacles[slotA], 0, newObjects[newIndex].length);
                    break;
                }
            } while (++slotA < obstacles.length);
            newIndex++;
        }
    }

    /**
     * Argument order is right side first. A flag of -1 clears that side and any other value shows
     * the text; callers pass keyA for the right and keyB for the left.
     */
    void setSoftLabels(int rightFlag, String rightText, int leftFlag, String leftText) {
        if (leftFlag != -1) {
            leftSoftLabel = leftText;
        } else {
            leftSoftLabel = "";
        }
        if (rightFlag != -1) {
            rightSoftLabel = rightText;
        } else {
            rightSoftLabel = "";
        }
    }

    /**
     * Keeps g for drawGameOver and sets the font. In the loading mode it shows the logo for 2000
     * ms from startTime, then sets loaded (which releases runGameLoop), frees the logo and draws
     * the loading bar. In every other mode it delegates to paintGame.
     */
    public void paint(Graphics g) {
        currentGraphics = g;
        currentGraphics.setFont(font);
        int margin = screenWidth / 4;
        int barTop = screenHeight / 3;
        int barHeight = font.getBaselinePosition() + 4;
        if (state[0] == 0x40)//loading state
        {
            // The screen size is refreshed only here, while loading.
            updateScreenSize();
            if (System.currentTimeMillis() - startTime <= 2000L)//logo display
            {
                currentGraphics.setColor(0x00FFFFFF);
                currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                currentGraphics.drawImage(logoImage, screenWidth >> 1, screenHeight + logoImage.getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                loaded = true;
                logoImage = null;
                currentGraphics.setColor(0x00FFFFFF);
                currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
                currentGraphics.setColor(255, 182, 0);
                currentGraphics.fillRect(4, barTop, screenWidth - 8, barHeight + 11);
                currentGraphics.setColor(255, 200, 100);
                currentGraphics.drawLine(4, barTop, screenWidth - 5, barTop);
                currentGraphics.drawLine(4, barTop, 4, barTop + barHeight + 10);
                currentGraphics.setColor(100, 55, 0);
                currentGraphics.drawLine(screenWidth - 4, barTop + 1, screenWidth - 4, barTop + barHeight + 10);
                currentGraphics.drawLine(5, barTop + barHeight + 10, screenWidth - 5, barTop + barHeight + 10);
                currentGraphics.setColor(0, 0, 0);
                currentGraphics.drawRect(3, barTop - 1, screenWidth - 6, barHeight + 12);
                currentGraphics.drawString("Now Loading...", screenWidth / 2, barTop + 2 + 2 * barHeight, Graphics.TOP | Graphics.HCENTER);
                if (loadProgress != -1) {
                    // The bar's inner width is margin * 2, half the screen, which is the most
                    // loadProgress reaches.
                    int fillY = barTop + ((barHeight >> 1) + 1);
                    currentGraphics.drawRect(margin, fillY + 2, margin * 2 + 1, 5);
                    currentGraphics.setColor(255, 255, 255);
                    currentGraphics.fillRect(margin + 1, fillY + 3, margin * 2, 4);
                    currentGraphics.setColor(255, 65, 65);
                    currentGraphics.fillRect(margin + 1, fillY + 3, loadProgress, 4);
                }
            }
        } else {
            paintGame(g);
        }
    }

    public void updateScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Maps a key code to one key mask in keyState, replacing any earlier one. Code 0 is ignored.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        // Codes 6 and 7 in either sign map to the soft keys: 6 gives keyB (left, select/menu)
        // and 7 gives keyA (right, pause). This runs before getGameAction so that soft
        // keys are never read as game actions.
        if (Math.abs(keyCode) == 6) {
            keyState = keyB;
            return;
        }
        if (Math.abs(keyCode) == 7) {
            keyState = keyA;
            return;
        }
        // The number keys 2, 4, 6, 8 and 5 and the matching game actions give the direction and
        // fire masks. 0 gives no key, and 1, 3, 7 and 9 give their own masks.
        int gameAction = getGameAction(keyCode);
        if (keyCode == KEY_NUM2 || gameAction == UP)//up
        {
            keyState = keyUp;
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN)//down
        {
            keyState = keyDown;
        } else if (keyCode == KEY_NUM4 || gameAction == LEFT)//left
        {
            keyState = keyLeft;
        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT)//right
        {
            keyState = keyRight;
        } else if (keyCode == KEY_NUM5 || gameAction == FIRE || keyCode == 0x400000)//fire
        {
            // Code 0x400000 also counts as fire.
            keyState = keyFire;
        } else if (keyCode == KEY_NUM0) {
            keyState = keyNone;
        } else if (keyCode == KEY_NUM1) {
            keyState = key1;
        } else if (keyCode == KEY_NUM3) {
            keyState = key3;
        } else if (keyCode == KEY_NUM7) {
            keyState = key7;
        } else if (keyCode == KEY_NUM9) {
            keyState = key9;
        } else {
            // An unmapped code is stored as it is. Its bits can then overlap the key masks, for
            // example the keyB test. A negative code, such as a clear key, would set nearly
            // every bit, so it counts as no key.
            keyState = keyCode > 0 ? keyCode : keyNone;
        }
    }

    /**
     * Any release clears the whole mask, even if another key is still down.
     */
    public void keyReleased(int keyCode) {
        keyState = keyNone;
    }

    // Score persistence
    public static void saveScores(int slot) {
        // Writes four ints as one 16-byte record. The store is deleted and recreated first, so the
        // record is the first in a new store, which MIDP numbers 1, the id loadScores reads.
        RecordStore store = null;
        byte[] bytes = new byte[16];
        scoreValues[0] = state[10];
        scoreValues[1] = state[9];
        scoreValues[2] = state[7];
        scoreValues[3] = state[17];
        try {
            RecordStore.deleteRecordStore("score");
            store = RecordStore.openRecordStore("score", true);
            // Big-endian packing from the end: value i fills bytes 12 - 4i to 15 - 4i, so the
            // hi-score sits in bytes 12 to 15 and the sound flag in bytes 0 to 3. For example,
            // 1000 (0x3E8) gives 0x03 and 0xE8 at bytes 14 and 15. The shifting empties
            // scoreValues, which is why it is refilled from state on each call.
            for (int i = 0; i < scoreValues.length; i++) {
                for (int b = bytes.length - 1 - i * 4; b > bytes.length - (i + 1) * 4 - 1; b--) {
                    bytes[b] = (byte) scoreValues[i];
                    scoreValues[i] = (scoreValues[i] >> 8);
                }
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            System.out.println("Before");
            dataStream.write(bytes);
            recordIds[0] = store.addRecord(bytes, 0, 16);
            System.out.println(new StringBuffer().append("Record Id:").append(recordIds[0]).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The store is closed even when adding the record fails.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens or creates the store and reads record 1. Bytes 4i to 4i + 3 go to scoreValues[3 - i],
     * the reverse of saveScores, and with no record all values become 0. The values end up in
     * state[10], [9], [7] and [17].
     */
    public static void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("score", true);
            int numRecords = store.getNumRecords();
            if (numRecords >= 1) {
                byte[] record = store.getRecord(1);
                for (int i = 0; i < 4; i++) {
                    scoreValues[3 - i] = bytesToInt(record, i * 4, i * 4 + 3);
                }
            } else {
                for (int i = 0; i < scoreValues.length; i++) {
                    scoreValues[i] = 0;
                }
            }
            state[10] = scoreValues[0];
            state[9] = scoreValues[1];
            state[7] = scoreValues[2];
            state[17] = scoreValues[3];
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads bytes from to to as an unsigned big-endian number, adding 256 to negative bytes. The
     * bytes 0, 0, 3, -24 give 3 * 256 + 232 = 1000.
     */
    public static int bytesToInt(byte[] bytes, int from, int to) {
        int value = 0;
        try {
            for (int i = from; i < to; i++) {
                if (bytes[i] >= 0) {
                    value += bytes[i];
                } else {
                    value = value + 256 + bytes[i];
                }
                value *= 256;
            }
            if (bytes[to] >= 0) {
                value += bytes[to];
            } else {
                value = value + 256 + bytes[to];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Scales a value from a 240-high layout to the screen height, multiplying first to keep
     * precision: 64 on a 208-high screen gives 13312 / 240 = 55.
     */
    public int scaleToScreen(int value) {
        return value * screenHeight / 240;
    }

    protected void hideNotify() {
        // notPaused is 1 only while the game is not paused. When the canvas is hidden during play
        // or pre-stage, a fake right-soft press (keyA) is queued so that updateGame toggles pause on
        // the next frame.
        int notPaused = state[12] ^ 1;
        if (state[0] == 2 && notPaused == 1 && (state[13] == 0 || state[13] == 1)) {
            keyState = keyA;
        }
    }

    protected void showNotify() {
        // In game mode, drops any key left over from before the canvas was hidden.
        if ((state[0] & 2) != 0) {
            keyState = keyNone;
        }
    }
}
