/*
 * Checks the arithmetic and small rules under the game on one FishCanvas built with a null MIDlet,
 * after startDevice has started the emulator. No game thread runs, so each test calls FishCanvas
 * methods directly or through Emulator.call and reads private fields with Emulator.get. All tests
 * share that one canvas. ONE is 1.0 in the canvas's fixed-point format with 13 fractional bits.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the game rests on, on a canvas of their own with no game thread. */
public class GameRulesTest {
    private static final int ONE = 8192;
    private static FishCanvas canvas;

    /**
     * Runs once for the class, so fields one test sets, such as difficultyLevel, stay set for
     * later tests.
     */
    @BeforeClass
    public static void device() {
        Emulator.startDevice();
        canvas = new FishCanvas(null);
    }

    @Test
    public void fixedPointTruncatesTowardZeroAndSaturates() {
        // toFixed shifts left by 13 bits, so 40 becomes 327680 and -40 becomes -327680.
        assertEquals(40 * ONE, FishCanvas.toFixed(40));
        assertEquals(-40 * ONE, FishCanvas.toFixed(-40));
        // fromFixed truncates toward zero: 1.5 gives 1, and -1.5 gives -1, not the -2 an
        // arithmetic shift would give.
        assertEquals(1, FishCanvas.fromFixed(ONE * 3 / 2));
        assertEquals(-1, FishCanvas.fromFixed(-ONE * 3 / 2));
        assertEquals(3 * ONE, FishCanvas.fixedMul(ONE * 3 / 2, 2 * ONE));
        assertEquals(-3 * ONE, FishCanvas.fixedMul(-ONE * 3 / 2, 2 * ONE));
        assertEquals(0, FishCanvas.fixedMul(0, 2 * ONE));
        // 40 / 1000 = 0.04, and 0.04 * 8192 = 327.68, truncated to 327.
        assertEquals(327, FishCanvas.fixedDiv(FishCanvas.toFixed(40), FishCanvas.toFixed(1000)));
        assertEquals(-327, FishCanvas.fixedDiv(FishCanvas.toFixed(-40), FishCanvas.toFixed(1000)));
        // Division by zero does not throw: 0/0 gives 0, and a nonzero dividend saturates to plus
        // or minus Integer.MAX_VALUE by its sign.
        assertEquals(0, FishCanvas.fixedDiv(0, 0));
        assertEquals(Integer.MAX_VALUE, FishCanvas.fixedDiv(ONE, 0));
        assertEquals(-Integer.MAX_VALUE, FishCanvas.fixedDiv(-ONE, 0));
        // Out-of-range precisions 31 and -1 must leave the shift at 13 and one at 8192.
        FishCanvas.setPrecision(31);
        FishCanvas.setPrecision(-1);
        assertEquals(13, FishCanvas.fixedShift);
        assertEquals(ONE, FishCanvas.fixedOne);
    }

