/*
 * Drives a freshly launched GameMIDlet through MicroEmulator for every test. start builds an
 * Emulator, which launches the MIDlet and waits for its FishCanvas, and stop clears the canvas's
 * running flag and joins its game thread. Each test moves between screens with key taps, waiting
 * on the canvas's private state field after each tap, then reads or writes private fields by
 * reflection to check menus, scores, text and the sound players. The numbers given to keyTo,
 * actionTo and waitForState are state codes, for example -2 for the opening prompt, 0 for the main
 * menu and 20 for a running round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test for each thing the game offers, each through a fresh GameMIDlet in MicroEmulator. */
public class GameJobsTest {
    /**
     * Rebuilt by start before each test, so each test begins from a newly launched MIDlet.
     */
    private Emulator emu;
    private FishCanvas canvas;

    @Before
    public void start() throws Exception {
        emu = new Emulator();
        canvas = emu.canvas;
    }

    /**
     * Ends the game thread before the next test launches another MIDlet; Emulator.stop waits at
     * most five seconds for the join.
     */
    @After
    public void stop() throws Exception {
        emu.stop();
    }

    /**
     * Reads a private FishCanvas field by name; int fields come back boxed, which getInt unboxes.
     */
    private Object get(String name) throws Exception {
        return Emulator.get(canvas, name);
    }

    private int getInt(String name) throws Exception {
        return (Integer) get(name);
    }

    private PhysicsSprite player() throws Exception {
        return (PhysicsSprite) get("player");
    }

    @Test
    public void startShowsPromptThenSplashesThenMenu() throws Exception {
        emu.waitForState(-2);
        assertEquals("OVOZ YOQILSINMI?", ((String[]) get("wrappedLines"))[0]);
        // Answering the prompt with the right soft key leads to splash state -1, which shows frame
        // 0 and then frame 1 before the seven-row menu appears.
        emu.keyTo(Emulator.RIGHT_SOFT, -1);
        assertEquals(0, getInt("splashFrame"));
        Emulator.waitFor("second splash", () -> getInt("splashFrame") == 1);
        emu.waitForState(0);
        assertEquals(7, getInt("menuItemCount"));
        // YOQ answered: no menu music.
        Thread.sleep(200);
        // Index 0 of the players array is the player the other tests in this class wait on for
        // menu music.
        assertNotEquals(Player.STARTED, emu.playerState(0));
    }

    @Test
    public void mainMenuCursorWrapsAndOpensRows() throws Exception {
        emu.toMenu();
        // Moving up from row 0 wraps to the last of the seven rows, index 6, and one step down
        // wraps back to 0.
        emu.action(Canvas.UP);
        assertEquals(6, getInt("selectedIndex"));
        emu.action(Canvas.DOWN);
        assertEquals(0, getInt("selectedIndex"));
        emu.action(Canvas.DOWN);
        // On row 1 the left soft key opens the same screen as FIRE, state 13. openRow starts
        // counting from row 0, so the last step also checks that coming back to the menu resets
        // the cursor.
        emu.keyTo(Emulator.LEFT_SOFT, 13);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.openRow(1, 13);
    }

    @Test
    public void roundSwimsRisesOnKeyAndDiesOnSeabed() throws Exception {
        emu.toMenu();
        emu.openRow(0, 20);
        int up = canvas.getKeyCode(Canvas.UP);
        // UP is held, not tapped, so the game loop sees the key down long enough to make velocityY
        // negative.
        emu.press(up);
        Emulator.waitFor("swimming up", () -> player().velocityY < 0);
        emu.release(up);
        // Expects at least one bubble sprite to become visible once the fish has swum.
        Emulator.waitFor("a bubble", () -> {
            for (Sprite bubble : (Sprite[]) get("bubbles")) if (bubble.isVisible()) return true;
            return false;
        });
        Emulator.waitFor("falling", () -> player().velocityY > 0);
        // Opening state 1 mid-round lets position and score be read together; they must agree.
        emu.keyTo(Emulator.RIGHT_SOFT, 1);
        int x = player().getRefPixelX();
        assertTrue(x > 60);
        // The score is the fish's x reference pixel divided by 6 with integer division, so x = 65
        // gives 10.
        assertEquals(x / 6, getInt("currentScore"));
        // FIRE on state 1 resumes the round, after which the fish sinks to the seabed.
        emu.action(Canvas.FIRE);
        Emulator.waitFor("death", () -> (Boolean) get("gameOver"));
        assertEquals(0, player().velocityX);
    }

