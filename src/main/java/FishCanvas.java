/*
 * Runs a side-scrolling underwater game on a fixed 240 by 320 canvas, together with its splash
 * screens, menus in three languages, high-score table and sound. A game thread started by start()
 * repeats run()'s frame: handleInput consumes the key that keyPressed stored, activateSelection or
 * goBack move the int state between STATE_ values, updateState advances the current screen, and
 * paint draws it. In STATE_GAME, update moves the player, jellies, bubbles, seaweed and a bonus
 * dragonfly, then scrollWorld leapfrogs two tiled terrain layers, rebuilding each with
 * generateTerrain as it leaves the view. High scores live in the HighScore record store and are
 * read back sorted through the canvas's own compare method. Frame time becomes a fixed-point value
 * with 13 fractional bits through the static helpers at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable for the game thread made in start(), and RecordComparator so that
 * readHighScores can hand the canvas itself to enumerateRecords; compare orders records by the
 * score int at their start.
 */
public class FishCanvas extends GameCanvas implements Runnable, RecordComparator {
    /**
     * Owner whose destroyApp(true) is called when run()'s loop ends.
     */
    private GameMIDlet midlet;
    /**
     * Loop flag for run(); start() sets it before the thread begins, and confirming quit or the
     * right soft key on STATE_EXIT clears it, after which the thread shuts the MIDlet down.
     */
    public boolean running;
    private Thread gameThread;
    /**
     * Current screen, one of the STATE_ values. The menu states 0 to 3 double as row indexes into
     * the three menu tables, so setupMenu and drawMenu read the table row at index state directly.
     */
    private int state;

    /**
     * Language values index the string choices everywhere: 0 and 1 pick the two Chinese tables,
     * and any other value, including the starting 2, picks the Uzbek strings. The language menu
     * writes its row index straight into language, so the row order in the menu tables must match
     * these values.
     */
    private static final int LANG_TRADITIONAL = 0;
    private static final int LANG_SIMPLIFIED = 1;
    private int language = 2;

    /**
     * The two negative states are the sound prompt and the logo splash shown before any menu.
     * handleInput moves a menu selection with UP and DOWN only while state is in 0..4, so values
     * in that range must stay menu screens with a row in the menu tables.
     */
    private static final int STATE_INTRO_SPLASH = -2;
    private static final int STATE_SPLASH = -1;
    private static final int STATE_MAIN = 0;
    private static final int STATE_OPTIONS = 1;
    private static final int STATE_SOUND_SETTINGS = 2;
    private static final int STATE_LANGUAGE = 3;
    private static final int STATE_GAME = 20;
    private static final int STATE_HELP = 10;
    private static final int STATE_ABOUT = 11;
    private static final int STATE_HIGHSCORES = 13;
    private static final int STATE_NAME_ENTRY = 12;
    private static final int STATE_PAUSE = 30;
    private static final int STATE_GAME_OVER = 21;
    private static final int STATE_EXIT = 50;
    private static final int STATE_CONFIRM_EXIT = 22;
    private static final int STATE_CONFIRM_QUIT = 23;

    /**
     * Layout uses these fixed sizes rather than getWidth and getHeight, so every position below
     * assumes a 240 by 320 screen.
     */
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    /**
     * Set in the constructor: softKeyY is 320 - 16 - 10 = 294 with font size 0. resetViewport also
     * uses softKeyY as the game view height.
     */
    private int softKeyLeftX, softKeyRightX, softKeyY;
    /**
     * splashFrame indexes splashImages and splashTime holds when it last advanced; updateState
     * steps it every 2000 ms.
     */
    private int splashFrame;
    private Image[] splashImages;
    private long splashTime;

    /**
     * One-slot key buffer filled by keyPressed on the event thread and drained by handleInput on
     * the game thread; a second press before the next frame replaces the first.
     */
    private int lastKey;
    private boolean keyPending;

    /**
     * Static text layout state shared by setFontSize, wrapText, drawWrappedLines and
     * drawScrollArrows. wrappedLines and totalLines hold the last wrapped text, visibleLines how
     * many of its lines fit on screen, and scrollOffset the first line shown.
     */
    private static Font font;
    private static int visibleLines, totalLines;
    private static String[] wrappedLines;
    private static int charWidth, lineHeight;
    private static int scrollOffset;