    @Test
    public void randomNumbersStayInRange() {
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 2000; i++) {
            // nextRandom(n) stays in [0, n) and nextRandomSigned(n) in [-n, n); 2000 draws must
            // hit all six signed values, -3 to 2.
            int r = canvas.nextRandom(3);
            assertTrue(r >= 0 && r < 3);
            int s = canvas.nextRandomSigned(3);
            assertTrue(s >= -3 && s < 3);
            seen[s + 3] = true;
        }
        for (boolean b : seen) assertTrue(b);
    }

    private String[] wrap(String text) throws Exception {
        // wrapText is private, so it is reached by reflection with width 230 and a third argument
        // of 1. It returns the line count, and wrappedLines can hold more entries than that, so
        // only that many are copied.
        int lines = (Integer) Emulator.call(canvas, "wrapText", text, 230, 1);
        String[] all = (String[]) Emulator.get(canvas, "wrappedLines");
        String[] result = new String[lines];
        System.arraycopy(all, 0, result, 0, lines);
        return result;
    }

    @Test
    public void wrapTextBreaksAtBreakPointsTildesAndWidth() throws Exception {
        // A tilde forces a break and is dropped, and a leading tilde yields no empty line. A space
        // stays at the end of the line it breaks, and a run with no break point is cut at the
        // width, here after 19 letters.
        assertArrayEquals(new String[] {"AB", "CD"}, wrap("AB~CD"));
        assertArrayEquals(new String[] {"AB"}, wrap("~AB"));
        assertArrayEquals(new String[] {"AAAA ", "BBBBBBBBBBBBBBBBBB"}, wrap("AAAA BBBBBBBBBBBBBBBBBB"));
        assertArrayEquals(new String[] {"AAAAAAAAAAAAAAAAAAA", "AAAAAA"}, wrap("AAAAAAAAAAAAAAAAAAAAAAAAA"));
    }

    private static byte[] record(int score) throws Exception {
        // The record's first four bytes are the score, big-endian as DataOutputStream writes it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(score);
        return bytes.toByteArray();
    }

    @Test
    public void compareOrdersByLeadingScore() throws Exception {
        // compare returns -1, 0 or 1 by that leading int; an empty record ranks below any score.
        assertEquals(-1, canvas.compare(record(5), record(900)));
        assertEquals(1, canvas.compare(record(900), record(5)));
        assertEquals(0, canvas.compare(record(7), record(7)));
        assertEquals(1, canvas.compare(record(7), new byte[0]));
    }

    private static Sprite strip() {
        // A 64 by 16 image cut into 16 by 16 frames gives frames 0 to 3.
        return new Sprite(Image.createImage(64, 16), 16, 16);
    }

    private static int[] steps(FrameAnimator animator, int count) {
        int[] frames = new int[count];
        for (int i = 0; i < count; i++) {
            // Each step advances by exactly one frameInterval, so each recorded frame is one step
            // of the play order.
            animator.advance(animator.frameInterval);
            frames[i] = animator.sprite.getFrame();
        }
        return frames;
    }

    @Test
    public void frameAnimatorPlayModesAndSpeed() {
        // Until start, advance leaves frame 0; PLAY_ONCE then stops on the last frame and clears
        // isPlaying.
        FrameAnimator once = new FrameAnimator(strip(), null, FrameAnimator.PLAY_ONCE, 10);
        once.advance(ONE);
        assertEquals("not started", 0, once.sprite.getFrame());
        once.start();
        assertArrayEquals(new int[] {1, 2, 3, 3}, steps(once, 4));
        assertFalse(once.isPlaying);

        FrameAnimator loop = new FrameAnimator(strip(), null, FrameAnimator.PLAY_LOOP, 10);
        loop.start();
        assertArrayEquals(new int[] {1, 2, 3, 0}, steps(loop, 4));
        // A large time step still advances only one frame, and its excess is not kept, since a
        // step just short of frameInterval then leaves the frame at 1.
        loop.advance(10 * ONE);
        assertEquals("one step per call", 1, loop.sprite.getFrame());
        loop.advance(loop.frameInterval - 1);
        assertEquals(1, loop.sprite.getFrame());

        // PLAY_LOOP_REVERSE runs up and back down without repeating the end frames: 1, 2, 3, 2, 1,
        // 0, 1.
        FrameAnimator bounce = new FrameAnimator(strip(), null, FrameAnimator.PLAY_LOOP_REVERSE, 10);
        bounce.start();
        assertArrayEquals(new int[] {1, 2, 3, 2, 1, 0, 1}, steps(bounce, 7));

        // Speed is clamped to at least 1, and frameInterval is ONE divided by speed, so speed 4
        // gives 2048.
        bounce.setSpeed(0);
        assertEquals(1, bounce.speed);
        assertEquals(ONE, bounce.frameInterval);
        bounce.setSpeed(4);
        assertEquals(ONE / 4, bounce.frameInterval);
    }

    @Test
    public void physicsClampsVelocityAndCarriesSubPixels() {
        PhysicsSprite sprite = new PhysicsSprite(Image.createImage(32, 32), 32, 32);
        // The limit of 175 caps velocityY in both directions, while the x limit, left at zero,
        // applies no cap.
        sprite.maxVelocityY = 175;
        sprite.forceY = 500;
        sprite.forceX = 1000;
        sprite.update(ONE);
        assertEquals(175, sprite.velocityY);
        assertEquals("zero limit leaves x unclamped", 1000, sprite.velocityX);
        sprite.forceY = -5000;
        sprite.update(ONE);
        assertEquals(-175, sprite.velocityY);

        PhysicsSprite slow = new PhysicsSprite(Image.createImage(32, 32), 32, 32);
        slow.velocityX = 10;
        slow.forceY = 20;
        // 327 is about 0.04 of ONE, so each step moves x by 10 * 0.04 = 0.4 px and adds 20 * 0.04
        // = 0.8 to velocityY. Fractions carry over between steps, so ten steps reach just under 4
        // and 8, truncated to 3 and 7 instead of 0.
        for (int i = 0; i < 10; i++) slow.update(327);
        assertEquals("0.4 px a step adds up", 3, slow.getX());
        assertEquals("0.8 a step of speed adds up", 7, slow.velocityY);
        // An inactive sprite ignores update.
        slow.active = false;
        slow.update(ONE);
        assertEquals(3, slow.getX());
    }

    @Test
    public void terrainFloorStaysInRowsAndCeilingKeepsGap() throws Exception {
        // The terrain layers and limit arrays are expected to exist after loading the images for
        // state 2 and resetting the game.
        Emulator.call(canvas, "loadStateImages", 2);
        Emulator.call(canvas, "resetGame");
        TiledLayer layer = (TiledLayer) Emulator.get(canvas, "terrainA");
        int[] floor = (int[]) Emulator.get(canvas, "topLimits");
        int[] ceiling = (int[]) Emulator.get(canvas, "bottomLimits");
        boolean lowered = false;
        // difficultyLevel serves as the minimum row gap between a lowered ceiling and the floor.
        // Forty generations at gaps 10 and 7 check three things: floor rows stay within 9 to 17,
        // row 0 stays empty, and any column whose ceiling cell holds tile 4 keeps that gap.
        for (int gap : new int[] {10, 7}) {
            Emulator.set(canvas, "difficultyLevel", gap);
            for (int n = 0; n < 40; n++) {
                Emulator.call(canvas, "generateTerrain", layer);
                for (int i = 0; i < 15; i++) {
                    assertTrue("floor row " + floor[i], floor[i] >= 9 && floor[i] <= 17);
                    assertEquals("row 0 stays open", 0, layer.getCell(i, 0));
                    if (ceiling[i] >= 1 && layer.getCell(i, ceiling[i]) == 4) {
                        lowered = true;
                        assertTrue("ceiling " + ceiling[i] + " floor " + floor[i], ceiling[i] + gap <= floor[i]);
                    }
                }
            }
        }
        // At least one ceiling must have been lowered, so the gap check actually ran.
        assertTrue(lowered);
    }

    @Test
    public void dragonfliesInARowDoubleToTwoThousandAndEscapeResets() throws Exception {
        Emulator.call(canvas, "loadStateImages", 2);
        Emulator.call(canvas, "resetGame");
        // Each catch in a row doubles in value up to 2000, giving 250, 500, 1000, 2000 and 2000,
        // so running totals of 250, 750, 1750, 3750 and 5750.
        int[] expected = {250, 750, 1750, 3750, 5750};
        for (int total : expected) {
            Emulator.call(canvas, "collectBonus");
            assertEquals(total, Emulator.get(canvas, "bonusScore"));
        }
        PhysicsSprite dragonfly = (PhysicsSprite) Emulator.get(canvas, "dragonfly");
        // A dragonfly off the left edge is hidden by updateDragonfly and ends the run, so the next
        // catch is worth 250 again: 5750 + 250 = 6000.
        dragonfly.setPosition(-100, 0);
        dragonfly.setVisible(true);
        Emulator.call(canvas, "updateDragonfly");
        assertFalse(dragonfly.isVisible());
        Emulator.call(canvas, "collectBonus");
        assertEquals(6000, Emulator.get(canvas, "bonusScore"));
    }

    private String typed(String keys) throws Exception {
        // Resets the name-entry fields, with lastKeyPressed at -1 so the first key starts a new
        // letter. Each character is then fed as a released key code; a space becomes -4, which
        // ends the current letter without adding one.
        Emulator.set(canvas, "nameInputActive", true);
        Emulator.set(canvas, "nameLength", 0);
        Emulator.set(canvas, "nameChars", "      ".toCharArray());
        Emulator.set(canvas, "lastKeyPressed", -1);
        for (char key : keys.toCharArray()) canvas.keyReleased(key == ' ' ? -4 : key);
        return new String((char[]) Emulator.get(canvas, "nameChars")).trim();
    }

    @Test
    public void multiTapCyclesLettersThenDigit() throws Exception {
        // A key cycles through its letters, then its digit, then wraps, so 2 gives A, B, C, 2, A,
        // and the four-letter keys 7 and 9 reach their digit on the fifth tap. Different keys in a
        // row each add a letter, cut off at the six-character buffer.
        assertEquals("A", typed("2"));
        assertEquals("C", typed("222"));
        assertEquals("2", typed("2222"));
        assertEquals("A", typed("22222"));
        assertEquals("AA", typed("2 2"));
        assertEquals("S", typed("7777"));
        assertEquals("7", typed("77777"));
        assertEquals("P", typed("777777"));
        assertEquals("T", typed("8"));
        assertEquals("V", typed("888"));
        assertEquals("8", typed("8888"));
        assertEquals("Z", typed("9999"));
        assertEquals("9", typed("99999"));
        assertEquals("ADGJMP", typed("2345678"));
    }
}