    @Test
    public void roundEndOpensNameEntryOrNewRound() throws Exception {
        emu.toMenu();
        emu.dieInRound();
        // After death the left soft key opens name entry, state 12; saving with nothing typed
        // keeps that screen open.
        emu.keyTo(Emulator.LEFT_SOFT, 12);
        emu.key(Emulator.RIGHT_SOFT);
        assertEquals("nothing typed, nothing saved", 12, emu.state());

        // One tap of '2' types A, so the save then succeeds and shows the score table.
        emu.key('2');
        emu.keyTo(Emulator.RIGHT_SOFT, 13);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.dieInRound();
        ((int[]) get("highScoreValues"))[4] = 1000000;
        // The lowest table entry was just raised to 1000000, so this round's score cannot rank,
        // and the left soft key starts a new round instead of name entry.
        emu.key(Emulator.LEFT_SOFT);
        Emulator.waitFor("new round", () -> !(Boolean) get("gameOver"));
        assertEquals(20, emu.state());
        // The new round puts the fish back near its start, left of x = 100.
        assertTrue(player().getRefPixelX() < 100);
    }

    @Test
    public void nameEntryTypesErasesAndSaves() throws Exception {
        emu.toMenu();
        emu.dieInRound();
        // Read before name entry; the saved value must equal the distance score plus the bonus.
        int score = getInt("currentScore") + getInt("bonusScore");
        emu.keyTo(Emulator.LEFT_SOFT, 12);
        emu.key('2');
        // A second tap of the same key within the multi-tap window changes A to B in place instead
        // of adding a letter.
        emu.key('2');
        assertEquals("B", new String((char[]) get("nameChars")).trim());
        // In name entry the left soft key erases a letter; here the only one, leaving length 0.
        emu.key(Emulator.LEFT_SOFT);
        assertEquals(0, getInt("nameLength"));
        emu.key('4');
        // Waiting over a second ends the multi-tap window, so the second '4' adds a new G instead
        // of cycling to H.
        Thread.sleep(1100);
        emu.key('4');
        emu.keyTo(Emulator.RIGHT_SOFT, 13);
        // Names are stored padded with spaces to six characters, and the new score takes rank 0.
        assertEquals("GG    ", ((String[]) get("highScoreNames"))[0]);
        assertEquals(score, ((int[]) get("highScoreValues"))[0]);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
    }

    @Test
    public void scoresComeBackInRankFromTheStore() throws Exception {
        emu.toMenu();
        emu.openRow(1, 13);
        String[] names = {"AAA   ", "BBB   ", "CCC   "};
        int[] scores = {100, 300, 200};
        for (int i = 0; i < 3; i++) {
            // saveScore takes the name from nameChars, so the field is set before each save.
            Emulator.set(canvas, "nameChars", names[i].toCharArray());
            Emulator.call(canvas, "saveScore", scores[i]);
        }
        // Reloading is expected to sort by score, highest first, and fill empty ranks with 0 and
        // the name XXX.
        Emulator.call(canvas, "openHighScores");
        assertArrayEquals(new int[] {300, 200, 100, 0, 0}, (int[]) get("highScoreValues"));
        assertArrayEquals(new String[] {"BBB   ", "CCC   ", "AAA   ", "XXX", "XXX"}, (String[]) get("highScoreNames"));
    }