    /**
     * Each row is one menu, indexed by the menu state, and each column one item; menuItemCount
     * comes from the row length. Main menu columns line up with the cases in activateSelection,
     * and in row 2 index 0 turns sound off while 1..3 become volumeLevel.
     */
    private String[][] menuTraditional = new String[][] {
            {"\u958b\u59cb", "\u5206\u6578", "\u8072\u97f3", "\u8a9e\u8a00", "\u5e6b\u52a9", "\u95dc\u65bc", "\u9000\u51fa"},
            {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
            {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7e7c\u7e8c", "\u65b0\u904a\u6232"}
    };
    /**
     * Must keep the same shape as the other two tables, since drawMenu indexes all of them with
     * the same state and selectedIndex.
     */
    private String[][] menuSimplified = new String[][] {
            {"\u5f00\u59cb", "\u5206\u6570", "\u58f0\u97f3", "\u8a9e\u8a00", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
            {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
            {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7ee7\u7eed", "\u65b0\u6e38\u620f"}
    };
    /**
     * Third language set, used whenever language is neither 0 nor 1.
     */
    private String[][] menuUzbek = new String[][] {
            {"BOSHLASH", "ACHKOLAR", "OVOZ", "TIL", "YORDAM", "ABOUT", "CHIQISH"},
            {"DAVOMI", "OVOZ", "CHIQISH"},
            {"YOQ", "PAST", "O'RTA", "BALAND"},
            {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "UZBEK"},
            {"DAVOMIDAN", "YANGI O'YIN"}
    };

    /**
     * About texts; a '~' in these strings forces a line break in wrapText and is not shown.
     */
    private String aboutTextTraditional = " \u6d77\u5e95\u7e3d\u52d5\u54e1\u4e4b\u5947\u5e7b\u6b77\u96aa 1.0\u00a9 2009~ ~\u7248\u6b0a\u6240\u6709.~ ~\u904a\u6232\u958b\u767c\u548c\u767c\u884c: SAMPLE GAMES~";
    private String aboutTextSimplified = " \u6d77\u5e95\u603b\u52a8\u5458\u4e4b\u5947\u5e7b\u5386\u9669 1.0\u00a9 2009 ~ ~\u7248\u6743\u6240\u6709.~ ~\u6e38\u620f\u5f00\u53d1\u548c\u53d1\u884c :SAMPLE GAMES~";
    private String aboutTextUzbek = "UZ NEMO ~VERSIYA 1.0 ~ [C] 2015 O'yin tarjimoni.~ ~TRANSLATOR.EXAMPLE BY MOBILE.PORTAL.EXAMPLE~";

    /**
     * Help texts, wrapped into wrappedLines when help is chosen and scrolled with UP and DOWN.
     */
    private String helpTextTraditional = "\u5118\u53ef\u80fd\u6e38\u5f97\u8d8a\u9060\u8d8a\u597d.~ \u6d77\u8349\u662f\u4e0d\u6703\u50b7\u5bb3\u4f60, ~\u5343\u842c\u5225\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~\u6309\u4efb\u4e00\u9375\u5c31\u53ef\u5f80~\u6c34\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u87f2\u5b50, ~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u6703~\u5f97\u5206\u6578.~\u6309\u5de6\u53f3\u8edf\u9375\u53ef\u66ab~\u505c\u904a\u6232";
    private String helpTextSimplified = "\u5c3d\u53ef\u80fd\u6e38\u5f97\u8d8a\u8fdc\u8d8a\u597d. ~\u6d77\u8349\u662f\u4e0d\u4f1a\u4f24\u5bb3\u4f60, ~\u5343\u4e07\u522b\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~\u6309\u4efb\u4e00\u952e\u5c31\u53ef\u5f80\u6c34~\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u866b\u5b50, ~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u4f1a\u5f97\u5206\u6570.~\u6309\u5de6\u53f3\u8f6f\u952e\u53ef\u6682~\u505c\u6e38\u620f";
    private String helpTextUzbek = "5 TUGMA BILAN O'YNALADI.";

    /**
     * Shown in STATE_CONFIRM_EXIT, reached from the options menu during a round.
     */
    private String confirmExitTraditional = "\u78ba\u8a8d\u96e2\u958b\u904a\u6232?";
    private String confirmExitSimplified = "\u786e\u8ba4\u79bb\u5f00\u6e38\u620f?";
    private String confirmExitUzbek = "ROSTDAN HAM CHIQASIZMI?";

    /**
     * Shown in STATE_CONFIRM_QUIT; confirming it clears running.
     */
    private String confirmQuitTraditional = "\u78ba\u8a8d\u9000\u51fa\u904a\u6232?";
    private String confirmQuitSimplified = "\u786e\u8ba4\u9000\u51fa\u6e38\u620f ?";
    private String confirmQuitUzbek = "ROSTDAN HAM CHIQASIZMI?";

    /**
     * Text of the intro prompt, wrapped by the constructor; the left soft key there turns sound on
     * and the right one turns it off.
     */
    private String soundOnPromptTraditional = "\u904a\u6232\u9032\u884c\u4e2d\u958b\u8072\u97f3?";
    private String soundOnPromptSimplified = "\u6e38\u620f\u8fdb\u884c\u4e2d\u5f00\u58f0\u97f3?";
    private String soundOnPromptUzbek = "OVOZ YOQILSINMI?";

    /**
     * menuItemCount is the row length of the current menu, menuY the y of its first item, and
     * selectedIndex the highlighted item, which wraps at both ends.
     */
    private int menuItemCount, menuY, selectedIndex;
    /**
     * Parallel arrays, best score at index 0 and lowest at index 4 after readHighScores, because
     * it fills them from the end while walking records in ascending score order.
     */
    private String[] highScoreNames;
    private int[] highScoreValues;
    /**
     * Opened and closed again around each read and write; saveScore reopens it before reading
     * back.
     */
    public RecordStore highScoreStore;
    /**
     * Score checked by the STATE_GAME_OVER branch of updateState.
     */
    private int finalScore;

    /**
     * Menu images loaded by loadStateImages(1); loadLanguageImage swaps textImage for the current
     * language.
     */
    private Image skyImage, fishImage, textImage, arrowsImage;

    /**
     * soundMenuChoice 0 silences playSound and the menu music; 1..3 match the sound menu rows. The
     * intro prompt sets it to 1 or 0.
     */
    private int soundMenuChoice, languageMenuChoice;

    /**
     * players[i] is built from soundFiles[i] by loadSounds. run() restarts index 0 as menu music
     * whenever it stops; 1 plays on rising above the surface, 2 on catching the dragonfly, 3 on
     * death.
     */
    private Player[] players;
    private String[] soundFiles = {"/latrendy.mid", "fish_swim_up.mid", "fish_catch_fly.mid", "fish_die.mid"};
    /**
     * Index of the last started player, or -1 before any sound has played.
     */
    public int currentSound;
    public VolumeControl volumeControl;
    /**
     * 1..3 from the sound menu; setVolume applies volumeLevel * 30 to each player, so 30, 60 or
     * 90.
     */
    public int volumeLevel;

    /**
     * State of nextRandom and nextRandomSigned, seeded from the clock in the constructor. Terrain,
     * spawns and text jitter all draw from it, so drawing jittered text changes the terrain
     * generated later.
     */
    private int randomSeed;

    /**
     * Fixed-point format: fixedShift fractional bits, fixedOne is 1.0 and fixedMask keeps the
     * fraction. With precision 13, fixedOne is 8192 and fixedMask 8191.
     */
    public static int precision = 13;
    public static int fixedShift = 0;
    public static int fixedMask = 0;
    /**
     * Set by setPrecision: decimalLimit is the largest power of ten not above 2^(30 - fixedShift)
     * and decimalDigits its exponent, 100000 and 5 at 13 bits.
     */
    private static int decimalDigits;
    private static int decimalLimit;
    public static int fixedOne;
    public static int fixedConstant;

    /**
     * Constant tables rescaled by setPrecision into the matching scaled arrays; tables A, C and D
     * are shifted as values with 31 fractional bits and table B as values with 30.
     */
    private static final int[] constantsA = {16342350, 356589659};
    private static int[] scaledConstantsA = new int[constantsA.length];

    private static final int[] constantsB = {-20110432, 79737141, 227756102, 1686557206};
    private static int[] scaledConstantsB = new int[constantsB.length];

    private static final int[] constantsC = {1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private static int[] scaledConstantsC = new int[constantsC.length];

    private static final int[] constantsD = {357913941, -5965232, 142029, -3550, 88};
    private static int[] scaledConstantsD = new int[constantsD.length];

    static {
        // Runs before any instance exists, so the fixed-point helpers used by run() already have
        // their shift, mask and scaled tables.
        setPrecision(precision);
    }

    /**
     * Size of the high-score table and of the record set written to the store.
     */
    private static final int MAX_HIGH_SCORES = 5;

    /**
     * 1 when the sound menu was opened from the options menu, so goBack returns there, and after
     * saving a name, so the high-score screen labels its right key as the next step; 0 otherwise.
     */
    private int resumeMode;
    /**
     * Starts at 0, so the first frame's elapsed time is huge and run() clamps it to 100 ms.
     */
    public long lastFrameTime;
    /**
     * Screen that hideNotify interrupted; a soft key on STATE_PAUSE restores it.
     */
    public int savedState;
    /**
     * Fish sprite of 32 by 32 frames; updateState cycles it through frames 0..9 in menus, and
     * drawMenu places it left of the selected item.
     */
    public Sprite cursor;
    /**
     * Name entry keeps up to maxNameLength letters in nameChars, which starts as six spaces and is
     * stored whole. A repeat press of the same key before keyTimeout cycles the last letter;
     * keyRepeatDelay gives 1000 ms per step.
     */
    private static int maxNameLength = 6;
    private boolean nameInputActive;
    private char[] nameChars = {' ', ' ', ' ', ' ', ' ', ' '};
    private int nameLength;
    private int repeatCount;
    private int lastKeyPressed = -1;
    private long keyTimeout;
    private static long keyRepeatDelay = 1000L;

    /**
     * Set by handleInput for a non-soft key during play and cleared by keyReleased; update treats
     * it as holding the swim key.
     */
    public boolean actionPressed;

    /**
     * layers draws all game sprites in append order; layersGenerated counts generateTerrain calls
     * and gates the ceiling and the dragonfly; frameDelta is the frame time in seconds as a
     * fixed-point value.
     */
    private LayerManager layers;
    private int layersGenerated;
    private int frameDelta;

    private Image playerImage;
    /**
     * playerDeltaX is the player's horizontal move this frame in pixels; updateView and
     * scrollWorld move the view and backgrounds by it.
     */
    private PhysicsSprite player;
    private int playerDeltaX;
    private FrameAnimator playerAnimator;
    public boolean gameOver;
    /**
     * True while a key is held or actionPressed is set; updatePlayer pushes the fish upward while
     * it is true.
     */
    private boolean flapHeld;

    private Image dragonflyImage;
    /**
     * Bonus target placed by scrollWorld; catching it calls collectBonus, and letting it leave the
     * view resets the bonus chain.
     */
    private PhysicsSprite dragonfly;
    private int dragonflyTimer;
    private FrameAnimator dragonflyAnimator;

    private Image pointsImage;
    /**
     * Points pop-up; each animator plays four frames of pointsImage once, and currentBonusAnimator
     * is the one chosen by collectBonus.
     */
    private Sprite bonusSprite;
    private FrameAnimator bonusAnimatorA;
    private FrameAnimator bonusAnimatorB;
    private FrameAnimator bonusAnimatorC;
    private FrameAnimator bonusAnimatorD;
    private FrameAnimator currentBonusAnimator;

    private Image bubbleImage;
    /**
     * Pool of 16 bubbles reused as a ring; nextBubble is the slot spawnBubble takes next.
     */
    private Sprite[] bubbles;
    private int nextBubble;

    private Image jellyImage;
    /**
     * Pool of four jellies. jellyDirections records per slot whether a jelly was spawned rising,
     * and jellyDirectionFlag alternates between spawns. lastJellyX is the x of the last spawn,
     * used to space them.
     */
    private PhysicsSprite[] jellies;
    private FrameAnimator[] jellyAnimators;
    private boolean[] jellyDirections;
    private boolean jellyDirectionFlag;
    private int lastJellyX;

    private Image backgroundImage;
    /**
     * Two backgrounds placed edge to edge; currentBackground is the one that will next leave the
     * view on the left and be moved ahead.
     */
    private Sprite backgroundA;
    private Sprite backgroundB;
    private Sprite currentBackground;

    private Image tilesImage;
    /**
     * Two 15 by 18 layers of 16-pixel tiles, 240 by 288 pixels each, leapfrogging like the
     * backgrounds; currentTerrain is the one scrolled past next.
     */
    private TiledLayer terrainA;
    private TiledLayer terrainB;
    private TiledLayer currentTerrain;

    /**
     * Generator state carried from layer to layer: topY is the floor edge row and bottomY the
     * ceiling edge row, rows counting down from 0, and the last*Type fields hold the previous
     * column's step. difficultyLevel is the row gap the ceiling generator keeps from the floor and
     * spawnJellies compares against. topLimits and bottomLimits hold the edge rows per column of
     * the layer generated last, for the spawners.
     */
    private int lastBottomType;
    private int lastTopType;
    private int bottomY;
    private int topY;
    private int difficultyLevel;
    private int[] topLimits;
    private int[] bottomLimits;

    /**
     * currentScore comes from distance in updateScore and bonusScore from catches; the shown score
     * is their sum. bestScore keeps the highest sum seen by finishRound, and bonusValue is what
     * the next catch is worth.
     */
    private int currentScore;
    private int bonusScore;
    private int bestScore;
    private int bonusValue;

    /**
     * Game view window set on layers each frame; worldHeight is the 288-pixel terrain height, and
     * clipX with clipWidth bound the painted strip.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int clipX;
    private int clipWidth;
    private int worldHeight;

    private Image seaweedImage;
    /**
     * Two pools of 15 seaweed sprites; the first is appended to layers before the terrain and
     * draws in front of it, the second after it and draws behind.
     */
    private Sprite[] seaweedsTop;
    private Sprite[] seaweedsBottom;
    /**
     * Time of the last seaweed frame step, limiting sway to one frame per 100 ms.
     */
    private long lastSeaweedTime;

    /**
     * Loads menu images, sets up fonts, soft keys and high scores, wraps the intro prompt into
     * wrappedLines and loads sounds. The order matters: the cursor needs fishImage from
     * loadStateImages(1), and softKeyY needs lineHeight set by setFontSize(0).
     */
    public FishCanvas(GameMIDlet midlet) {
        // false keeps keyPressed and keyReleased delivered to this canvas alongside getKeyStates,
        // which the menus and name entry rely on.
        super(false);
        this.midlet = midlet;
        randomSeed = (int) System.currentTimeMillis();
        setFullScreenMode(true);
        splashImages = new Image[2];
        loadStateImages(1);
        cursor = new Sprite(fishImage, 32, 32);
        cursor.setFrame(0);
        setFontSize(0);
        softKeyY = SCREEN_HEIGHT - lineHeight - 10;
        softKeyLeftX = 10;
        softKeyRightX = 230;
        openHighScores();
        // The intro screen paints wrappedLines, so the prompt must be wrapped before the first
        // frame; language still holds its start value here.
        if (language == LANG_TRADITIONAL) {
            totalLines = wrapText(soundOnPromptTraditional, 230, 1);
        } else if (language == LANG_SIMPLIFIED) {
            totalLines = wrapText(soundOnPromptSimplified, 230, 1);
        } else {
            totalLines = wrapText(soundOnPromptUzbek, 230, 1);
        }
        scrollOffset = 0;
        // The first screen is the sound prompt; its soft keys lead to STATE_SPLASH.
        state = STATE_INTRO_SPLASH;
        loadSounds();
        // Replaces the textImage chosen by loadStateImages with the one for the current language.
        loadLanguageImage();
    }

    /**
     * Picks the title image for the current language. paint calls it on every menu frame, so a
     * change made in the language menu shows on the next repaint. On a load failure textImage
     * stays null.
     */
    private void loadLanguageImage() {
        textImage = null;
        try {
            if (language == LANG_TRADITIONAL) {
                textImage = Image.createImage("/text_t.png");
            } else if (language == LANG_SIMPLIFIED) {
                textImage = Image.createImage("/text_s.png");
            } else {
                textImage = Image.createImage("/text_e.png");
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage());
        }
    }

    /**
     * Group 1 is the splash and menu art, loaded in the constructor; group 2 is the game art,
     * loaded when a round starts from the main menu. A failing image skips the rest of its group,
     * since all loads share one try.
     */
    private void loadStateImages(int stateGroup) {
        try {
            switch (stateGroup) {
                case 1:
                    splashImages[0] = Image.createImage("/lg.png");
                    splashImages[1] = Image.createImage("/splash.png");
                    backgroundImage = Image.createImage("/bg.png");
                    skyImage = Image.createImage("/sky.png");
                    if (language == LANG_TRADITIONAL || language == LANG_SIMPLIFIED) {
                        textImage = Image.createImage("/text_t.png");
                    } else {
                        textImage = Image.createImage("/text_e.png");
                    }
                    arrowsImage = Image.createImage("/arrows.png");
                    fishImage = Image.createImage("/fish.png");
                    // The player sprite uses the same image as the menu cursor.
                    playerImage = fishImage;
                    break;
                case 2:
                    bubbleImage = Image.createImage("/bubble.png");
                    jellyImage = Image.createImage("/jelly.png");
                    tilesImage = Image.createImage("/tiles.png");
                    dragonflyImage = Image.createImage("/dfly.png");
                    pointsImage = Image.createImage("/points.png");
                    seaweedImage = Image.createImage("/tallseaweedframes.png");
                    break;
            }
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stateGroup);
        }
    }

    /**
     * Drops image references so they can be collected: group 1 after the splash ends, group 2 when
     * run() ends. The menu images cleared under group 2 are still needed by paint, so group 2 is
     * released only after the loop has stopped.
     */
    private void releaseImages(int stateGroup) {
        try {
            switch (stateGroup) {
                case 1:
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;
                case 2:
                    bubbleImage = null;
                    jellyImage = null;
                    tilesImage = null;
                    dragonflyImage = null;
                    pointsImage = null;
                    playerImage = null;
                    arrowsImage = null;
                    textImage = null;
                    fishImage = null;
                    skyImage = null;
                    backgroundImage = null;
                    break;
            }
            // Asks the VM to collect the dropped images.
            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stateGroup);
        }
    }

    /**
     * Acts on the left soft key, and on FIRE in the screens that accept it, according to the
     * current state; each branch sets the next state and any text or menu it needs. Pause is
     * tested first, so it restores savedState whatever that was.
     */
    private void activateSelection() {
        if (state == STATE_PAUSE) {
            state = savedState;
            return;
        }
        if (state == STATE_MAIN) {
            switch (selectedIndex) {
                case 0:
                    // Stops the menu music before the round. gameOver must be cleared and the game
                    // images loaded before resetGame, which builds every sprite from them.
                    stopSound();
                    state = STATE_GAME;
                    resumeGame();
                    loadStateImages(2);
                    resetGame();
                    return;
                case 1:
                    // resumeMode 0 gives the high-score screen its back label and sends goBack to
                    // the main menu.
                    resumeMode = 0;
                    state = STATE_HIGHSCORES;
                    break;
                case 2:
                    state = STATE_SOUND_SETTINGS;
                    setupMenu();
                    resumeMode = 0;
                    // Puts the highlight on the current setting. setupMenu has reset selectedIndex
                    // to 0, so this must come after it; when soundMenuChoice is 1, as the intro
                    // prompt sets it, volumeLevel picks the row instead.
                    selectedIndex = soundMenuChoice;
                    if (selectedIndex == 1) {
                        selectedIndex = volumeLevel;
                    }
                    return;
                case 3:
                    state = STATE_LANGUAGE;
                    setupMenu();
                    resumeMode = 0;
                    // Language values equal the language menu rows, so the highlight starts on the
                    // active language.
                    selectedIndex = language;
                    return;
                case 4:
                    // Help, about and the quit prompt each wrap their text into wrappedLines and
                    // reset scrolling before switching screens.
                    if (language == LANG_TRADITIONAL) {
                        totalLines = wrapText(helpTextTraditional, 230, 1);
                    } else if (language == LANG_SIMPLIFIED) {
                        totalLines = wrapText(helpTextSimplified, 230, 1);
                    } else {
                        totalLines = wrapText(helpTextUzbek, 230, 1);
                    }
                    scrollOffset = 0;
                    state = STATE_HELP;
                    break;
                case 5:
                    if (language == LANG_TRADITIONAL) {
                        totalLines = wrapText(aboutTextTraditional, 230, 1);
                    } else if (language == LANG_SIMPLIFIED) {
                        totalLines = wrapText(aboutTextSimplified, 230, 1);
                    } else {
                        totalLines = wrapText(aboutTextUzbek, 230, 1);
                    }
                    scrollOffset = 0;
                    state = STATE_ABOUT;
                    break;
                case 6:
                    if (language == LANG_TRADITIONAL) {
                        totalLines = wrapText(confirmQuitTraditional, 230, 1);
                    } else if (language == LANG_SIMPLIFIED) {
                        totalLines = wrapText(confirmQuitSimplified, 230, 1);
                    } else {
                        totalLines = wrapText(confirmQuitUzbek, 230, 1);
                    }
                    scrollOffset = 0;
                    state = STATE_CONFIRM_QUIT;
                    break;
            }
            return;
        }
        // Options is the in-round menu opened from play or by hideNotify; the round stays frozen
        // there because update only runs in STATE_GAME.
        if (state == STATE_OPTIONS) {
            switch (selectedIndex) {
                case 0:
                    // Resumes the round where it stopped.
                    state = STATE_GAME;
                    break;
                case 1:
                    state = STATE_SOUND_SETTINGS;
                    setupMenu();
                    selectedIndex = soundMenuChoice;
                    if (selectedIndex == 1) selectedIndex = volumeLevel;
                    // Set after setupMenu so that backing out of the sound menu returns to the
                    // options menu.
                    resumeMode = 1;
                    return;
                case 2:
                    if (language == LANG_TRADITIONAL) {
                        totalLines = wrapText(confirmExitTraditional, 230, 1);
                    } else if (language == LANG_SIMPLIFIED) {
                        totalLines = wrapText(confirmExitSimplified, 230, 1);
                    } else {
                        totalLines = wrapText(confirmExitUzbek, 230, 1);
                    }
                    scrollOffset = 0;
                    state = STATE_CONFIRM_EXIT;
                    break;
                case 3:
                    state = STATE_LANGUAGE;
                    setupMenu();
                    resumeMode = 0;
                    selectedIndex = language;
                    return;
            }
            return;
        }
        // During play the left soft key opens the options menu. After death it leads to name entry
        // when the total qualifies, and otherwise starts the next round straight away.
        if (state == STATE_GAME) {
            if (!gameOver) {
                state = STATE_OPTIONS;
                setupMenu();
                return;
            }
            if (isHighScore(currentScore + bonusScore)) {
                state = STATE_NAME_ENTRY;
                // Clears all six name slots, since the name is stored as the whole array.
                for (int i = maxNameLength - 1; i >= 0; i--) nameChars[i] = ' ';
                nameLength = 0;
                nameInputActive = true;
                return;
            }
            finishRound();
            return;
        }
        // Confirming leaves the round for the main menu; the game sprites and images stay loaded.
        if (state == STATE_CONFIRM_EXIT) {
            state = STATE_MAIN;
            setupMenu();
            return;
        }
        if (state == STATE_CONFIRM_QUIT) {
            // run() sees this after the current frame and shuts the MIDlet down.
            running = false;
            return;
        }
        // The left key at the sound prompt turns sound on and starts the two-image splash.
        if (state == STATE_INTRO_SPLASH) {
            soundMenuChoice = 1;
            languageMenuChoice = 1;
            state = STATE_SPLASH;
            splashFrame = 0;
            splashTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets running before starting the thread so that run()'s loop condition holds on its first
     * check.
     */
    public final void start() {
        gameThread = new Thread(this);
        running = true;
        System.out.println("screenHeight = " + getHeight());
        gameThread.start();
    }

    /**
     * Game loop: one frame of input, update and synchronous paint, then the menu music check and a
     * sleep that pads each frame to about 40 ms, roughly 25 frames a second. An exception ends the
     * thread at once without calling destroyApp.
     */
    public void run() {
        try {
            while (running) {
                long now = System.currentTimeMillis();
                int elapsed = (int) (now - lastFrameTime);
                // Clamps long gaps, such as the first frame or time spent hidden, so physics never
                // steps more than 0.1 s at once.
                if (elapsed > 100) elapsed = 100;
                // Converts milliseconds to fixed-point seconds. At 13 bits, 40 ms gives
                // fixedDiv(327680, 8192000) = 327, about 0.04 × 8192, and the 100 ms cap gives
                // 819.
                frameDelta = fixedDiv(toFixed(elapsed), toFixed(1000));
                lastFrameTime = now;

                handleInput();
                updateState(frameDelta);
                repaint();
                // Waits for paint to finish, so the frame time measured below includes drawing and
                // the next update cannot change state mid-paint.
                serviceRepaints();

                // Restarts the menu music whenever it has stopped, but only while the canvas is
                // visible, sound is on and the screen is not the intro prompt, options, pause or
                // the game.
                if (isShown() && soundMenuChoice >= 1 && state != STATE_INTRO_SPLASH && state != STATE_OPTIONS && state != STATE_PAUSE && state != STATE_GAME) {
                    if (players[0].getState() != Player.STARTED) playSound(0);
                }

                int spent = (int) (System.currentTimeMillis() - now);
                // Sleeps for the rest of the 40 ms budget; a frame that took longer runs the next
                // one at once.
                if (spent <= 40) {
                    try {
                        Thread.sleep(40 - spent);
                    } catch (Exception e) {
                        System.out.println(" Thread Sleep Problem" + e.getMessage());
                    }
                }
            }
            // destroyApp runs before the game images are dropped.
            midlet.destroyApp(true);
            releaseImages(2);
            return;
        } catch (Exception e) {
            System.out.println(" Exception in the main thread " + e.getMessage());
            return;
        }
    }

    /**
     * Clears to black, then draws the screen for the current state. Text drawn here relies on
     * wrappedLines, menu fields and scores set up by the state changes; paint does not compute
     * them.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        switch (state) {
            case STATE_INTRO_SPLASH:
            case STATE_HELP:
            case STATE_ABOUT:
            case STATE_CONFIRM_EXIT:
            case STATE_CONFIRM_QUIT:
                // The intro prompt, help, about and both confirm screens share one layout:
                // background, title image, then wrapped text.
                setFontSize(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                if (state != STATE_HELP && state != STATE_ABOUT) {
                    // Shifts text 5 pixels right; the matching translate back keeps the soft keys
                    // and arrows in place.
                    g.translate(5, 0);
                    // Prompt text starts a line above the middle; the height left below the title
                    // and above the soft keys limits how many wrapped lines are drawn.
                    drawWrappedLines(g, 120, SCREEN_HEIGHT / 2 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, 0, SCREEN_HEIGHT - (10 + textImage.getHeight() + 10 + 16 + 10));
                    g.translate(-5, 0);
                    // The left soft key confirms and the right one declines, matching
                    // activateSelection and goBack for these states.
                    if (language == LANG_TRADITIONAL) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else if (language == LANG_SIMPLIFIED) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else {
                        drawSoftKeys(g, "HA", "YOQ");
                    }
                } else {
                    String menuTitle = "";
                    if (state == STATE_HELP) {
                        if (language == LANG_TRADITIONAL) menuTitle = "\u5e6b\u52a9";
                        else if (language == LANG_SIMPLIFIED) menuTitle = "\u5e2e\u52a9";
                        else menuTitle = "YORDAM";
                    }

                    if (state == STATE_ABOUT) {
                        if (language == LANG_TRADITIONAL) menuTitle = "\u95dc\u65bc";
                        else if (language == LANG_SIMPLIFIED) menuTitle = "\u5173\u4e8e";
                        else menuTitle = "ABOUT";
                    }

                    g.translate(5, 0);
                    setFontSize(0);
                    // The title uses font size 0 with per-character jitter; the body lines start
                    // 15 + 16 pixels below the title image.
                    drawStyledText(g, menuTitle, 120, 10 + textImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, true);
                    setFontSize(1);
                    drawWrappedLines(g, 120, 10 + textImage.getHeight() + 15 + 16, Graphics.HCENTER | Graphics.TOP, 1, 0, SCREEN_HEIGHT - (10 + textImage.getHeight() + 30 + 16 + 10));
                    g.translate(-5, 0);

                    if (language == LANG_TRADITIONAL) {
                        // Help and about only offer the right soft key, which goBack maps to the
                        // main menu.
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == LANG_SIMPLIFIED) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "ORQA");
                    }
                }
                // Scroll hints appear only when text is scrolled or more lies below.
                drawScrollArrows(g);
                return;

            case STATE_SPLASH:
                // Splash frame 0, then 1, centred; updateState advances splashFrame every two
                // seconds.
                g.drawImage(splashImages[splashFrame], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                if (splashFrame == 1) {
                    g.drawImage(textImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                return;

            case STATE_MAIN:
            case STATE_OPTIONS:
            case STATE_SOUND_SETTINGS:
            case STATE_LANGUAGE:
                // Reloads the language image on each menu frame so a language switch shows at
                // once.
                loadLanguageImage();
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                drawMenu(g);
                return;

            case STATE_NAME_ENTRY:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                setFontSize(0);
                if (language == LANG_TRADITIONAL) {
                    drawStyledText(g, "\u8f38\u5165\u4f60\u7684\u540d\u5b57 ", 120, SCREEN_HEIGHT / 2 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0, true);
                } else if (language == LANG_SIMPLIFIED) {
                    drawStyledText(g, "\u8f93\u5165\u4f60\u7684\u540d\u5b57 ", 120, SCREEN_HEIGHT / 2 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0, true);
                } else {
                    drawStyledText(g, "ISMNI YOZING ", 120, SCREEN_HEIGHT / 2 - 4 * lineHeight, Graphics.HCENTER | Graphics.TOP, 0, true);
                }
                setFontSize(1);
                // Size 1 text for the name, which includes the trailing spaces of nameChars, so
                // the centring covers all six slots.
                drawStyledText(g, new String(nameChars), 120, SCREEN_HEIGHT / 2 - lineHeight / 2, Graphics.HCENTER | Graphics.TOP, 1, false);
                // The underscore marks the next slot; it moves 4 pixels per letter from the
                // centre.
                drawStyledText(g, "_", 120 + nameLength * 4, SCREEN_HEIGHT / 2 - lineHeight / 2 + 3, Graphics.HCENTER | Graphics.TOP, 1, false);
                // Soft key labels appear only once a letter exists, matching keyReleased, which
                // erases only when nameLength is above 0, and goBack, which saves only then.
                if (nameLength > 0) {
                    if (language == LANG_TRADITIONAL) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9801");
                    } else if (language == LANG_SIMPLIFIED) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, "O'CHIRISH", "KEYINGI");
                    }
                }
                return;

            case STATE_HIGHSCORES:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                drawHighScores(g);
                // After saving a name resumeMode is 1 and the right key is labelled as the next
                // step; from the main menu it is labelled back. goBack treats both the same.
                if (resumeMode == 1) {
                    if (language == LANG_TRADITIONAL) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9801");
                    } else if (language == LANG_SIMPLIFIED) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, null, "KEYINGI");
                    }
                } else if (language == LANG_TRADITIONAL) {
                    drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                } else if (language == LANG_SIMPLIFIED) {
                    drawSoftKeys(g, null, "\u56de");
                } else {
                    drawSoftKeys(g, null, "ORQA");
                }
                return;

            case STATE_GAME:
                // The round draws itself, including the score and the game-over text.
                renderGame(g);
                return;

            case STATE_GAME_OVER:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == LANG_TRADITIONAL) {
                    drawStyledText(g, " \u904a\u6232\u7d50\u675f ", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else if (language == LANG_SIMPLIFIED) {
                    drawStyledText(g, " \u6e38\u620f\u7ed3\u675f ", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else {
                    drawStyledText(g, " O'YIN TUGADI ", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                }
                return;

            // Shown after hideNotify; the left key returns to savedState.
            case STATE_PAUSE:
                setFontSize(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, 120, 10, Graphics.HCENTER | Graphics.TOP);
                if (language == LANG_TRADITIONAL) {
                    drawStyledText(g, "\u6309\u9078\u64c7\u9375\u7e7c\u7e8c\u904a\u6232", 120, SCREEN_HEIGHT / 2 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9078\u64c7", null);
                } else if (language == LANG_SIMPLIFIED) {
                    drawStyledText(g, "\u6309\u9009\u62e9\u952e\u7ee7\u7eed\u6e38\u620f", 120, SCREEN_HEIGHT / 2 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9009\u62e9", null);
                } else {
                    drawStyledText(g, "ETDINGIZ OK NI BOSING VA", 120, SCREEN_HEIGHT / 2 - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawStyledText(g, "DAVOMIDAN", 120, SCREEN_HEIGHT / 2 + lineHeight + 5, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "OK", null);
                }
                return;

            // The right soft key here clears running through goBack.
            case STATE_EXIT:
                if (language == LANG_TRADITIONAL) {
                    drawStyledText(g, "\u904a\u6232\u5df2\u8d85\u904e\u6642\u9593", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else if (language == LANG_SIMPLIFIED) {
                    drawStyledText(g, "\u6e38\u620f\u5df2\u8d85\u8fc7\u65f6\u95f4", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else {
                    drawStyledText(g, "GAME EXPIRED", 120, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "CHIQISH");
                }
                return;

            default:
                return;
        }
    }

    public synchronized void keyPressed(int keyCode) {
        // Runs on the event thread; only the latest key is kept until the game thread consumes it.
        // It shares the canvas lock with handleInput, so a press is never read half set or lost.
        keyPending = true;
        lastKey = keyCode;
    }

    /* Multi-tap name entry on the numeric keys. */
    public synchronized void keyReleased(int keyCode) {
        // During play, a release clears the one-frame tap flag set in handleInput; held keys are
        // still seen through getKeyStates in update. A release that comes before handleInput has
        // taken its press drops that press too, or the flag would be set after its release and
        // stay set. Soft key presses are kept.
        if (state == STATE_GAME) {
            actionPressed = false;
            if (keyCode == lastKey && keyCode != -6 && keyCode != -7) keyPending = false;
            return;
        }
        if (nameInputActive) {
            // Only KEY_NUM2..KEY_NUM9 (codes 50..57) enter letters. Other codes fall through to
            // the erase and confirm handling below.
            if (keyCode > KEY_NUM1 && keyCode <= KEY_NUM9) {
                // A repeat press of the same key within keyRepeatDelay replaces the last letter
                // instead of adding one: nameLength steps back, repeatCount moves on, and the slot
                // is rewritten.
                if (lastKeyPressed == keyCode && keyTimeout > System.currentTimeMillis() && nameLength > 0) {
                    nameLength--;
                    repeatCount++;
                    keyTimeout = System.currentTimeMillis() + keyRepeatDelay;
                    lastKeyPressed = keyCode;
                    switch (keyCode) {
                        // KEY_NUM7 has four letters: 55 + 15 + 10 = 80 'P' at repeatCount 0, then
                        // Q, R, S; repeatCount 4 gives the digit '7' and 5 wraps back to 'P'.
                        case KEY_NUM7:
                            if (repeatCount < 4) {
                                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                                nameLength++;
                                return;
                            } else if (repeatCount == 4) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                                return;
                            } else {
                                repeatCount = 0;
                                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                nameLength++;
                                return;
                            }
                        // After the four-letter key 7 the shared formula would be off by one (56
                        // gives 83 'S'), so keys 8 and 9 start from fixed letters: 'T' to 'V' then
                        // '8', and 'W' to 'Z' then '9'.
                        case KEY_NUM8:
                            if (repeatCount < 3) {
                                nameChars[nameLength] = (char) ('T' + repeatCount);
                                nameLength++;
                                return;
                            } else if (repeatCount == 3) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                                return;
                            } else {
                                repeatCount = 0;
                                nameChars[nameLength] = 'T';
                                nameLength++;
                                return;
                            }
                        case KEY_NUM9:
                            if (repeatCount < 4) {
                                nameChars[nameLength] = (char) ('W' + repeatCount);
                                nameLength++;
                                return;
                            } else if (repeatCount == 4) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                                return;
                            } else {
                                repeatCount = 0;
                                nameChars[nameLength] = 'W';
                                nameLength++;
                                return;
                            }
                        default:
                            if (repeatCount < 3) {
                                // Keys 2 to 6 start at keyCode + 15 + 2 x (keyCode - KEY_NUM2):
                                // 50 gives 65 'A', 51 gives 68 'D', 54 gives 77 'M'. Each has
                                // three letters, then the digit itself.
                                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2) + repeatCount);
                                nameLength++;
                                return;
                            } else if (repeatCount == 3) {
                                nameChars[nameLength] = (char) keyCode;
                                nameLength++;
                                return;
                            } else {
                                repeatCount = 0;
                                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                                nameLength++;
                                return;
                            }
                    }
                }
                // A new letter is added only while fewer than six are entered; at six, presses of
                // a different key are ignored, while repeats still cycle the last letter.
                if (nameLength < maxNameLength) {
                    repeatCount = 0;
                    // Opens the repeat window for this key, so a second press within 1000 ms
                    // cycles this letter.
                    keyTimeout = System.currentTimeMillis() + keyRepeatDelay;
                    lastKeyPressed = keyCode;
                    switch (keyCode) {
                        case KEY_NUM1:
                            nameChars[nameLength] = '-';
                            nameLength++;
                            return;
                        case KEY_NUM8:
                            nameChars[nameLength] = 'T';
                            nameLength++;
                            return;
                        case KEY_NUM9:
                            nameChars[nameLength] = 'W';
                            nameLength++;
                            return;
                        default:
                            nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - KEY_NUM2));
                            nameLength++;
                            return;
                    }
                }
                return;
            }
            // Codes -8 and -6 erase the last letter. Setting keyTimeout to now closes the repeat
            // window, so the next press starts a new letter.
            if ((keyCode == -8 || keyCode == -6) && nameLength > 0) {
                nameLength--;
                nameChars[nameLength] = ' ';
                keyTimeout = System.currentTimeMillis();
                return;
            }
            // Code -5 ends editing once at least one letter exists; other codes, apart from -4, do
            // nothing here.
            if (keyCode != -4) {
                if (keyCode == -5 && nameLength >= 1) {
                    nameInputActive = false;
                    return;
                }
                return;
            }
            // Code -4 closes the repeat window without changing the name.
            keyTimeout = System.currentTimeMillis();
        }
    }

    /**
     * Back on screen in the options menu, the menu is set up again, which also moves the highlight
     * to the first item.
     */
    public void showNotify() {
        if (state == STATE_OPTIONS) {
            setupMenu();
        }
    }

    /**
     * Sound stops whenever the canvas is hidden. A live round goes to the options menu, where it
     * stays frozen; any other screen is saved into savedState and replaced by pause, unless it is
     * already pause or options, so an earlier savedState is not overwritten.
     */
    public void hideNotify() {
        stopSound();
        if (state == STATE_GAME && !gameOver) {
            state = STATE_OPTIONS;
        } else if (state != STATE_PAUSE && state != STATE_OPTIONS) {
            savedState = state;
            state = STATE_PAUSE;
        }
    }

    /* Splits the text into lines no wider than p_lineLength; '~' forces a line break. */
    private int wrapText(String p_sourceString, int p_lineLength, int p_fontSize) {
        // Sets charWidth for the size; sizes 0 and 1 measure a line as its character count times
        // charWidth, size 2 through the font.
        setFontSize(p_fontSize);
        String l_currentLine = "";
        // A fresh 150-slot array on each call; slots not written stay null and drawWrappedLines
        // skips them.
        wrappedLines = new String[150];
        int l_resultLineIndex = 0;
        int l_lastValidWordEndIndex = 0;
        int l_lastValidWordEnd = 0;
        int l_length = 0;
        for (int l_currentIndex = 0; l_currentIndex < p_sourceString.length(); l_currentIndex++) {
            char l_currentChar = p_sourceString.charAt(l_currentIndex);
            l_length++;
            l_currentLine = l_currentLine + p_sourceString.charAt(l_currentIndex);
            int l_currentLineWidth;
            if (p_fontSize != 2) {
                l_currentLineWidth = l_currentLine.length() * charWidth;
            } else {
                l_currentLineWidth = font.stringWidth(l_currentLine);
            }
            // Remembers the last break character; l_lastValidWordEnd counts the line's characters
            // up to and including it, and the line is cut there when it overflows.
            if (l_currentChar == ' ' || l_currentChar == '.' || l_currentChar == '!' || l_currentChar == '?' || l_currentChar == ',' || l_currentChar == '-' || l_currentChar == '=') {
                l_lastValidWordEndIndex = l_currentIndex;
                l_lastValidWordEnd = l_length;
            }
            // A '~' ends the line without the '~' itself. When it is the first character of a line
            // nothing is stored, so "~~" makes one break, while "~ ~" stores a line holding one
            // space, which shows as a blank line.
            if (l_currentChar == '~') {
                if (l_length != 1) {
                    if (l_currentLine.length() > 0) {
                        wrappedLines[l_resultLineIndex] = l_currentLine.substring(0, l_currentLine.length() - 1);
                    } else {
                        wrappedLines[l_resultLineIndex] = "";
                    }
                    l_resultLineIndex++;
                }
                l_currentLine = "";
                l_length = 0;
                l_lastValidWordEnd = 0;
            }
            // Runs when the line has reached the width or the last character has been read. At
            // size 1 and width 230, 19 characters measure 228 and fit, while the 20th makes 240
            // and forces the split.
            if (l_currentLineWidth >= p_lineLength || l_currentIndex >= p_sourceString.length() - 1) {
                // No break character on this line: at the end of the text the line is stored and
                // the count returned; otherwise the line keeps all but its newest character, and
                // the index steps back so that character starts the next line.
                if (l_lastValidWordEnd <= 0) {
                    if (l_currentLineWidth < p_lineLength) {
                        wrappedLines[l_resultLineIndex] = l_currentLine;
                        return l_resultLineIndex + 1;
                    }
                    if (l_currentLine.length() > 0) {
                        wrappedLines[l_resultLineIndex] = l_currentLine.substring(0, l_currentLine.length() - 1);
                    } else {
                        wrappedLines[l_resultLineIndex] = "";
                    }
                    l_currentIndex--;
                    l_resultLineIndex++;
                    l_currentLine = "";
                    l_length = 0;
                    l_lastValidWordEnd = 0;
                } else {
                    // A line that still fits can only be the end of the text, so it is stored
                    // whole and the count returned.
                    if (l_currentLineWidth < p_lineLength) {
                        wrappedLines[l_resultLineIndex] = l_currentLine;
                        return l_resultLineIndex + 1;
                    }
                    // Cuts after the last break character, which stays on this line, and resumes
                    // reading just past it, since the loop increment follows.
                    wrappedLines[l_resultLineIndex] = l_currentLine.substring(0, l_lastValidWordEnd);
                    l_currentIndex = l_lastValidWordEndIndex;
                    l_resultLineIndex++;
                    l_currentLine = "";
                    l_length = 0;
                    l_lastValidWordEnd = 0;
                }
            }
        }
        // Reached when the loop ends without the final branch returning, for example 0 for an
        // empty string.
        return l_resultLineIndex;
    }

    /**
     * Draws the lines of wrappedLines from scrollOffset on, as many as fit in p_maxHeight, and
     * stores that count in visibleLines for scrolling and the arrows. Spacing is 12 + 3 + 8 = 23
     * pixels at size 1 and 16 + 5 + 8 = 29 at size 0; with a 40-pixel title image, the intro
     * prompt's height of 234 gives 10 lines.
     */
    private void drawWrappedLines(Graphics p_g, int p_x, int p_y, int p_anchor, int p_fontSize, int p_colorIndex, int p_maxHeight) {
        int l_spacing;
        setFontSize(p_fontSize);
        int l_extraSpace = 0;
        if (p_fontSize == 1) {
            l_extraSpace = 2;
        }
        if (p_fontSize != 2) {
            l_spacing = lineHeight + (5 - l_extraSpace) + 8;
        } else {
            l_spacing = font.getHeight() + (5 - l_extraSpace);
        }
        visibleLines = p_maxHeight / l_spacing;
        for (int i = scrollOffset; i < scrollOffset + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                if (p_fontSize != 2) {
                    drawStyledText(p_g, wrappedLines[i], p_x, p_y + ((i - scrollOffset) * l_spacing), p_anchor, p_fontSize, false);
                } else {
                    drawColoredText(p_g, wrappedLines[i], p_x, p_y + ((i - scrollOffset) * l_spacing), p_anchor, p_colorIndex);
                }
            }
        }
    }

    /**
     * Draws p_text in one colour; p_colorIndex is used as the RGB value itself.
     */
    private static void drawColoredText(Graphics p_g, String p_text, int p_x, int p_y, int p_anchor, int p_colorIndex) {
        p_g.setColor(p_colorIndex);
        p_g.drawString(p_text, p_x, p_y, p_anchor);
    }

    /* Draws outlined text; p_perChar draws each character separately with a small random jitter. */
    private void drawStyledText(Graphics p_g, String p_text, int p_x, int p_y, int p_anchor, int p_style, boolean p_perChar) {
        int l_outlineColor = 0;
        int l_textColor = 0xFFFFFF;
        boolean l_outlined;
        // Style 0 is yellow with a dark blue outline and style 1 white with a red outline; any
        // other style is plain white.
        if (p_style == 0) {
            l_outlined = true;
            l_outlineColor = 0x0000AA;
            l_textColor = 0xFFFF00;
        } else if (p_style == 1) {
            l_outlined = true;
            l_outlineColor = 0xFF0000;
            l_textColor = 0xFFFFFF;
        } else {
            l_outlined = false;
        }
        int l_length = p_text.length();
        if (l_length > 0) {
            // Per-character mode ignores the style colours and draws each character on its own
            // with a green outline, starting from p_x minus half of length × 8 and stepping 12
            // pixels, or 15 for the Chinese languages. Characters are drawn from the last to the
            // first.
            if (p_perChar) {
                int l_charOutlineColor = 0x00AA11;
                int l_charColor = 0xAA3311;
                int l_startX = p_x - (l_length * 8 >> 1);
                for (int i = l_length - 1; i >= 0; i--) {
                    char l_char = p_text.charAt(i);
                    int l_step;
                    if (language != LANG_TRADITIONAL && language != LANG_SIMPLIFIED) {
                        l_step = 12;
                    } else {
                        l_step = 15;
                    }
                    // nextRandomSigned(1) returns -1 or 0, so each character shifts by up to a
                    // pixel on each axis, anew on every frame; these calls also advance the shared
                    // random seed.
                    int l_charX = l_startX + i * l_step + nextRandomSigned(1);
                    int l_charY = p_y + nextRandomSigned(1);
                    p_g.setColor(l_charOutlineColor);
                    p_g.drawChar(l_char, l_charX - 1, l_charY - 1, p_anchor);
                    p_g.drawChar(l_char, l_charX - 1, l_charY + 1, p_anchor);
                    p_g.drawChar(l_char, l_charX + 1, l_charY + 1, p_anchor);
                    p_g.drawChar(l_char, l_charX + 1, l_charY - 1, p_anchor);
                    p_g.setColor(l_charColor);
                    p_g.drawChar(l_char, l_charX, l_charY, p_anchor);
                }
                return;
            }
            // The outline is the text drawn at the four diagonal one-pixel offsets underneath the
            // main text.
            if (l_outlined) {
                p_g.setColor(l_outlineColor);
                p_g.drawString(p_text, p_x - 1, p_y - 1, p_anchor);
                p_g.drawString(p_text, p_x - 1, p_y + 1, p_anchor);
                p_g.drawString(p_text, p_x + 1, p_y + 1, p_anchor);
                p_g.drawString(p_text, p_x + 1, p_y - 1, p_anchor);
            }
            p_g.setColor(l_textColor);
            p_g.drawString(p_text, p_x, p_y, p_anchor);
        }
    }

    /**
     * Consumes the key stored by keyPressed once per frame. Soft key codes -6 and -7 go to
     * activateSelection and goBack in every state, even during play; other keys are read as game
     * actions outside play and as a swim tap during play. keyPending is cleared at the end
     * whatever was done.
     */
    private synchronized void handleInput() {
        if (keyPending) {
            if (lastKey == -6) {
                activateSelection();
            } else if (lastKey == -7) {
                goBack();
            } else if (state != STATE_GAME) {
                switch (getGameAction(lastKey)) {
                    case UP:
                        if (state >= 0 && state <= 4) {
                            // Wraps: UP from item 0 goes to the last item, so to 6 in the
                            // seven-item main menu.
                            selectedIndex = selectedIndex <= 0 ? menuItemCount - 1 : selectedIndex - 1;
                            // In the sound menu the highlight is the setting: row 0 turns sound
                            // off, and rows 1..3 set volumeLevel and apply it at once.
                            if (state == STATE_SOUND_SETTINGS) {
                                soundMenuChoice = selectedIndex;
                                if (selectedIndex >= 1) {
                                    volumeLevel = selectedIndex;
                                    setVolume(0);
                                }
                            }
                            // In the language menu, moving the highlight switches the language and
                            // the title image at once.
                            if (state == STATE_LANGUAGE) {
                                languageMenuChoice = selectedIndex;
                                language = selectedIndex;
                                loadLanguageImage();
                            }
                        }
                        // Help and about scroll one line per press and stop at the first line.
                        if ((state == STATE_HELP || state == STATE_ABOUT) && scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    case DOWN:
                        if (state >= 0 && state <= 4) {
                            selectedIndex = selectedIndex >= menuItemCount - 1 ? 0 : selectedIndex + 1;
                            if (state == STATE_SOUND_SETTINGS) {
                                soundMenuChoice = selectedIndex;
                                if (selectedIndex >= 1) {
                                    volumeLevel = selectedIndex;
                                    setVolume(0);
                                }
                            }
                            if (state == STATE_LANGUAGE) {
                                languageMenuChoice = selectedIndex;
                                language = selectedIndex;
                                loadLanguageImage();
                            }
                        }
                        // Scrolling down stops once the last wrapped line is visible.
                        if ((state == STATE_HELP || state == STATE_ABOUT) && scrollOffset + visibleLines < totalLines) {
                            scrollOffset++;
                        }
                        break;
                    case FIRE:
                        // FIRE is ignored on the screens that answer only to soft keys: play, name
                        // entry, the yes/no screens and the intro prompt.
                        if (state == STATE_GAME || state == STATE_NAME_ENTRY || state == STATE_CONFIRM_EXIT || state == STATE_CONFIRM_QUIT || state == STATE_INTRO_SPLASH) {
                            break;
                        }
                        activateSelection();
                        break;
                    default:
                        break;
                }
            } else {
                // During play any other key is a swim tap; keyReleased clears it.
                actionPressed = true;
            }
            keyPending = false;
        }
    }

    /**
     * Advances the current screen by one frame: splash timing, cursor animation in menus, the
     * round in STATE_GAME, and the delay after a game over.
     */
    private void updateState(int p_deltaTime) {
        switch (state) {
            case STATE_SPLASH:
                // Each splash image stays 2000 ms; after the second the main menu opens and both
                // splash images are dropped.
                if (System.currentTimeMillis() - splashTime > 2000) {
                    splashFrame++;
                    if (splashFrame >= 2) {
                        state = STATE_MAIN;
                        setupMenu();
                        releaseImages(1);
                    }
                    splashTime = System.currentTimeMillis();
                    return;
                }
                return;
            case STATE_MAIN:
            case STATE_OPTIONS:
            case STATE_SOUND_SETTINGS:
            case STATE_LANGUAGE:
            // Menus animate the cursor through frames 0..9.
            case 4:
                cursor.nextFrame();
                if (cursor.getFrame() == 10) {
                    cursor.setFrame(0);
                }
                return;
            case STATE_NAME_ENTRY:
                return;
            case STATE_GAME:
                update(p_deltaTime);
                return;
            case STATE_GAME_OVER:
                // Once 2000 ms have passed since splashTime, a qualifying finalScore opens name
                // entry; otherwise the high scores show.
                if (System.currentTimeMillis() - splashTime > 2000) {
                    if (isHighScore(finalScore)) {
                        state = STATE_NAME_ENTRY;
                        for (int i = maxNameLength - 1; i >= 0; i--) nameChars[i] = ' ';
                        nameLength = 0;
                        nameInputActive = true;
                        return;
                    }
                    state = STATE_HIGHSCORES;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the right soft key according to the current state, mostly returning to the menu that
     * led to the screen.
     */
    private void goBack() {
        if (state == STATE_HELP || state == STATE_ABOUT) {
            state = STATE_MAIN;
            setupMenu();
            return;
        }
        if (state == STATE_GAME) {
            // After death the right key does nothing; the left key continues.
            if (gameOver) {
                return;
            }
            state = STATE_OPTIONS;
            setupMenu();
            return;
        }
        // With a name entered, the total is saved and the table shown, and resumeMode 1 labels its
        // right key as the next step. With no letters the key does nothing.
        if (state == STATE_NAME_ENTRY && nameLength > 0) {
            resumeMode = 1;
            saveScore(currentScore + bonusScore);
            state = STATE_HIGHSCORES;
            return;
        }
        if (state == STATE_HIGHSCORES) {
            state = STATE_MAIN;
            setupMenu();
            return;
        }
        if (state == STATE_EXIT) {
            running = false;
            return;
        }
        if (state == STATE_CONFIRM_EXIT) {
            state = STATE_OPTIONS;
            setupMenu();
            return;
        }
        if (state == STATE_CONFIRM_QUIT) {
            state = STATE_MAIN;
            setupMenu();
            return;
        }
        // The right key at the sound prompt turns sound off and starts the splash.
        if (state == STATE_INTRO_SPLASH) {
            soundMenuChoice = 0;
            languageMenuChoice = 0;
            state = STATE_SPLASH;
            splashFrame = 0;
            splashTime = System.currentTimeMillis();
            return;
        }
        // Only the sound and language menus remain here; they return to options when opened from
        // there and otherwise to the main menu.
        if (state != STATE_SOUND_SETTINGS && state != STATE_LANGUAGE) {
            return;
        }
        if (resumeMode == 1) {
            state = STATE_OPTIONS;
        } else {
            state = STATE_MAIN;
        }
        setupMenu();
    }

    /**
     * Sets the static metrics used to measure and space text: 16 by 16 for size 0 and 12 by 12 for
     * size 1. Other sizes leave them unchanged, since size 2 is measured through font. Draw
     * methods set the size they need, and drawSoftKeys leaves it at 0.
     */
    private static void setFontSize(int p_size) {
        if (p_size == 0) {
            charWidth = 16;
            lineHeight = 16;
            return;
        }
        if (p_size == 1) {
            lineHeight = 12;
            charWidth = 12;
        }
    }

    /**
     * Prepares the menu for the current state: item count from that state's row, first item placed
     * one line below the title image, and highlight on item 0. state must be 0..4, the rows of the
     * menu tables, so callers set state first and set any other highlight afterwards.
     */
    private void setupMenu() {
        if (language == LANG_TRADITIONAL) {
            menuItemCount = menuTraditional[state].length;
        } else if (language == LANG_SIMPLIFIED) {
            menuItemCount = menuSimplified[state].length;
        } else {
            menuItemCount = menuUzbek[state].length;
        }
        setFontSize(0);
        // With font size 0 this is 10 + title height + 16.
        menuY = 10 + textImage.getHeight() + lineHeight;
        selectedIndex = 0;
    }

    /**
     * Draws the left label anchored at x 10 and the right one anchored by its right edge at x 230,
     * both at y 296; a null label is skipped. The font is left at size 0.
     */
    private void drawSoftKeys(Graphics p_g, String p_leftText, String p_rightText) {
        setFontSize(1);
        if (p_leftText != null) {
            drawStyledText(p_g, p_leftText, softKeyLeftX, softKeyY + 2, Graphics.LEFT | Graphics.TOP, 1, false);
        }
        if (p_rightText != null) {
            drawStyledText(p_g, p_rightText, softKeyRightX, softKeyY + 2, Graphics.RIGHT | Graphics.TOP, 1, false);
        }
        setFontSize(0);
    }

    /**
     * Draws the current menu from menuY down, one row every lineHeight + 5 pixels, with the fish
     * cursor beside the selected row and that row's letters jittered.
     */
    private void drawMenu(Graphics p_g) {
        int l_savedMenuY = menuY;
        setFontSize(0);
        String l_label = "";
        // The sound and language menus add a heading: menuY moves down one size-0 line plus 5, 21
        // pixels, for the items, which use font size 1. menuY is restored at the end so the shift
        // does not add up across frames.
        if (state == STATE_SOUND_SETTINGS) {
            if (language == LANG_TRADITIONAL) {
                l_label = "\u8072\u97f3";
            } else if (language == LANG_SIMPLIFIED) {
                l_label = "\u58f0\u97f3";
            } else {
                l_label = "OVOZ";
            }
            drawStyledText(p_g, l_label, SCREEN_WIDTH / 2, menuY, Graphics.HCENTER | Graphics.TOP, 1, true);
            l_savedMenuY = menuY;
            menuY += lineHeight + 5;
            setFontSize(1);
        }
        if (state == STATE_LANGUAGE) {
            if (language == LANG_TRADITIONAL) {
                l_label = "\u8a9e\u8a00";
            } else if (language == LANG_SIMPLIFIED) {
                l_label = "\u8a9e\u8a00";
            } else {
                l_label = "TIL";
            }
            drawStyledText(p_g, l_label, SCREEN_WIDTH / 2, menuY, Graphics.HCENTER | Graphics.TOP, 1, true);
            l_savedMenuY = menuY;
            menuY += lineHeight + 5;
            setFontSize(1);
        }
        String l_itemLabel;
        int l_itemY;
        for (int i = 0; i < menuItemCount; i++) {
            if (i == selectedIndex) {
                // The cursor goes 32 pixels left of the centred label's left edge and 10 above its
                // row: for a four-letter label at size 0, x is 120 - 4 × 16 / 2 - 32 = 56.
                int l_cursorX = 120;
                if (language == LANG_TRADITIONAL) {
                    l_cursorX -= menuTraditional[state][i].length() * charWidth / 2;
                } else if (language == LANG_SIMPLIFIED) {
                    l_cursorX -= menuSimplified[state][i].length() * charWidth / 2;
                } else {
                    l_cursorX -= menuUzbek[state][i].length() * charWidth / 2;
                }
                cursor.setPosition(l_cursorX - 32, (menuY + (i * (lineHeight + 5))) - 10);
                cursor.paint(p_g);
                if (language == LANG_TRADITIONAL) {
                    l_itemLabel = menuTraditional[state][i];
                } else if (language == LANG_SIMPLIFIED) {
                    l_itemLabel = menuSimplified[state][i];
                } else {
                    l_itemLabel = menuUzbek[state][i];
                }
                l_itemY = menuY + (i * (lineHeight + 5));
                drawStyledText(p_g, l_itemLabel, 120, l_itemY, Graphics.HCENTER | Graphics.TOP, 0, true);
            } else {
                if (language == LANG_TRADITIONAL) {
                    l_itemLabel = menuTraditional[state][i];
                } else if (language == LANG_SIMPLIFIED) {
                    l_itemLabel = menuSimplified[state][i];
                } else {
                    l_itemLabel = menuUzbek[state][i];
                }
                l_itemY = menuY + (i * (lineHeight + 5));
                drawStyledText(p_g, l_itemLabel, 120, l_itemY, Graphics.HCENTER | Graphics.TOP, 0, false);
            }
        }
        // Submenus get a back label on the right soft key; the main and options menus have none.
        if (state != STATE_MAIN && state != STATE_OPTIONS) {
            if (language == LANG_TRADITIONAL) {
                drawSoftKeys(p_g, null, "\u56de\u4e0a\u9801");
            } else if (language == LANG_SIMPLIFIED) {
                drawSoftKeys(p_g, null, "\u56de");
            } else {
                drawSoftKeys(p_g, null, "ORQA");
            }
        }
        if (state == STATE_SOUND_SETTINGS || state == STATE_LANGUAGE) {
            menuY = l_savedMenuY;
        }
    }

    /**
     * Allocates the table and opens or creates the HighScore record store; readHighScores runs in
     * finally, so it runs even when opening failed, and its own catch then handles the missing
     * store.
     */
    private void openHighScores() {
        highScoreNames = new String[MAX_HIGH_SCORES];
        highScoreValues = new int[MAX_HIGH_SCORES];
        try {
            highScoreStore = RecordStore.openRecordStore("HighScore", true);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e2) {
            System.out.println("Record Store Exception " + e2);
        } finally {
            readHighScores();
        }
    }

    /**
     * Fills the table from the store and closes it; an empty store is seeded with five default
     * rows instead.
     */
    private void readHighScores() {
        try {
            int recordCount = highScoreStore.getNumRecords();
            if (recordCount == 0) {
                writeHighScores(true);
                return;
            }
            // compare puts lower scores first, so filling from index 4 downward leaves the best
            // score at index 0. With scores 100, 900, 300, 500, 200 in the store, index 0 gets 900
            // and index 4 gets 100.
            RecordEnumeration enumeration = highScoreStore.enumerateRecords(null, this, false);
            for (int i = MAX_HIGH_SCORES - 1; enumeration.hasNextElement(); i--) {
                byte[] record = enumeration.nextRecord();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // Each record is an int score followed by a UTF name, as written by
                // writeHighScores.
                highScoreValues[i] = dataStream.readInt();
                highScoreNames[i] = dataStream.readUTF();
                dataStream.close();
            }
            highScoreStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * Writes all five rows as new records. With clearScores true it fills the open, empty store
     * with "XXX" and 0; otherwise it deletes and recreates the store first, so the write replaces
     * the table rather than adding to it. The store is closed afterwards.
     */
    private void writeHighScores(boolean clearScores) {
        try {
            RecordStore store;
            if (clearScores) {
                store = highScoreStore;
            } else {
                RecordStore.deleteRecordStore("HighScore");
                highScoreStore = RecordStore.openRecordStore("HighScore", true);
                store = highScoreStore;
            }
            for (int i = 0; i < MAX_HIGH_SCORES; i++) {
                if (clearScores) {
                    highScoreNames[i] = "XXX";
                    highScoreValues[i] = 0;
                }
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(highScoreValues[i]);
                dataStream.writeUTF(highScoreNames[i]);
                dataStream.close();
                byte[] record = byteStream.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    /**
     * A total qualifies when it is at least the lowest entry, so ties qualify, and against the
     * seeded zeros any score does.
     */
    private boolean isHighScore(int p_score) {
        return p_score >= highScoreValues[MAX_HIGH_SCORES - 1];
    }

    /**
     * Replaces the lowest entry with the new total and the six characters of nameChars, rewrites
     * the store and reads it back, which reorders the arrays. With 900, 500, 300, 200, 100, saving
     * 400 gives 900, 500, 400, 300, 200.
     */
    private void saveScore(int p_score) {
        highScoreValues[MAX_HIGH_SCORES - 1] = p_score;
        highScoreNames[MAX_HIGH_SCORES - 1] = new String(nameChars);
        try {
            writeHighScores(false);
            highScoreStore = RecordStore.openRecordStore("HighScore", true);
            readHighScores();
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Draws the heading, then each entry with a score above 0, so seeded rows stay hidden: names
     * right-aligned to x 100, scores left-aligned from x 140, rows 17 pixels apart at size 1.
     */
    private void drawHighScores(Graphics p_g) {
        setFontSize(0);
        String l_label = "";
        if (language == LANG_TRADITIONAL) {
            l_label = "\u5206\u6578";
        } else if (language == LANG_SIMPLIFIED) {
            l_label = "\u5206\u6570";
        } else {
            l_label = "ACHKOLAR";
        }
        drawStyledText(p_g, l_label, 120, 10 + textImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, true);
        setFontSize(1);
        for (int i = 0; i < MAX_HIGH_SCORES; i++) {
            if (highScoreValues[i] > 0) {
                drawStyledText(p_g, "" + highScoreNames[i], 100, 10 + textImage.getHeight() + 5 + (3 * lineHeight) + (i * (lineHeight + 5)), Graphics.RIGHT | Graphics.TOP, 1, false);
                drawStyledText(p_g, "" + highScoreValues[i], 140, 10 + textImage.getHeight() + 5 + (3 * lineHeight) + (i * (lineHeight + 5)), Graphics.LEFT | Graphics.TOP, 1, false);
            }
        }
    }

    /**
     * Orders two records by the int at their start; a record too short to read counts as 0.
     * Returns -1, 0 or 1 as RecordComparator expects, giving ascending order.
     */
    public int compare(byte[] recordA, byte[] recordB) {
        ByteArrayInputStream byteStreamA = new ByteArrayInputStream(recordA);
        DataInputStream dataStreamA = new DataInputStream(byteStreamA);
        ByteArrayInputStream byteStreamB = new ByteArrayInputStream(recordB);
        DataInputStream dataStreamB = new DataInputStream(byteStreamB);
        int scoreA = 0;
        int scoreB = 0;
        try {
            scoreA = dataStreamA.readInt();
            scoreB = dataStreamB.readInt();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if (scoreA == scoreB) {
            return 0;
        }
        if (scoreA < scoreB) {
            return -1;
        }
        return 1;
    }

    /**
     * Builds a fresh round: scores and generator state reset, then every sprite, pool and both
     * terrain layers created anew from the game images, which must already be loaded.
     */
    public final void resetGame() {
        flapHeld = false;
        currentScore = 0;
        bonusScore = 0;
        nextBubble = 0;
        layersGenerated = 0;
        lastBottomType = 1;
        lastTopType = 1;
        // The ceiling edge starts two rows above the top, so early ceiling columns draw nothing
        // until it has moved down to row 1.
        bottomY = -2;
        topY = 0;
        viewX = 0;
        lastJellyX = 0;
        dragonflyTimer = 0;
        resetBonusValue();
        resetViewport();
        // The floor edge starts on the bottom row, 17.
        topY = 17;
        topLimits = new int[15];
        bottomLimits = new int[15];

        player = new PhysicsSprite(playerImage, 32, 32);
        // With no reference pixel defined, the player's reference pixel is its top-left corner, so
        // it starts 60 pixels in, on the surface line y 0.
        player.setRefPixelPosition(60, 0);
        player.maxVelocityY = 175;
        player.velocityX = 130;
        playerAnimator = new FrameAnimator(player, null, FrameAnimator.PLAY_LOOP, 20);

        // Hidden until scrollWorld places it, and drawn mirrored.
        dragonfly = new PhysicsSprite(dragonflyImage, 16, 16);
        dragonfly.defineReferencePixel(8, 8);
        dragonfly.setVisible(false);
        dragonfly.setTransform(Sprite.TRANS_MIRROR);
        dragonflyAnimator = new FrameAnimator(dragonfly, null, FrameAnimator.PLAY_LOOP, 100);

        bonusSprite = new Sprite(pointsImage, 32, 16);
        bonusSprite.defineReferencePixel(16, 8);
        bonusSprite.setVisible(false);
        // The four pop-ups use frames 4-7, 8-11, 12-15 and 0-3 of pointsImage; collectBonus picks
        // one per catch.
        bonusAnimatorA = new FrameAnimator(bonusSprite, new int[]{4, 5, 6, 7}, FrameAnimator.PLAY_ONCE, 10);
        bonusAnimatorB = new FrameAnimator(bonusSprite, new int[]{8, 9, 10, 11}, FrameAnimator.PLAY_ONCE, 10);
        bonusAnimatorC = new FrameAnimator(bonusSprite, new int[]{12, 13, 14, 15}, FrameAnimator.PLAY_ONCE, 10);
        bonusAnimatorD = new FrameAnimator(bonusSprite, new int[]{0, 1, 2, 3}, FrameAnimator.PLAY_ONCE, 10);

        backgroundA = new Sprite(backgroundImage);
        // Both backgrounds sit 54 pixels above the world top.
        backgroundA.setPosition(0, -54);
        backgroundA.setVisible(true);
        // The second background is a mirrored copy placed right after the first, so the two join
        // edge to edge.
        Image l_flippedBg = Image.createImage(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), Sprite.TRANS_MIRROR);
        backgroundB = new Sprite(l_flippedBg);
        backgroundB.setPosition(backgroundImage.getWidth(), -54);
        backgroundB.setVisible(true);
        currentBackground = backgroundA;

        jellies = new PhysicsSprite[4];
        jellyAnimators = new FrameAnimator[4];
        jellyDirections = new boolean[4];
        // All four jellies start hidden; a hidden jelly is a free slot for spawnJellies.
        for (int i = 0; i < 4; i++) {
            PhysicsSprite l_jelly = new PhysicsSprite(jellyImage, 32, 32);
            l_jelly.defineReferencePixel(16, 16);
            l_jelly.setVisible(false);
            jellies[i] = l_jelly;
            jellyAnimators[i] = new FrameAnimator(jellies[i], null, FrameAnimator.PLAY_LOOP, 20);
            jellyAnimators[i].start();
        }

        bubbles = new Sprite[16];
        for (int i = 0; i < 16; i++) {
            Sprite l_bubble = new Sprite(bubbleImage, 8, 8);
            l_bubble.defineReferencePixel(4, 4);
            l_bubble.setVisible(false);
            bubbles[i] = l_bubble;
        }

        seaweedsTop = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            Sprite l_seaweed = new Sprite(seaweedImage, 24, 32);
            l_seaweed.defineReferencePixel(12, 16);
            l_seaweed.setVisible(false);
            seaweedsTop[i] = l_seaweed;
        }

        seaweedsBottom = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            Sprite l_seaweed = new Sprite(seaweedImage, 24, 32);
            l_seaweed.defineReferencePixel(12, 16);
            l_seaweed.setVisible(false);
            seaweedsBottom[i] = l_seaweed;
        }

        // Generating A then B carries the floor edge across their seam and leaves layersGenerated
        // at 2. B starts at x 240, right after A.
        terrainA = new TiledLayer(15, 18, tilesImage, 16, 16);
        generateTerrain(terrainA);
        terrainB = new TiledLayer(15, 18, tilesImage, 16, 16);
        generateTerrain(terrainB);
        terrainB.setPosition(240, 0);
        currentTerrain = terrainA;

        // LayerManager draws the first appended layer on top: the player, pop-up, dragonfly,
        // jellies, bubbles and first seaweed pool over the terrain, the second seaweed pool and
        // the backgrounds under it.
        layers = new LayerManager();
        layers.append(player);
        layers.append(bonusSprite);
        layers.append(dragonfly);
        for (int i = 0; i < 4; i++) {
            layers.append(jellies[i]);
        }
        for (int i = 0; i < 16; i++) {
            layers.append(bubbles[i]);
        }
        for (int i = 0; i < 15; i++) {
            layers.append(seaweedsTop[i]);
        }
        layers.append(terrainA);
        layers.append(terrainB);
        for (int i = 0; i < 15; i++) {
            layers.append(seaweedsBottom[i]);
        }
        layers.append(backgroundA);
        layers.append(backgroundB);
    }

    /**
     * Hides seaweed that has scrolled fully past the left edge, freeing its slot, and advances the
     * rest by one frame at most every 100 ms.
     */
    private void updateSeaweeds() {
        boolean isSwaying = false;
        if (System.currentTimeMillis() - lastSeaweedTime > 100) {
            isSwaying = true;
            lastSeaweedTime = System.currentTimeMillis();
        }
        Sprite l_seaweed = null;
        for (int i = 0; i < 15; i++) {
            l_seaweed = seaweedsTop[i];
            if (l_seaweed.getX() + 24 <= viewX) {
                l_seaweed.setVisible(false);
            } else if (isSwaying) {
                l_seaweed.nextFrame();
            }
        }
        for (int i = 0; i < 15; i++) {
            l_seaweed = seaweedsBottom[i];
            if (l_seaweed.getX() + 24 <= viewX) {
                l_seaweed.setVisible(false);
            } else if (isSwaying) {
                l_seaweed.nextFrame();
            }
        }
    }

    /**
     * Decorates a freshly generated layer: for each of its 15 columns there is a 1 in 5 chance to
     * place a sprite from the first pool and a 1 in 10 chance for one from the second, each taken
     * from the first hidden slot with a random starting frame.
     */
    private void spawnSeaweed(TiledLayer p_layer, int[] p_topHeights) {
        Sprite l_seaweed = null;
        for (int i = 0; i < 15; i++) {
            if (nextRandom(5) == 0) {
                int l_slot = 0;
                while (true) {
                    if (l_slot < 15) {
                        l_seaweed = seaweedsTop[l_slot];
                        if (!l_seaweed.isVisible()) {
                            l_seaweed.setVisible(true);
                            l_seaweed.setFrame(nextRandom(l_seaweed.getFrameSequenceLength()));
                            break;
                        }
                        l_slot++;
                    } else {
                        // Every sprite is in use: none is moved.
                        l_seaweed = null;
                        break;
                    }
                }
                if (l_seaweed != null) {
                    // Placed 8 pixels into column i, in a random row from one above the floor edge
                    // down to row 16. With a floor edge at row 12, nextRandom(6) gives rows 11 to
                    // 16, y 176 to 256.
                    l_seaweed.setPosition(p_layer.getX() + 8 + (i * 16), (p_topHeights[i] - 1 + nextRandom(18 - p_topHeights[i])) * 16);
                }
            }
            if (nextRandom(10) == 0) {
                int l_slot = 0;
                while (true) {
                    if (l_slot < 15) {
                        l_seaweed = seaweedsBottom[l_slot];
                        if (!l_seaweed.isVisible()) {
                            l_seaweed.setVisible(true);
                            l_seaweed.setFrame(nextRandom(l_seaweed.getFrameSequenceLength()));
                            break;
                        }
                        l_slot++;
                    } else {
                        l_seaweed = null;
                        break;
                    }
                }
                if (l_seaweed != null) {
                    // Second-pool seaweed stands on the floor edge row of its column.
                    l_seaweed.setPosition(p_layer.getX() + 8 + (i * 16), p_topHeights[i] * 16);
                }
            }
        }
    }

    /**
     * One frame of play. While alive, held keys or a tap make the fish swim, bubbles rise from it
     * below the surface, collisions are tested and the world scrolls; after death the fish only
     * falls while everything else keeps moving and the view keeps following.
     */
    public final void update(int p_deltaTime) {
        frameDelta = p_deltaTime;
        int l_keyStates = getKeyStates();
        if (!gameOver) {
            // Any held game key counts; actionPressed covers keys without a game action, such as
            // the number keys.
            flapHeld = l_keyStates != 0;
            if (actionPressed) {
                flapHeld = true;
            }
            updatePlayer();
            if (player.getFrame() == 10) {
                player.setFrame(0);
            }
            // Bubbles appear only while the fish is below the surface line at y 0.
            if (player.getY() > 0) {
                spawnBubble();
            }
        } else {
            fallPlayer();
        }
        updateBubbles();
        updateSeaweeds();
        updateJellies();
        updateDragonfly();
        updateBonus();
        if (!gameOver) {
            checkCollisions();
        }
        updateScore();
        updateView();
        if (!gameOver) {
            scrollWorld();
        }
    }

    /**
     * Draws the round: sky colour and image, the layer stack, then score and best lines, and after
     * death a message and a continue label.
     */
    public final void renderGame(Graphics p_g) {
        p_g.setColor(0x62BBF1);
        p_g.fillRect(clipX, 0, clipWidth, SCREEN_HEIGHT);
        p_g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Layers are drawn below the two text lines; the offset uses lineHeight as the previous
        // draw left it.
        layers.paint(p_g, clipX, (lineHeight * 2) + 2);
        setFontSize(1);

        String l_label = "";
        if (language == LANG_TRADITIONAL) l_label = "\u5206\u6578: ";
        else if (language == LANG_SIMPLIFIED) l_label = "\u5206\u6570: ";
        else l_label = "ACHKOLAR: ";

        drawStyledText(p_g, l_label + Integer.toString(currentScore + bonusScore), clipX, 0, Graphics.TOP | Graphics.LEFT, 1, false);

        if (language == LANG_TRADITIONAL) l_label = "\u6700\u4f73: ";
        else if (language == LANG_SIMPLIFIED) l_label = "\u6700\u4f73: ";
        else l_label = "REKORD: ";

        // Best is the top of the stored table, not bestScore.
        drawStyledText(p_g, l_label + Integer.toString(highScoreValues[0]), clipX, lineHeight + 10, Graphics.TOP | Graphics.LEFT, 1, false);

        if (gameOver) {
            int l_yOffset = 0;
            String l_message;
            // After death the message shows whether the total would enter the table, matching what
            // activateSelection does next.
            if (isHighScore(currentScore + bonusScore)) {
                if (language == LANG_TRADITIONAL) {
                    drawStyledText(p_g, "\u606d\u559c\u4f60\u7372\u5f97\u5206\u6578", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawStyledText(p_g, "\u9078\u64c7\u7e7c\u7e8c\u4e26", 120, (SCREEN_HEIGHT / 2) + (3 * lineHeight), Graphics.HCENTER | Graphics.TOP, 1, false);
                    l_message = "\u8f38\u5165\u4f60\u7684\u540d\u5b57";
                    l_yOffset = 5 * lineHeight;
                } else if (language == LANG_SIMPLIFIED) {
                    drawStyledText(p_g, "\u606d\u559c\u4f60\u83b7\u5f97\u5206\u6570", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawStyledText(p_g, "\u9009\u62e9\u7ee7\u7eed\u5e76", 120, (SCREEN_HEIGHT / 2) + (3 * lineHeight), Graphics.HCENTER | Graphics.TOP, 1, false);
                    l_message = "\u8f93\u5165\u4f60\u7684\u540d\u5b57";
                    l_yOffset = 5 * lineHeight;
                } else {
                    drawStyledText(p_g, "TABRIKLAYMIZ", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawStyledText(p_g, "SIZ YANGI VAQT QAYT", 120, (SCREEN_HEIGHT / 2) + lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawStyledText(p_g, "OK NI BOSING!", 120, (SCREEN_HEIGHT / 2) + (3 * lineHeight), Graphics.HCENTER | Graphics.TOP, 1, false);
                    l_message = "ISMINGIZNI KIRITING";
                    l_yOffset = 5 * lineHeight;
                }
            } else if (language == LANG_TRADITIONAL) {
                drawStyledText(p_g, "\u518d\u8a66\u4e00\u6b21!", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                l_message = "\u9078\u64c7\u7e7c\u7e8c\u4e26\u91cd\u65b0\u958b\u59cb";
                l_yOffset = lineHeight;
            } else if (language == LANG_SIMPLIFIED) {
                drawStyledText(p_g, "\u518d\u8bd5\u4e00\u6b21!", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                l_message = "\u9009\u62e9\u7ee7\u7eed\u5e76\u91cd\u65b0\u5f00\u59cb";
                l_yOffset = lineHeight;
            } else {
                drawStyledText(p_g, "TAKROR!", 120, (SCREEN_HEIGHT / 2) - lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                drawStyledText(p_g, "OK NI BOSING!", 120, (SCREEN_HEIGHT / 2) + lineHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                l_message = "TAKROR";
                l_yOffset = 3 * lineHeight;
            }
            drawStyledText(p_g, l_message, 120, (SCREEN_HEIGHT / 2) + l_yOffset, Graphics.HCENTER | Graphics.TOP, 1, false);
            if (language == LANG_TRADITIONAL) {
                drawSoftKeys(p_g, "\u7e7c\u7e8c", null);
            } else if (language == LANG_SIMPLIFIED) {
                drawSoftKeys(p_g, "\u7ee7\u7eed", null);
            } else {
                drawSoftKeys(p_g, "DAVOMIDAN", null);
            }
        }
    }

    /**
     * Records the round's total in bestScore and starts a new round on the same screen.
     */
    private void finishRound() {
        if (currentScore + bonusScore > bestScore) {
            bestScore = currentScore + bonusScore;
        }
        gameOver = false;
        resetGame();
    }

    /**
     * Resets the view to the top-left of a 288-pixel-tall world, 240 wide and softKeyY (294) tall.
     */
    private void resetViewport() {
        clipX = 0;
        clipWidth = SCREEN_WIDTH;
        worldHeight = 288;
        viewX = 0;
        viewY = 0;
        viewWidth = clipWidth;
        viewHeight = softKeyY;
    }

    /**
     * Ends the round: death sound, death frame 10, forward motion and downward force stopped, and
     * an upward push. playerDeltaX 0 stops view and background scrolling.
     */
    private void killPlayer() {
        playSound(3);
        playerDeltaX = 0;
        gameOver = true;
        player.setFrame(10);
        // TRANS_MIRROR_ROT180 is a vertical flip.
        player.setTransform(Sprite.TRANS_MIRROR_ROT180);
        player.forceY = 0;
        player.velocityX = 0;
        // Half of 32 is 16, taken upward since y grows downward; fallPlayer then applies it.
        player.velocityY = -player.getHeight() / 2;
    }

    /**
     * Applies a downward force of 500 each frame plus an upward push while swimming, moves the
     * player, records the horizontal step and animates faster while swimming.
     */
    private void updatePlayer() {
        player.forceY = 500;
        int l_velocityY = player.velocityY;
        int l_refPixelY = player.getRefPixelY();
        // y grows downward and 0 is the surface: refPixelY above 0 is under water, and velocityY
        // below 0 is rising.
        boolean l_isRisingUnderwater = l_refPixelY > 0 && l_velocityY < 0;
        boolean l_isDeep = l_refPixelY > player.getHeight();
        boolean l_isRisingAtSurface = l_refPixelY <= 0 && l_velocityY < 0;
        // The swim push works only when already rising under water or deeper than the fish's
        // height; near the surface while sinking it does nothing. A sinking fish gets -2000 to
        // reverse faster, a rising one -1000.
        if (flapHeld && (l_isRisingUnderwater || l_isDeep)) {
            if (l_velocityY > 0) {
                player.addForceY(-2000);
            } else {
                player.addForceY(-1000);
            }
        } else if (l_isRisingAtSurface) {
            playSound(1);
        }
        int l_prevRefPixelX = player.getRefPixelX();
        player.update(frameDelta);
        // Measured from the reference pixel so the view follows the exact step PhysicsSprite
        // produced.
        playerDeltaX = player.getRefPixelX() - l_prevRefPixelX;
        // Animator speed 80 while swimming and 20 while coasting, changed only when it differs.
        if (!flapHeld) {
            if (playerAnimator.speed != 20) {
                playerAnimator.setSpeed(20);
            }
        } else if (playerAnimator.speed != 80) {
            playerAnimator.setSpeed(80);
        }
        player.nextFrame();
        // Frame 10 is the death frame set by killPlayer, so the swim cycle wraps back to 0 before
        // it.
        if (player.getFrame() == 10) {
            player.setFrame(0);
        }
    }

    /**
     * After death, physics keeps running only while the player's top is below its own height, 32
     * pixels.
     */
    private void fallPlayer() {
        if (player.getY() > player.getHeight()) {
            player.update(frameDelta);
        }
    }

    /**
     * Every bubble, shown or not, rises 3 pixels per frame and drifts -3..2 pixels sideways; one
     * is hidden at ref y 32 or above or on touching terrain pixels.
     */
    private void updateBubbles() {
        Sprite l_bubble = null;
        for (int i = 0; i < 16; i++) {
            l_bubble = bubbles[i];
            l_bubble.move(nextRandomSigned(3), -3);
            if (l_bubble.getRefPixelY() <= 32 || l_bubble.collidesWith(terrainA, true) || l_bubble.collidesWith(terrainB, true)) {
                l_bubble.setVisible(false);
            }
        }
    }

    /**
     * Takes the next slot in the ring, reusing the oldest bubble when all 16 are out, and starts
     * it a third of the player's width behind the player's reference pixel.
     */
    private void spawnBubble() {
        Sprite l_bubble = bubbles[nextBubble];
        nextBubble++;
        if (nextBubble == 16) {
            nextBubble = 0;
        }
        l_bubble.setVisible(true);
        l_bubble.setRefPixelPosition(player.getRefPixelX() - (player.getWidth() / 3), player.getRefPixelY());
    }

    /**
     * Moves and animates visible jellies. A jelly leaving the world's vertical range or touching
     * terrain has its active flag cleared; one fully past the left edge is hidden, freeing its
     * slot.
     */
    private void updateJellies() {
        PhysicsSprite l_jelly;
        for (int i = 0; i < 4; i++) {
            l_jelly = jellies[i];
            if (l_jelly.isVisible()) {
                jellyAnimators[i].advance(frameDelta);
                l_jelly.update(frameDelta);
                if (l_jelly.active && (l_jelly.getY() < 0 || l_jelly.getY() + 32 >= worldHeight || l_jelly.collidesWith(terrainA, false) || l_jelly.collidesWith(terrainB, false))) {
                    l_jelly.active = false;
                }
                if (l_jelly.getX() + 32 < viewX) {
                    l_jelly.setVisible(false);
                }
            }
        }
    }

    /**
     * Places jellies in a freshly generated layer. A column qualifies when it is far enough from
     * the last jelly and its floor row minus ceiling row exceeds difficultyLevel, or its ceiling
     * row is negative. A full pool ends spawning for the rest of the layer.
     */
    private void spawnJellies(TiledLayer p_layer, int[] p_topHeights, int[] p_bottomHeights) {
        for (int i = 0; i < 15; i++) {
            boolean l_hasGap = p_bottomHeights[i] >= 0;
            boolean l_isClose = p_topHeights[i] - p_bottomHeights[i] <= difficultyLevel;
            // The spacing is the player's width times 3 to 5, 96 to 160 pixels for a 32-pixel
            // player, drawn anew for each column.
            boolean l_isNearLastJelly = p_layer.getX() + (i * 16) - lastJellyX < player.getWidth() * (3 + nextRandom(3));
            if (!l_isNearLastJelly && (!l_hasGap || !l_isClose)) {
                PhysicsSprite l_jelly = null;
                int l_slot;
                for (l_slot = 0; l_slot < 4; l_slot++) {
                    l_jelly = jellies[l_slot];
                    if (!l_jelly.isVisible()) {
                        l_jelly.setVisible(true);
                        l_jelly.active = true;
                        break;
                    }
                }
                if (l_slot == 4) {
                    return;
                }
                int l_x = p_layer.getX() + (i * 16);
                lastJellyX = l_x;
                // Jellies alternate between rising from below and sinking from above.
                if (jellyDirectionFlag) {
                    // A rising jelly starts 64 pixels above the view's bottom, at 230, moving up
                    // at 30, and is nudged up 2 pixels at a time until clear of the layer; a
                    // sinking one starts at y 32 moving down and is nudged down.
                    l_jelly.setRefPixelPosition(l_x, viewHeight - 64);
                    l_jelly.velocityY = -30;
                    while (l_jelly.collidesWith(p_layer, false)) {
                        l_jelly.move(0, -2);
                    }
                    jellyDirections[l_slot] = jellyDirectionFlag;
                    jellyDirectionFlag = false;
                } else {
                    l_jelly.setRefPixelPosition(l_x, 32);
                    l_jelly.velocityY = 30;
                    while (l_jelly.collidesWith(p_layer, false)) {
                        l_jelly.move(0, 2);
                    }
                    jellyDirections[l_slot] = jellyDirectionFlag;
                    jellyDirectionFlag = true;
                }
            }
        }
    }

    /**
     * Score is distance: the player's reference x divided by 6, so x 6000 scores 1000. Higher
     * scores lower difficultyLevel from 10 to 7; levels 8 and 7 apply only while no dragonfly is
     * visible, otherwise 9 holds.
     */
    private void updateScore() {
        currentScore = player.getRefPixelX() / 6;
        if (currentScore >= 3000 && !dragonfly.isVisible()) {
            difficultyLevel = 7;
        } else if (currentScore >= 2000 && !dragonfly.isVisible()) {
            difficultyLevel = 8;
        } else if (currentScore >= 1000) {
            difficultyLevel = 9;
        } else {
            difficultyLevel = 10;
        }
    }

    private void resetBonusValue() {
        bonusValue = 250;
    }

    /**
     * Adds the current bonus, then raises the next one: 250, 500, 1000, then 2000 for every later
     * catch. The pop-up animator is picked after the raise, so the first catch plays frames 8-11.
     * The chain restarts at 250 when a dragonfly escapes.
     */
    private void collectBonus() {
        bonusScore += bonusValue;
        switch (bonusValue) {
            case 250:
                bonusValue = 500;
                currentBonusAnimator = bonusAnimatorB;
                break;
            case 500:
                bonusValue = 1000;
                currentBonusAnimator = bonusAnimatorC;
                break;
            case 1000:
                bonusValue = 2000;
                currentBonusAnimator = bonusAnimatorD;
                break;
            case 2000:
                bonusValue = 2000;
                currentBonusAnimator = bonusAnimatorA;
                break;
        }
        bonusSprite.setVisible(true);
        // The pop-up is centred on the surface line, one pop-up width right of the player's left
        // edge.
        bonusSprite.setRefPixelPosition(player.getX() + bonusSprite.getWidth(), 0);
        currentBonusAnimator.start();
        playSound(2);
    }

    /**
     * Animates the pop-up until it scrolls past the left edge, then hides it and stops its
     * animator.
     */
    private void updateBonus() {
        if (bonusSprite.isVisible()) {
            if (bonusSprite.getX() + bonusSprite.getWidth() < viewX) {
                bonusSprite.setVisible(false);
                currentBonusAnimator.stop();
            } else {
                currentBonusAnimator.advance(frameDelta);
            }
        }
    }

    /**
     * Pixel-level contact with any visible jelly or with either terrain layer kills the player;
     * bounding-box contact with the dragonfly catches it. Both tests run in the same frame, so a
     * catch still counts on the frame of death.
     */
    private void checkCollisions() {
        boolean l_hitJelly = false;
        for (int i = 0; i < 4; i++) {
            PhysicsSprite l_jelly = jellies[i];
            if (l_jelly.isVisible() && l_jelly.collidesWith(player, true)) {
                l_hitJelly = true;
                break;
            }
        }
        if (l_hitJelly || player.collidesWith(terrainA, true) || player.collidesWith(terrainB, true)) {
            killPlayer();
        }
        if (dragonfly.isVisible() && player.collidesWith(dragonfly, false)) {
            dragonfly.setVisible(false);
            dragonflyAnimator.stop();
            collectBonus();
        }
    }

    /* Scrolls the view vertically to keep the player within the middle third. */
    private void updateView() {
        int l_top = player.getY();
        int l_bottom = player.getY() + player.getHeight();
        // Above the surface the view top follows the player's top directly.
        if (l_top <= 0) {
            viewY = l_top;
        }
        int l_upperBound = viewY + viewHeight / 3;
        int l_lowerBound = viewY + viewHeight * 2 / 3;
        if (viewY > 0 && l_top < l_upperBound) {
            viewY = viewY - (l_upperBound - l_top);
        } else if (l_bottom > l_lowerBound) {
            viewY = viewY + (l_bottom - l_lowerBound);
        }
        // Clamps to the world bottom; with a 294-pixel view over a 288-pixel world this caps viewY
        // at -6. Example: viewY 0 and a player bottom of 230 pass the lower third line at 196,
        // giving 34, which the clamp brings back to -6.
        if (viewY + viewHeight > worldHeight) {
            viewY = worldHeight - viewHeight;
        }
        // The horizontal view follows the player's step exactly, keeping the fish at a fixed
        // screen x.
        viewX += playerDeltaX;
        layers.setViewWindow(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Keeps the world ahead of the view: backgrounds drift and leapfrog, and a terrain layer that
     * leaves the view is moved ahead and rebuilt.
     */
    public final void scrollWorld() {
        // Moving by playerDeltaX - 2 makes the backgrounds slide left 2 pixels a frame against the
        // view.
        backgroundA.move(playerDeltaX - 2, 0);
        backgroundB.move(playerDeltaX - 2, 0);
        if (currentBackground.getX() + currentBackground.getWidth() <= viewX) {
            // A background fully left of the view jumps two widths ahead, landing right after the
            // other one.
            currentBackground.move(currentBackground.getWidth() * 2, 0);
            currentBackground = currentBackground.equals(backgroundA) ? backgroundB : backgroundA;
        }
        // Each layer is 240 wide; once one is fully left of the view it moves 480 ahead, past the
        // other, gets new terrain, and then jellies and seaweed placed from the limits
        // generateTerrain just wrote.
        if (currentTerrain.getX() + 240 <= viewX) {
            currentTerrain.move(480, 0);
            generateTerrain(currentTerrain);
            spawnJellies(currentTerrain, topLimits, bottomLimits);
            spawnSeaweed(currentTerrain, topLimits);
            // layersGenerated has already counted this layer here. resetGame leaves it at 2, so
            // dragonflies start with the second regenerated layer.
            if (layersGenerated > 3 && !dragonfly.isVisible()) {
                // The dragonfly appears at the top of the rebuilt layer's right end, and only when
                // none is showing.
                dragonfly.setRefPixelPosition(currentTerrain.getX() + 240 - dragonfly.getWidth(), 0);
                dragonfly.setVisible(true);
                dragonflyTimer = 0;
                dragonflyAnimator.start();
            }
            currentTerrain = currentTerrain.equals(terrainA) ? terrainB : terrainA;
        }
    }

    /**
     * Escaping past the left edge hides the dragonfly and resets the bonus chain. Once the player
     * has reached it, it matches the player's speed for 3 to 5 seconds, then flies at 118 again.
     */
    private void updateDragonfly() {
        if (this.dragonfly.isVisible()) {
            if (this.dragonfly.getX() + this.dragonfly.getWidth() <= viewX) {
                this.dragonfly.velocityX = 0;
                this.dragonfly.setVisible(false);
                dragonflyAnimator.stop();
                resetBonusValue();
            } else {
                if (this.dragonfly.getRefPixelX() <= player.getRefPixelX()) {
                    if (dragonflyTimer == 0) {
                        // nextRandom(3000) / 1000 is 0..2, so the deadline is 3, 4 or 5 seconds
                        // ahead; it is set once per appearance, since scrollWorld clears the
                        // timer.
                        dragonflyTimer = ((int) System.currentTimeMillis()) + (3 + (nextRandom(3000) / 1000)) * 1000;
                    }
                    if (((int) System.currentTimeMillis()) < dragonflyTimer) {
                        this.dragonfly.velocityX = player.velocityX;
                    } else {
                        this.dragonfly.velocityX = 118;
                    }
                } else {
                    this.dragonfly.velocityX = 118;
                }
                this.dragonfly.update(frameDelta);
                dragonflyAnimator.advance(frameDelta);
            }
        }
    }

    /**
     * Builds one layer column by column: a floor rising from row 17 and, from the fifth call on, a
     * ceiling hanging from the top. topY, bottomY, lastTopType and lastBottomType carry across
     * calls, so each layer continues the edge of the previous one.
     */
    private void generateTerrain(TiledLayer p_layer) {
        // Clears rows 0..16 to tile 0 before any cell is drawn.
        p_layer.fillCells(0, 0, 15, 17, 0);
        for (int i = 0; i < 15; i++) {
            int l_topType = 1;
            // Rows count downward, so a larger topY is a lower floor. l_cannotGoUp rules out type
            // 2 (floor one row higher) when topY is 9 or less, or right after a type 0 step.
            // l_cannotGoDown rules out type 0 (one row lower) when topY is 17, or right after a
            // type 2 step. Together these keep topY in 9..17, so 18 - topY below is never zero,
            // and the floor never reverses direction on consecutive columns.
            boolean l_cannotGoUp = topY - 1 < 9 || lastTopType == 0;
            boolean l_cannotGoDown = topY + 1 >= 18 || lastTopType == 2;
            if (l_cannotGoDown && l_cannotGoUp) {
                l_topType = 1;
            } else if (l_cannotGoDown) {
                l_topType = 1 + nextRandom(2);
            } else if (l_cannotGoUp) {
                l_topType = nextRandom(2);
            } else {
                l_topType = nextRandom(3);
            }
            switch (l_topType) {
                case 0:
                    p_layer.setCell(i, topY, 3);
                    topLimits[i] = topY;
                    // Below the edge cell, tile 2 fills down through row 17: with topY 12 that is
                    // 18 - 12 - 1 = 5 cells, rows 13 to 17.
                    p_layer.fillCells(i, topY + 1, 1, (18 - topY) - 1, 2);
                    topY++;
                    break;
                case 1:
                    topLimits[i] = topY;
                    p_layer.setCell(i, topY, 11);
                    if (topY + 1 < 18) {
                        p_layer.fillCells(i, topY + 1, 1, (18 - topY) - 1, 2);
                        break;
                    }
                    break;
                case 2:
                    topY--;
                    p_layer.setCell(i, topY, 1);
                    topLimits[i] = topY;
                    p_layer.fillCells(i, topY + 1, 1, (18 - topY) - 1, 2);
                    break;
            }
            // A random offset of 1..(17 - topY) places tile 7, 8 or 9 inside the floor body 70% of
            // the time; offset 0 draws nothing.
            int l_random = nextRandom(18 - topY);
            if (l_random > 0 && nextRandom(10) < 7) {
                p_layer.setCell(i, topY + l_random, 7 + nextRandom(3));
            }
            // Row 17 is tile 10 across the whole layer, overwriting the fill above.
            p_layer.fillCells(0, 17, 15, 1, 10);
            lastTopType = l_topType;
            // The ceiling starts once layersGenerated is 4 on entry, i.e. the third layer
            // regenerated after the two built by resetGame.
            if (layersGenerated > 3) {
                int l_bottomType = 1;
                // The ceiling mirrors the floor: bottomY may not rise above row -2 or reverse its
                // last step, and may not come down to within difficultyLevel rows of the floor
                // edge.
                boolean l_cannotGoUpB = bottomY - 1 <= -3 || lastBottomType == 0;
                boolean l_cannotGoDownB = bottomY + 1 >= topY - difficultyLevel || lastBottomType == 2;
                if (l_cannotGoDownB && l_cannotGoUpB) {
                    l_bottomType = 1;
                } else if (l_cannotGoDownB) {
                    l_bottomType = 1 + nextRandom(2);
                } else if (l_cannotGoUpB) {
                    l_bottomType = nextRandom(2);
                } else {
                    l_bottomType = nextRandom(3);
                }
                switch (l_bottomType) {
                    case 0:
                        bottomY++;
                        // Ceiling cells draw only once the edge is at row 1 or below; the fill
                        // starts at row 1, and bottomLimits keeps its last value for columns
                        // without a ceiling.
                        if (bottomY >= 1) {
                            p_layer.setCell(i, bottomY, 4);
                            bottomLimits[i] = bottomY;
                            p_layer.fillCells(i, 1, 1, bottomY - 1, 2);
                            break;
                        }
                        break;
                    case 1:
                        if (bottomY >= 1) {
                            bottomLimits[i] = bottomY;
                            p_layer.setCell(i, bottomY, 12);
                            p_layer.fillCells(i, 1, 1, bottomY - 1, 2);
                            break;
                        }
                        break;
                    case 2:
                        if (bottomY >= 1) {
                            p_layer.setCell(i, bottomY, 6);
                            bottomLimits[i] = bottomY;
                            p_layer.fillCells(i, 1, 1, bottomY - 1, 2);
                        }
                        // Type 2 draws at the current row, then moves the edge up one.
                        bottomY--;
                        break;
                }
                // lastBottomType carries the last ceiling step type into the next column.
                lastBottomType = l_bottomType;
            }
        }
        layersGenerated++;
    }

    /**
     * Clears gameOver before a new round from the main menu.
     */
    private void resumeGame() {
        gameOver = false;
    }

    /**
     * Creates one Player per entry of soundFiles, MIDI for .mid names and WAV otherwise. A failure
     * skips the remaining players and leaves currentSound and volumeLevel unset.
     */
    private void loadSounds() {
        System.out.println("init sounds4");
        try {
            this.players = new Player[4];
            for (int i = 0; i < 4; i++) {
                InputStream input = getClass().getResourceAsStream(soundFiles[i]);
                if (soundFiles[i].endsWith("mid")) {
                    players[i] = Manager.createPlayer(input, "audio/midi");
                } else {
                    players[i] = Manager.createPlayer(input, "audio/wav");
                }
            }
            currentSound = -1;
            volumeLevel = 1;
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets every player's level to volumeLevel × 30, so 30, 60 or 90 on VolumeControl's 0..100
     * scale; with volumeLevel 0 nothing changes. The argument is only printed. A failure on one
     * player skips the rest.
     */
    private void setVolume(int p_volume) {
        int i = 0;
        System.out.println("in setVolume j:" + p_volume);
        try {
            while (i < 4) {
                if (volumeLevel != 0) {
                    volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
                    volumeControl.setLevel(volumeLevel * 30);
                }
                i++;
            }
        } catch (Exception e) {
            System.out.println("caught " + e + " with i=" + i);
        }
    }

    private void playSound(int p_soundIndex) {
        // Sound turned off, by YOQ at the intro prompt or row 0 of the sound menu, plays nothing.
        if (soundMenuChoice == 0) return;
        // Starting a different sound stops the one playing first; the same index is simply started
        // again.
        if (currentSound != -1 && currentSound != p_soundIndex) {
            stopSound();
        }
        try {
            // A player in any state other than PREFETCHED is prefetched before start().
            if (players[p_soundIndex].getState() != Player.PREFETCHED) {
                players[p_soundIndex].prefetch();
            }
            players[p_soundIndex].start();
            currentSound = p_soundIndex;
        } catch (Exception e) {
            System.out.println(" Play sound exception " + e.getMessage());
        }
    }

    /**
     * Stops the last started player; currentSound keeps its index.
     */
    private void stopSound() {
        try {
            // A CLOSED player cannot be stopped.
            if (currentSound != -1 && players[currentSound].getState() != Player.CLOSED) {
                players[currentSound].stop();
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Draws one half of arrowsImage on each side of x 120 as scroll hints, using the clip to show
     * only that half.
     */
    private void drawScrollArrows(Graphics p_g) {
        if (scrollOffset > 0) {
            // Drawn right-anchored at 115 and clipped to its right half, shown while lines are
            // hidden above.
            p_g.setClip(115 - (arrowsImage.getWidth() / 2), SCREEN_HEIGHT - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
            p_g.drawImage(arrowsImage, 115, SCREEN_HEIGHT - arrowsImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset + visibleLines < totalLines) {
            // Drawn from 125 and clipped to its left half, shown while lines remain below.
            p_g.setClip(125, SCREEN_HEIGHT - arrowsImage.getHeight(), arrowsImage.getWidth() / 2, arrowsImage.getHeight());
            p_g.drawImage(arrowsImage, 125, SCREEN_HEIGHT - arrowsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip so later drawing is not cut.
        p_g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /* Linear congruential generator, 24-bit state. */
    public final int nextRandom(int maxValue) {
        // The product wraps in 32-bit arithmetic and the mask keeps 24 bits; the result uses the
        // top 16 of them, 0..65535, reduced mod maxValue, which must be positive.
        randomSeed = ((randomSeed * 0xDEECE66D) + 11) & 0xFFFFFF;
        return (randomSeed >>> 8) % maxValue;
    }

    public final int nextRandomSigned(int maxValue) {
        randomSeed = ((randomSeed * 0xDEECE66D) + 11) & 0xFFFFFF;
        // The range is -maxValue..maxValue - 1: for maxValue 3 that is -3..2, for 1 it is -1 or 0.
        return ((randomSeed >>> 8) % (maxValue * 2)) - maxValue;
    }

    /* Fixed-point helpers with fixedShift fractional bits. */
    public static int toFixed(int p_value) {
        // Negative values are shifted as magnitudes so the sign is restored exactly. At 13 bits,
        // toFixed(40) is 327680.
        if (p_value < 0) {
            return -(-p_value << fixedShift);
        }
        return p_value << fixedShift;
    }

    public static int fromFixed(int p_value) {
        // Shifting the magnitude truncates toward zero: fromFixed(-1) is 0, where -1 >> 13 would
        // give -1.
        if (p_value < 0) {
            return -(-p_value >> fixedShift);
        }
        return p_value >> fixedShift;
    }

    /**
     * Sets the fixed-point format for shifts 0..30 and rescales every derived constant; other
     * values change nothing. In Java, subtraction binds tighter than a shift, so the shift counts
     * below are 29 - p_shift and so on.
     */
    public static void setPrecision(int p_shift) {
        if (p_shift <= 30 && p_shift >= 0) {
            fixedShift = p_shift;
            // fixedConstant is a constant held with 29 fractional bits, shifted to p_shift bits.
            fixedConstant = p_shift <= 29 ? 1686629713 >> 29 - p_shift : 1686629713 << p_shift - 29;
            fixedOne = 1 << p_shift;
            for (int i = 0; i < constantsA.length; i++) {
                scaledConstantsA[i] = p_shift <= 31 ? constantsA[i] >> 31 - p_shift : constantsA[i] << p_shift - 31;
            }
            for (int i = 0; i < constantsB.length; i++) {
                scaledConstantsB[i] = p_shift <= 30 ? constantsB[i] >> 30 - p_shift : constantsB[i] << p_shift - 30;
            }
            for (int i = 0; i < constantsC.length; i++) {
                scaledConstantsC[i] = p_shift <= 31 ? constantsC[i] >> 31 - p_shift : constantsC[i] << p_shift - 31;
            }
            for (int i = 0; i < constantsD.length; i++) {
                scaledConstantsD[i] = p_shift <= 31 ? constantsD[i] >> 31 - p_shift : constantsD[i] << p_shift - 31;
            }
            fixedMask = fixedOne - 1;
            // Finds the largest power of ten not above 2^(30 - p_shift): at 13 bits the limit is
            // 131072, the loop stops at 1000000, and stepping back gives decimalLimit 100000 and
            // decimalDigits 5.
            int l_limit = 1 << 30 - p_shift;
            decimalLimit = 1;
            int l_digits = 0;
            while (true) {
                decimalDigits = l_digits;
                if (decimalLimit > l_limit) {
                    break;
                }
                decimalLimit *= 10;
                l_digits = decimalDigits + 1;
            }
            decimalLimit /= 10;
            decimalDigits--;
        }
    }

    /**
     * Multiplies two fixed-point values by splitting each magnitude into integer and fraction
     * parts and adding the four partial products, so no single product needs the full 2 ×
     * fixedShift extra bits. Either input 0 gives 0, and the sign is applied last.
     */
    public static int fixedMul(int p_first, int p_second) {
        if (p_first != 0 && p_second != 0) {
            int l_negFirst = 0;
            int l_negSecond = 0;
            if (p_first < 0) {
                l_negFirst = 1;
                p_first = -p_first;
            }
            if (p_second < 0) {
                l_negSecond = 1;
                p_second = -p_second;
            }
            // Example at 13 bits, 1.5 × 2.5: 12288 and 20480 split into 1, 4096 and 2, 4096; the
            // terms are 16384 + 8192 + 4096 + 2048 = 30720, which is 3.75.
            int l_result = ((p_first >> fixedShift) * (p_second >> fixedShift) << fixedShift)
                    + (p_first & fixedMask) * (p_second >> fixedShift)
                    + (p_first >> fixedShift) * (p_second & fixedMask)
                    + ((p_first & fixedMask) * (p_second & fixedMask) >> fixedShift);
            if ((l_negFirst ^ l_negSecond) == 1) {
                l_result = -l_result;
            }
            return l_result;
        }
        return 0;
    }

    /**
     * Divides fixed-point values by normalising: the dividend shifts left until bit 30 is set, the
     * divisor shifts right past its trailing zero bits, one integer division runs, and the
     * quotient shifts by fixedShift minus both shifts. A zero dividend gives 0 and a zero divisor
     * ±Integer.MAX_VALUE.
     */
    public static int fixedDiv(int p_dividend, int p_divisor) {
        if (p_dividend == 0) {
            return 0;
        }
        if (p_divisor == 0) {
            if (p_dividend < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        int l_negDividend = 0;
        int l_negDivisor = 0;
        if (p_dividend < 0) {
            l_negDividend = 1;
            p_dividend = -p_dividend;
        }
        if (p_divisor < 0) {
            l_negDivisor = 1;
            p_divisor = -p_divisor;
        }
        int l_dividendShift = 0;
        int l_divisorShift = 0;
        // Example from run(): 327680 has its top bit at 18, so it shifts 12; 8192000 ends in 16
        // zero bits, leaving 125. 5 × 2^28 / 125 = 10737418, shifted right by 12 + 16 - 13 = 15,
        // gives 327.
        while ((p_dividend & 1 << 30 - l_dividendShift) == 0) {
            l_dividendShift++;
        }
        while ((p_divisor & 1 << l_divisorShift) == 0) {
            l_divisorShift++;
        }
        int l_shift = fixedShift - (l_dividendShift + l_divisorShift);
        int l_quotient = (p_dividend << l_dividendShift) / (p_divisor >> l_divisorShift);
        int l_result = l_shift > 0 ? l_quotient << l_shift : l_quotient >> -l_shift;
        if ((l_negDividend ^ l_negDivisor) == 1) {
            l_result = -l_result;
        }
        return l_result;
    }
}