    @Test
    public void soundSettingsSetVolumeAtOnce() throws Exception {
        emu.toMenu();
        emu.openRow(2, 2);
        // The sound screen opens with the cursor on row 1 and no VolumeControl yet; the first
        // change fetches one.
        assertEquals(1, getInt("selectedIndex"));
        assertNull(get("volumeControl"));
        emu.action(Canvas.DOWN);
        assertEquals(2, getInt("volumeLevel"));
        assertNotNull(get("volumeControl"));
        // Two steps up put the cursor on row 0 and volumeLevel at 1, a setting the last check
        // expects to silence the death sound.
        emu.action(Canvas.UP);
        emu.action(Canvas.UP);
        assertEquals(0, getInt("soundMenuChoice"));
        assertEquals(1, getInt("volumeLevel"));
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.dieInRound();
        // Player 3 is the death sound; the pause gives it time to start if it were going to.
        Thread.sleep(300);
        assertNotEquals("sound off: no death sound", Player.STARTED, emu.playerState(3));
    }

    @Test
    public void languageSwitchesTextsAndTitleAtOnce() throws Exception {
        emu.toMenu();
        emu.openRow(3, 3);
        // Expected RGB of the title image's top-left pixel, indexed by language.
        int[] titleColours = {0xDCB41E, 0xDC6E1E, 0xE6DC78};
        // Each UP moves to the next language in the order 1, 0, 2; the fourth UP below returns to
        // language 1, whose help text the final assertion checks.
        for (int language : new int[] {1, 0, 2}) {
            emu.action(Canvas.UP);
            assertEquals(language, getInt("language"));
            int[] pixel = new int[1];
            Image[] title = new Image[1];
            // paint reloads the title image, so it is briefly null.
            Emulator.waitFor("title image", () -> (title[0] = (Image) get("textImage")) != null);
            title[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
            // Masking drops the alpha byte so only RGB is compared.
            assertEquals(titleColours[language], pixel[0] & 0xFFFFFF);
        }
        emu.action(Canvas.UP);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.openRow(4, 10);
        assertEquals("\u5c3d\u53ef\u80fd\u6e38\u5f97\u8d8a\u8fdc\u8d8a\u597d. ", ((String[]) get("wrappedLines"))[0]);
    }

    @Test
    public void helpScrollsOnlyWhenLongerThanScreenAndAboutOpens() throws Exception {
        emu.toMenu();
        emu.openRow(4, 10);
        // In the starting language the help fits the screen, so DOWN leaves the offset at 0; after
        // one UP on the language screen the text is long enough to scroll.
        emu.action(Canvas.DOWN);
        assertEquals("short help does not scroll", 0, getInt("scrollOffset"));
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.openRow(3, 3);
        emu.action(Canvas.UP);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.openRow(4, 10);
        emu.action(Canvas.DOWN);
        assertEquals(1, getInt("scrollOffset"));
        // Painting into an off-screen 240 by 320 image lets the test sample row y = 310, where
        // arrows are expected at x = 110 and x = 128.
        Image screen = Image.createImage(240, 320);
        canvas.paint(screen.getGraphics());
        int[] arrows = new int[2];
        screen.getRGB(arrows, 0, 2, 110, 310, 2, 1);
        assertEquals("up arrow", 0xFAFAFA, arrows[0] & 0xFFFFFF);
        screen.getRGB(arrows, 0, 2, 128, 310, 2, 1);
        assertEquals("down arrow", 0xFAFAFA, arrows[0] & 0xFFFFFF);
        emu.action(Canvas.UP);
        assertEquals(0, getInt("scrollOffset"));
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        // Row 5 opens state 11, the about screen.
        emu.openRow(5, 11);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
    }

    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        emu.toMenu();
        // UP from row 0 wraps to the last row, which asks in state 23; the right soft key declines
        // and the left one accepts.
        emu.action(Canvas.UP);
        emu.actionTo(Canvas.FIRE, 23);
        emu.keyTo(Emulator.RIGHT_SOFT, 0);
        emu.action(Canvas.UP);
        emu.actionTo(Canvas.FIRE, 23);
        emu.key(Emulator.LEFT_SOFT);
        // The MIDlet counts as ended once MicroEmulator no longer reports it as current; its game
        // thread must have stopped too.
        Emulator.waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != emu.midlet);
        assertFalse(((Thread) get("gameThread")).isAlive());
    }

    @Test
    public void inGameOptionsContinueSoundAndQuitToMenu() throws Exception {
        emu.toMenu();
        emu.openRow(0, 20);
        // The right soft key opens in-game options, state 1, and so does the left. FIRE on row 0
        // continues, DOWN then FIRE opens sound settings, and UP wraps to the last row, which asks
        // in state 22.
        emu.keyTo(Emulator.RIGHT_SOFT, 1);
        emu.actionTo(Canvas.FIRE, 20);
        emu.keyTo(Emulator.LEFT_SOFT, 1);
        emu.action(Canvas.DOWN);
        emu.actionTo(Canvas.FIRE, 2);
        emu.keyTo(Emulator.RIGHT_SOFT, 1);
        emu.action(Canvas.UP);
        emu.actionTo(Canvas.FIRE, 22);
        emu.keyTo(Emulator.RIGHT_SOFT, 1);
        emu.action(Canvas.UP);
        emu.actionTo(Canvas.FIRE, 22);
        emu.keyTo(Emulator.LEFT_SOFT, 0);
    }

    @Test
    public void hidingPausesAndSilences() throws Exception {
        emu.toMenu();
        Emulator.waitFor("menu music", () -> emu.playerState(0) == Player.STARTED);
        Display display = Display.getDisplay(emu.midlet);
        // Showing another Displayable hides the canvas; the menu is expected to move to pause
        // state 30, remember state 0 and stop the music.
        display.setCurrent(new Form("call"));
        emu.waitForState(30);
        assertEquals(0, getInt("savedState"));
        assertNotEquals(Player.STARTED, emu.playerState(0));
        display.setCurrent(canvas);
        Emulator.waitFor("shown", canvas::isShown);
        // FIRE on the pause screen restores the remembered state.
        emu.actionTo(Canvas.FIRE, 0);

        emu.openRow(0, 20);
        // Hidden during a round, the game goes to in-game options, state 1, instead of pause state
        // 30.
        display.setCurrent(new Form("call"));
        emu.waitForState(1);
    }

    @Test
    public void soundsPlayInMenuAndRound() throws Exception {
        emu.toMenu();
        Emulator.waitFor("menu music", () -> emu.playerState(0) == Player.STARTED);
        emu.openRow(0, 20);
        assertNotEquals(Player.STARTED, emu.playerState(0));
        emu.keyTo(Emulator.RIGHT_SOFT, 1);
        PhysicsSprite dragonfly = (PhysicsSprite) get("dragonfly");
        // The dragonfly is placed on the fish so the round's first update after FIRE finds them
        // overlapping.
        dragonfly.setRefPixelPosition(player().getRefPixelX(), player().getRefPixelY());
        dragonfly.setVisible(true);
        emu.action(Canvas.FIRE);
        Emulator.waitFor("catch sound", () -> emu.playerState(2) == Player.STARTED);
        // A single catch is worth 250.
        assertEquals(250, getInt("bonusScore"));
        int up = canvas.getKeyCode(Canvas.UP);
        // Holding UP takes the fish to the surface, playing player 1; after release it sinks and
        // dies, playing player 3, by which time the surface sound has stopped.
        emu.press(up);
        Emulator.waitFor("surface sound", () -> emu.playerState(1) == Player.STARTED);
        emu.release(up);
        Emulator.waitFor("death sound", () -> emu.playerState(3) == Player.STARTED);
        assertNotEquals(Player.STARTED, emu.playerState(1));
    }
}
