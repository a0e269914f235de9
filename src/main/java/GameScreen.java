/*
 * Runs a fixed 240x320 canvas as a state machine driven by one background thread: run() repaints
 * about every 40 ms, and each paint() samples the keys and calls dispatch for the current
 * screenState with the enter phase, the leave phase, or draw followed by update. A state change is
 * requested by writing nextState and setting stateChanged. The next paint runs the old state's
 * leave phase and setState stores the new state and raises needsInit, so the new state's enter
 * phase runs on the paint after that. Key and touch events from the event thread only change the
 * keyState bitmask, which updateKeys turns into per-frame pressed and released masks for the
 * menus, intro and billing sub-screens. States the switch does not list go to
 * LevelScreen.runStateAction, and the text helpers draw entries of the packed string table with
 * inline color markup and character-count wrapping.
 */
import com.bw30.gc.GameCenter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All game state lives in static fields, so every phase method reads and writes the same values
 * whichever instance is painting.
 */
public class GameScreen extends Canvas implements Runnable, PlayerListener {
    /**
     * Receives dispatch for every screenState the switch in dispatch does not list.
     */
    public static LevelScreen scene = new LevelScreen();
    static boolean snsEnabled = false;
    /**
     * Current state, normally changed through setState; the submenu paths in handleMenuInput
     * assign 0x0b directly, which skips both the leave and the enter phase.
     */
    static int screenState = 0;
    /**
     * Read by paint() only after the leave phase has run, so a leave phase may still overwrite the
     * target chosen during update.
     */
    static int nextState = 0;
    /**
     * When set, the next paint runs only the enter phase, with no draw or update in that frame.
     */
    static boolean needsInit = false;
    /**
     * Set to request a change; paint() clears it after the leave phase and setState.
     */
    static boolean stateChanged = false;
    /**
     * Counts update phases, not paints, so enter and leave frames don't advance it; it drives the
     * splash blinking, the HUD flip and the loading delay.
     */
    static int frameCount = 0;
    public static Font font;
    public static int bgColor = 0x000000;
    public static int dialogFillColor = 0xFEF6CC;
    public static int dialogBorderColor = 0xC0843A;
    public static int textColor = 0x000000;
    public static int whiteColor = 0xFFFFFF;
    public static int greenColor = 0x00ff00;
    public static Animation splashSprite;
    public static Animation menuSprite;
    /**
     * Loading step of state 0, advanced once per update frame so the logo can be painted between
     * the slow steps.
     */
    static int initStep = 0;
    static boolean quitRequested;
    static boolean paused;
    /**
     * Table read from /string.strings; the numeric literals passed to getString across this class
     * index into it.
     */
    static String[] strings;
    static Animation gplusSprite;
    static int lastScreenState = -10;
    static Graphics graphics;
    static String textBuffer;
    /**
     * Pixels the scrolling text moves up each frame in state 0x06.
     */
    static int scrollSpeed;
    static int textX;
    static int textY;
    /**
     * Characters per 240-pixel line, estimated from the width of one character.
     */
    static int charsPerLine;
    /**
     * Estimated number of wrapped lines of the current text, used to decide when scrolling wraps
     * or must stop.
     */
    static int lineCount;
    static int lineHeight;
    /**
     * True when the menu image is the backdrop; false when a screen is entered from the in-game
     * submenu, so LevelScreen's background shows and the help screen returns to 0x0c instead of
     * 0x04.
     */
    static boolean useMenuBg = true;
    static long lastFrameTime;
    /**
     * Opened with platformRequest after the main loop ends, if it is not null.
     */
    public static String url;
    /**
     * After updateKeys runs this holds the mask sampled in the current frame, so isHeld reflects
     * this frame.
     */
    static int prevKeys;
    /**
     * Bits that went down since the previous sample.
     */
    static int pressedKeys;
    /**
     * Bits that went up since the previous sample.
     */
    static int releasedKeys;
    /**
     * Holds the pressed mask when the same keys are pressed again within 4 frames, and is cleared
     * on the next frame with no new press.
     */
    static int tapKeys;
    static int lastTapKey;
    static int tapTimer;
    /**
     * Raw bitmask changed by keyPressed and keyReleased on the event thread; the game thread reads
     * it only at the start of updateKeys.
     */
    static int keyState;
    /**
     * Selects which yes/no dialog state 0x02 shows and what its answers do.
     */
    static byte menuType;
    /**
     * Each menu array holds string-table indices that also serve as the action codes
     * handleMenuInput tests; menus are told apart by array identity.
     */
    static final byte[] menuYesNoItems = new byte[] {17, 18};
    static final byte[] menuOptionItems = new byte[] {4, 5, 9, 8, 10, 11};
    static final byte[] menuTitleItems = new byte[] {4, 5, 6, 9, 8, 10, 11};
    static final byte[] menuSubItems = new byte[] {7, 12, 9, 8, 11};
    static final byte[] menuTitleOptionItems = new byte[] {19, 20, 21};
    static final byte[] menuPlayOptionItems = new byte[] {19, 20};
    /**
     * Index into whichever menu array is shown; it wraps at both ends.
     */
    static int menuCursor;
    static Image bgImage;
    /**
     * Masks that keyToMask gives for key codes 52, 54, 52, 54, the 4 and 6 number keys in MIDP;
     * entering them in a menu toggles cheatOn.
     */
    static final int[] konamiSequence = new int[] {256, 1024, 256, 1024};
    static int konamiPos = 0;
    static boolean cheatOn;
    /**
     * 0 waits for the music choice, 1 plays the intro animation, and any other value shows the
     * exit screen.
     */
    static int introTimer;
    /**
     * Written by drawWrappedText as a side effect; it holds the characters-per-line limit of the
     * last wrapped draw.
     */
    public static int textMaxChars = 0;
    static boolean musicOn;
    public static Random random = new Random();
    public static boolean vibrationOn = true;
    /**
     * Sub-screen of state 0x64: 0 offer text, 2 sending, 3 waiting, 4 success, 5 failure.
     */
    static int subState = 0;
    static String pendingText = "";
    static int chapter = 1;
    /**
     * Chooses the offer text in state 0x64 and the reward given when subState 4 is confirmed.
     */
    static int stageChoice;
    static int scrollDelay;
    static boolean flagA;
    static boolean flagB;
    static int count;
    /**
     * Vertical offset of the long offer texts, kept between the bottom clamp and 3 by
     * drawSubState.
     */
    static int scrollY;
    /**
     * Index 0 holds the message content and index 1 the destination, both handed to
     * BillingManager.sendSms.
     */
    public static String[] billingData = new String[2];

    /**
     * The first paint runs state 0's enter phase, because screenState starts at 0 and needsInit is
     * set here.
     */
    public GameScreen() {
        setFullScreenMode(true);
        nextState = 0;
        needsInit = true;
    }

    public final void start() {
        // The frame loop runs on its own thread and calls repaint and serviceRepaints, so all game
        // logic runs inside paint().
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
        // Kept in a static field so the phase methods, which take no Graphics parameter, can draw
        // with it.
        graphics = g;
        // Keys are sampled before any phase runs, so every phase in this paint sees the same
        // pressed and released masks.
        updateKeys();
        if (lastScreenState != screenState) {
            lastScreenState = screenState;
        }

        if (needsInit) {
            dispatch(0);
            needsInit = false;
        } else if (stateChanged) {
            // The leave phase runs before setState raises needsInit, so the new state's enter
            // phase runs on the next paint and not in this one.
            dispatch(3);
            setState(nextState);
            stateChanged = false;
        } else {
            // Draw runs before update, so each frame shows the state as it stood before this
            // frame's input.
            dispatch(1);
            dispatch(2);
        }
    }

    // Phases: 0 = enter state, 1 = draw, 2 = update, 3 = leave state.
    public static void dispatch(int phase) {
        // Any exception in a phase is printed and swallowed, so the same state is dispatched again
        // on the next frame.
        try {
            switch (screenState) {
                case 0:
                    if (phase == 0) {
                        // Loads the logo sprite that is shown while the loading steps below run.
                        gplusSprite = loadSprite("/gplus.bsprite");
                        initStep = 0;
                    } else if (phase == 1) {
                        fillClipRect(graphics, 0, 0, 240, 320, 0);
                        gplusSprite.paintAnimFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
                    } else if (phase == 2) {
                        // Step 0 does nothing, step 1 reads the strings, step 2 the fonts and step
                        // 3 the sounds; from step 4 on, once frameCount has passed 20, the menu
                        // and HUD sprites load and a change is requested.
                        if (initStep == 1) {
                            strings = readStrings("/string.strings");
                        }
                        if (initStep == 2) {
                            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            // The font this returns is not stored.
                            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                        } else if (initStep == 3) {
                            LevelScreen.loadSounds();
                        } else if (initStep >= 4 && frameCount > 20) {
                            menuSprite = loadSprite("/main_menu.bsprite");
                            // The cache is built before freeSource, so the sprite still draws
                            // after its source data is released.
                            menuSprite.buildCache(0, 0, -1, -1);
                            menuSprite.freeSource();
                            LevelScreen.hudSprite = loadSprite("/interface.bsprite");
                            LevelScreen.hudSprite.buildCache(0, 0, -1, -1);
                            LevelScreen.hudSprite.freeSource();
                            // The leave phase below writes nextState again after this, so the
                            // state actually entered next is 0xc8.
                            nextState = 0x02;
                            stateChanged = true;
                        }
                        initStep++;
                    } else if (phase == 3) {
                        System.gc();
                        // Prepares the music dialog variant and resets the intro timer before the
                        // intro state starts.
                        menuType = 0x0f;
                        nextState = 0xc8;
                        introTimer = 0;
                    }
                    break;
                case 0x02:
                    if (phase == 0) {
                        // The dialog opens with the second entry selected.
                        menuCursor = 0x01;
                    } else if (phase == 1) {
                        drawMessageBox();
                    } else if (phase == 2) {
                        handleMenuInput(menuYesNoItems);
                    }
                    break;
                case 0x03:
                    if (phase == 0) {
                        splashSprite = loadSprite("/splash.bsprite");
                        splashSprite.buildCache(0, 0, -1, -1);
                        splashSprite.freeSource();
                        LevelScreen.playMusic(0, 1, false);
                    } else if (phase == 1) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        splashSprite.paintFrame(graphics, 0, 0, 0, 0, 0, 0);
                        // Blinks: shown while frameCount % 10 is 0 to 4 and hidden for the other
                        // five update frames.
                        if (frameCount % 10 < 5) {
                            drawText(graphics, getString(0, strings), 120, 280, 17, greenColor, font);
                        }
                    } else if (phase == 2) {
                        // Any newly pressed key continues to the title menu.
                        if (isPressed()) {
                            stateChanged = true;
                        }
                    } else if (phase == 3) {
                        splashSprite = null;
                        System.gc();
                        nextState = 0x04;
                    }
                    break;
                case 4:
                    if (phase == 0) {
                        menuCursor = 0;
                        useMenuBg = true;
                        // The image is loaded once and kept; if loading fails it stays null.
                        if (bgImage == null) {
                            try {
                                bgImage = Image.createImage("/menu_bg.png");
                            } catch (IOException e) {
                            }
                        }
                    } else if (phase == 1) {
                        drawMenu(menuTitleItems);
                        // Left soft label frame 0x0f; -1 leaves the right label out.
                        drawSoftKeys(graphics, 0x0f, -1);
                        if (snsEnabled) {
                            drawWrappedText(graphics, "SNS", 235, 315, 40, font, 0);
                        }
                    } else if (phase == 2) {
                        handleMenuInput(menuTitleItems);
                    }
                    break;
                case 5:
                    if (phase == 0) {
                        textBuffer = getString(0x93, strings);
                        int charWidth = font.charWidth(getString(0, strings).charAt(0));
                        // Visible characters divided by characters per 162-pixel line, plus one
                        // per \n marker; each color tag is 14 hidden characters. Example: 400
                        // characters with two tags and a width of 9 give (400 - 28) / 18 = 20
                        // lines plus the newlines.
                        lineCount = (textBuffer.length() - countOccurrences(textBuffer, "\\c|") * 14) / (162 / charWidth) + countOccurrences(textBuffer, "\\n");
                        lineHeight = font.getHeight();
                        // Text starts at the bottom edge of the 80 to 220 window set below.
                        LevelScreen.textY2 = 220;
                        if (LevelScreen.paperSprite == null) {
                            LevelScreen.paperSprite = loadSprite("/paper.bsprite");
                        }
                    } else if (phase == 1) {
                        if (useMenuBg) {
                            graphics.drawImage(bgImage, 0, 0, 0);
                        } else {
                            LevelScreen.drawBackground(graphics);
                        }
                        // Drawn over the background on both paths.
                        LevelScreen.fillPattern(0, 0, 240, 320);
                        if (LevelScreen.paperSprite != null) {
                            LevelScreen.paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
                        }
                        drawWrappedText(graphics, getString(0x09, strings), 120, 40, 17, font, 0);
                        // Clips the scrolling text to the band from y 80 to 220; the full screen
                        // clip is restored right after.
                        graphics.setClip(0, 80, 240, 140);
                        drawWrappedText(graphics, textBuffer, 120, LevelScreen.textY2, 17, font, 162);
                        graphics.setClip(0, 0, 240, 320);
                        // Moves 2 pixels per frame and restarts at 220 once the last line has
                        // passed above 80. Example: 20 lines of 14 px restart when textY2 drops
                        // below 80 - 280 = -200.
                        LevelScreen.textY2 -= 2;
                        if (LevelScreen.textY2 + lineCount * lineHeight < 80) {
                            LevelScreen.textY2 = 220;
                        }
                        drawSoftKeys(graphics, -1, 0x10);
                    } else if (phase == 2) {
                        // 0x20000 is the mask of the right soft-key area; it returns to the title,
                        // or to 0x0c when the screen was opened from the submenu.
                        if (isTapped(0x20000)) {
                            if (useMenuBg) {
                                nextState = 0x04;
                            } else {
                                nextState = 0x0c;
                            }
                            stateChanged = true;
                        }
                    } else if (phase == 3 && useMenuBg) {
                        LevelScreen.paperSprite = null;
                    }
                    break;
                case 0x06:
                    if (phase == 0) {
                        textBuffer = getString(0x19, strings);
                        scrollSpeed = 3;
                        textX = 120;
                        textY = 280;
                        lineHeight = font.getHeight();
                        // Uses the width of the first character of string 0 as a nominal width for
                        // every character.
                        charsPerLine = 240 / font.charWidth(getString(0, strings).charAt(0));
                        lineCount = (textBuffer.length() - countOccurrences(textBuffer, "\\c|") * 14) / charsPerLine + countOccurrences(textBuffer, "\\n");
                    } else if (phase == 1) {
                        fillClipRect(graphics, 0, 0, 240, 320, bgColor);
                        if (useMenuBg) {
                            graphics.drawImage(bgImage, 0, 0, 0);
                        } else {
                            LevelScreen.drawBackground(graphics);
                        }
                        graphics.setClip(0, 40, 240, 240);
                        drawWrappedText(graphics, textBuffer, textX, textY, 17, font, 210);
                        // Restarts at 280 once the text has moved up by its full height plus the
                        // 240-pixel window. Example: 30 lines of 14 px restart when textY reaches
                        // 280 - 660 = -380.
                        if (textY <= 280 - (lineCount * lineHeight + 240)) {
                            textY = 280;
                        } else {
                            textY -= scrollSpeed;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        drawSoftKeys(graphics, -1, 0x10);
                    } else if (phase == 2 && isTapped(0x20000)) {
                        nextState = 0x04;
                        stateChanged = true;
                    }
                    break;
                // Update and draw both run in phase 2, so this screen draws after this frame's
                // input has been handled.
                case 0x64:
                    if (phase == 2) {
                        updateSubState();
                        drawSubState();
                    }
                    break;
                case 0xc8:
                    // drawIntro both draws and reads taps in the draw phase; the update phase here
                    // only advances frameCount.
                    if (phase == 1) {
                        drawIntro();
                    }
                    break;
                default:
                    scene.runStateAction(phase);
                    break;
            }
            // Only update phases count, as the field comment says.
            if (phase == 2) {
                frameCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        // The loop ends when any code sets quitRequested.
        quitRequested = false;
        while (!quitRequested) {
            // While paused the loop spins without painting or sleeping until showNotify clears the
            // flag.
            if (paused) {
                continue;
            }
            // Taken before the paint, so the 40 ms budget includes the time the paint itself
            // takes.
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long now = System.currentTimeMillis();
            // Yields until 40 ms have passed since the frame began, capping the rate at 25 frames
            // per second; a slower frame is followed at once by the next. The now >= lastFrameTime
            // test ends the wait if the clock steps backwards.
            while (now >= lastFrameTime && now - lastFrameTime < 40) {
                Thread.yield();
                now = System.currentTimeMillis();
            }
        }
        // The link is opened before the MIDlet is destroyed, so the request is made while the
        // application still exists.
        if (url != null) {
            openUrl();
        }
        BWMidlet.instance.destroyApp(true);
    }

    static void openUrl() {
        try {
            // Any exception is swallowed and shutdown continues.
            BWMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public final void hideNotify() {
        // Pauses only once BWMidlet.canvas has been set.
        if (BWMidlet.canvas != null) {
            pauseGame();
        }
    }

    public final void showNotify() {
        resumeGame();
    }

    public static void pauseGame() {
        // When hidden during state 11 a normal change to state 12 is queued, so its leave and
        // enter phases run on resume.
        if (screenState == 11) {
            nextState = 12;
            stateChanged = true;
        }
        LevelScreen.stopMusic();
        paused = true;
    }

    public static void resumeGame() {
        paused = false;
    }

    // Samples the key state once per frame; a second press of the same keys within 4 frames counts as a double tap.
    static void updateKeys() {
        // Copied once so all three masks come from one value even if the event thread changes
        // keyState meanwhile. Example: prev 0x01 and sample 0x03 give pressed 0x02 and released 0.
        int sample = keyState;
        pressedKeys = (~prevKeys) & sample;
        releasedKeys = prevKeys & (~sample);
        prevKeys = sample;
        // Counts frames since the last first press, for the 4-frame double-tap window.
        tapTimer++;
        if (pressedKeys != 0) {
            // A first press, a press after the window, or a press of other keys starts a new
            // window. Example: 0x200 pressed, released, then pressed again 3 frames later sets
            // tapKeys to 0x200 and clears lastTapKey, so a third press starts over.
            if (lastTapKey == 0 || tapTimer >= 4 || lastTapKey != pressedKeys) {
                tapTimer = 0;
                tapKeys = 0;
                lastTapKey = pressedKeys;
            } else {
                tapKeys = pressedKeys;
                lastTapKey = 0;
            }
        } else if (tapKeys != 0) {
            tapKeys = 0;
        }
    }

    static boolean isHeld(int key) {
        // Tests the mask sampled this frame, so it stays true for as long as the key is down.
        return (prevKeys & key) != 0;
    }

    static boolean isPressed() {
        return pressedKeys != 0;
    }

    static boolean isTapped(int key) {
        // True only on the frame the key first goes down; holding it doesn't repeat.
        return (pressedKeys & key) != 0;
    }

    static boolean isReleased(int key) {
        return (releasedKeys & key) != 0;
    }

    protected final void keyPressed(int keyCode) {
        // Unknown codes map to 0 and so leave keyState unchanged.
        keyState |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyToMask(keyCode);
    }

    /**
     * Turns a touch into the key codes the keypad would send, chosen by screen area and state, so
     * the menus need no pointer logic. The soft-key corners are tested first and don't return, so
     * one touch there can also press a state-specific key below.
     */
    protected final void pointerPressed(int x, int y) {
        if (isInsideRect(x, y, 0, 290, 60, 30)) {
            keyPressed(0x15);
        } else if (isInsideRect(x, y, 180, 290, 60, 30)) {
            keyPressed(0x16);
        }
        if (screenState == 0x02) {
            // Rows match drawMessageBox: they start at 160 and 160 + 1.5 font heights, and each
            // band begins half a height above its row and spans two heights. With a height of 12
            // the bands are 154 to 178 and 172 to 196; the overlap goes to the first row.
            if (isInRange(y, 160 - font.getHeight() / 2, font.getHeight() * 2)) {
                menuCursor = 0;
                keyPressed(0x15);
            } else if (isInRange(y, 160 + 3 * font.getHeight() / 2 - font.getHeight() / 2, font.getHeight() * 2)) {
                menuCursor = 1;
                keyPressed(0x15);
            }
            return;
        }
        if (screenState == 3) {
            // Any touch on the splash sends key 53, whose mask counts as a press and continues.
            keyPressed(53);
            return;
        }
        if (screenState == 4 || screenState == 12) {
            if (screenState == 4) {
                // Title touch bands: above 213 sends previous, 213 to 233 confirm, 233 to 290
                // next; the exact values 213 and 233 send nothing.
                if (y < 213) {
                    keyPressed(0x01);
                } else if (y > 233 && y < 290) {
                    keyPressed(0x06);
                }
            } else {
                if (y > 0 && y < 40) {
                    keyPressed(0x01);
                }
                if (y > 260 && y < 300) {
                    keyPressed(0x06);
                }
            }
            if (screenState == 4) {
                if (y > 213 && y < 233) {
                    keyPressed(0x15);
                }
                return;
            }
            // Submenu rows are 27 px tall from y 91, covering 91 to 225 for five items. Example: y
            // 150 gives row (150 - 91) / 27 = 2; the first tap on a row selects it and a second
            // tap on the same row confirms.
            if (isInRange(y, 91, 27 * menuSubItems.length - 1)) {
                if (menuCursor != (y - 91) / 27) {
                    menuCursor = (y - 91) / 27;
                    return;
                } else {
                    keyPressed(0x15);
                    return;
                }
            }
        }
        // States other than 0x1a, 0x1b and 0x1d return here after any state 11 check; those three
        // use the column mapping at the end.
        if (screenState != 0x1a && screenState != 0x1b && screenState != 0x1d) {
            if (screenState == 11) {
                // Each of the nine boxes is 60 px wide around spawnPositions[i][0] and reaches 60
                // px up from spawnPositions[i][1]; the first box holding the touch presses number
                // key 1 to 9 (codes 49 to 57), so overlaps go to the lower index.
                if (x >= LevelScreen.spawnPositions[0][0] - 30 && x <= LevelScreen.spawnPositions[0][0] + 30 && y >= LevelScreen.spawnPositions[0][1] - 60 && y <= LevelScreen.spawnPositions[0][1]) {
                    keyPressed(49);
                    return;
                } else if (x >= LevelScreen.spawnPositions[1][0] - 30 && x <= LevelScreen.spawnPositions[1][0] + 30 && y >= LevelScreen.spawnPositions[1][1] - 60 && y <= LevelScreen.spawnPositions[1][1]) {
                    keyPressed(50);
                    return;
                } else if (x >= LevelScreen.spawnPositions[2][0] - 30 && x <= LevelScreen.spawnPositions[2][0] + 30 && y >= LevelScreen.spawnPositions[2][1] - 60 && y <= LevelScreen.spawnPositions[2][1]) {
                    keyPressed(51);
                    return;
                } else if (x >= LevelScreen.spawnPositions[3][0] - 30 && x <= LevelScreen.spawnPositions[3][0] + 30 && y >= LevelScreen.spawnPositions[3][1] - 60 && y <= LevelScreen.spawnPositions[3][1]) {
                    keyPressed(52);
                    return;
                } else if (x >= LevelScreen.spawnPositions[4][0] - 30 && x <= LevelScreen.spawnPositions[4][0] + 30 && y >= LevelScreen.spawnPositions[4][1] - 60 && y <= LevelScreen.spawnPositions[4][1]) {
                    keyPressed(53);
                    return;
                } else if (x >= LevelScreen.spawnPositions[5][0] - 30 && x <= LevelScreen.spawnPositions[5][0] + 30 && y >= LevelScreen.spawnPositions[5][1] - 60 && y <= LevelScreen.spawnPositions[5][1]) {
                    keyPressed(54);
                    return;
                } else if (x >= LevelScreen.spawnPositions[6][0] - 30 && x <= LevelScreen.spawnPositions[6][0] + 30 && y >= LevelScreen.spawnPositions[6][1] - 60 && y <= LevelScreen.spawnPositions[6][1]) {
                    keyPressed(55);
                    return;
                } else if (x >= LevelScreen.spawnPositions[7][0] - 30 && x <= LevelScreen.spawnPositions[7][0] + 30 && y >= LevelScreen.spawnPositions[7][1] - 60 && y <= LevelScreen.spawnPositions[7][1]) {
                    keyPressed(56);
                    return;
                } else if (x >= LevelScreen.spawnPositions[8][0] - 30 && x <= LevelScreen.spawnPositions[8][0] + 30 && y >= LevelScreen.spawnPositions[8][1] - 60 && y <= LevelScreen.spawnPositions[8][1]) {
                    keyPressed(57);
                }
            }
            return;
        }
        // The top 256 px are split into a left 60-px column, a right 60-px column and the middle
        // between them.
        if (isInsideRect(x, y, 0, 0, 60, 256)) {
            keyPressed(0x02);
        } else if (isInsideRect(x, y, 180, 0, 60, 256)) {
            keyPressed(0x05);
        } else if (isInsideRect(x, y, 60, 0, 120, 256)) {
            keyPressed(0x15);
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Releases every code pointerPressed can send, whichever was pressed; since hardware codes
        // share these masks, lifting a finger also clears a hardware key held with the same mask.
        keyReleased(0x15);
        keyReleased(0x16);
        keyReleased(0x02);
        keyReleased(0x05);
        keyReleased(0x01);
        keyReleased(0x06);
        keyReleased(49);
        keyReleased(50);
        keyReleased(51);
        keyReleased(52);
        keyReleased(53);
        keyReleased(54);
        keyReleased(55);
        keyReleased(56);
        keyReleased(57);
    }

    static int keyToMask(int keyCode) {
        // Each code maps to one bit. Each negative code shares a bit with one small positive code
        // that pointerPressed sends, and 48 to 57 (MIDP's KEY_NUM0 to KEY_NUM9) get 0x10 through
        // 0x2000, with 35 and 42 (pound and star) on 0x8000 and 0x4000.
        switch (keyCode) {
            case -7:
            case 0x16:
                return 0x20000;
            case -6:
            case 0x15:
                return 0x10000;
            case -5:
            case 0x14:
                return 0x40000;
            case -4:
            case 0x05:
                return 0x08;
            case -3:
            case 0x02:
                return 0x04;
            case -2:
            case 0x06:
                return 0x02;
            case -1:
            case 0x01:
                return 0x01;
            case 35:
                return 0x8000;
            case 42:
                return 0x4000;
            case 48:
                return 0x10;
            case 49:
                return 0x20;
            case 50:
                return 0x40;
            case 51:
                return 0x80;
            case 52:
                return 0x100;
            case 53:
                return 0x200;
            case 54:
                return 0x400;
            case 55:
                return 0x800;
            case 56:
                return 0x1000;
            case 57:
                return 0x2000;
            default:
                return 0;
        }
    }

    static void drawSoftKeys(Graphics g, int left, int right) {
        // Frame 0x0e is the bar at the bottom edge; the labels are painted over it, and -1 leaves
        // a side empty.
        menuSprite.paintFrame(g, 0x0e, 120, 320, 0, 0, 0);
        if (left != -1) {
            menuSprite.paintFrame(g, left, 5, 300, 0, 0, 0);
        }
        if (right != -1) {
            menuSprite.paintFrame(g, right, 208, 300, 0, 0, 0);
        }
    }

    static void setState(int state) {
        // The leave phase is not run here; paint() runs it first, and calling this directly skips
        // it.
        screenState = state;
        needsInit = true;
    }

    static byte[] readBytes(String path) {
        try {
            // The paths start with "/", so they resolve from the JAR root. Reads to the end of the
            // stream, which available() and a single read do not promise. Returns null on any
            // failure.
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = dis.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            dis.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static String getString(int index, String[] stringTable) {
        // An index past the end of the table throws, which dispatch catches and prints.
        return stringTable[index];
    }

    static String[] readStrings(String path) {
        String[] result = null;
        try {
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The file starts with a 4-byte big-endian count, followed by that many modified-UTF-8
            // strings. Example: bytes 00 00 01 2C give 300 entries.
            int count = ((dis.readByte() & 255) << 24) + ((dis.readByte() & 255) << 16) + ((dis.readByte() & 255) << 8) + (dis.readByte() & 255);
            result = new String[count];
            for (int i = 0; i < count; i++) {
                result[i] = dis.readUTF();
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if the count couldn't be read; after a later failure the array keeps null
        // in every slot after the last one read.
        return result;
    }

    static final Animation loadSprite(String path) {
        Animation sprite = new Animation();
        // Reads the whole resource into memory and parses it from offset 0.
        sprite.load(readBytes(path), 0);
        return sprite;
    }

    static void drawMenu(byte[] items) {
        // Compared by reference, so only the static arrays themselves select these layouts.
        if (items == menuTitleItems) {
            if (bgImage == null) {
                try {
                    bgImage = Image.createImage("/menu_bg.png");
                } catch (IOException e) {
                }
            }
            graphics.drawImage(bgImage, 0, 0, 0);
            // The HUD frame flips every two update frames: 0, 0, 1, 1, 0 and so on.
            LevelScreen.hudSprite.paintAnimFrame(graphics, 0, frameCount / 2 % 2 == 0 ? 0 : 1, 120, 193, 0, 0, 0);
            LevelScreen.hudSprite.paintAnimFrame(graphics, 1, frameCount / 2 % 2 == 0 ? 0 : 1, 120, 233 + font.getHeight(), 0, 0, 0);
            // Current entry drawn twice, offset by one pixel, as a shadow
            if (items[menuCursor] == 6) {
                graphics.setColor(whiteColor);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawString(getString(items[menuCursor], strings), 121, 214, 17);
            if (items[menuCursor] == 6) {
                graphics.setColor(16711935);
            } else {
                graphics.setColor(16776960);
            }
            graphics.drawString(getString(items[menuCursor], strings), 120, 213, 17);
            menuSprite.paintAnimFrame(graphics, 0, 0, 120, 160, 0, 0, 0);
            return;
        }
        int base;
        // Each menu has its own block of animations in menuSprite starting at base: four backdrop
        // animations and then three per entry.
        if (items == menuOptionItems) {
            base = 0;
        } else if (items == menuSubItems) {
            base = 22;
        } else {
            base = -100;
        }
        menuSprite.paintAnimFrame(graphics, base, 0, 120, 160, 0, 0, 0);
        if (useMenuBg) {
            if (bgImage == null) {
                try {
                    bgImage = Image.createImage("/menu_bg.png");
                } catch (IOException e) {
                }
            }
            graphics.drawImage(bgImage, 0, 0, 0);
        } else {
            LevelScreen.drawBackground(graphics);
        }
        menuSprite.paintAnimFrame(graphics, base + 1, 0, 120, 160, 0, 0, 0);
        menuSprite.paintAnimFrame(graphics, base + 2, 0, 120, 160, 0, 0, 0);
        menuSprite.paintAnimFrame(graphics, base + 3, 0, 120, 160, 0, 0, 0);
        // Each entry has three animations; the one after the normal one is the highlighted form
        for (int i = 0; i < items.length; i++) {
            if (menuCursor == i) {
                menuSprite.playAnim(graphics, menuSprite, base + 4 + 3 * i + 1, 120, 160, 0, 0, 0, false);
            } else {
                menuSprite.playAnim(graphics, menuSprite, base + 4 + 3 * i, 120, 160, 0, 0, 0, false);
            }
        }
        LevelScreen.hudSprite.paintAnimFrame(graphics, 0, frameCount / 2 % 2 == 0 ? 0 : 1, 120, 20, 0, 0, 0);
        LevelScreen.hudSprite.paintAnimFrame(graphics, 1, frameCount / 2 % 2 == 0 ? 0 : 1, 120, 280, 0, 0, 0);
        if (cheatOn) {
            graphics.setColor(16711680);
            graphics.drawString("GOD COMING", 5, 20, 0);
        }
    }

    // Advances through the cheat key sequence; returns true once it has been entered completely.
    private static boolean konamiStep() {
        // The expected mask is tested first, so a press that includes it advances even with other
        // keys; any other press restarts the sequence.
        if (isTapped(konamiSequence[konamiPos])) {
            konamiPos++;
            if (konamiPos == konamiSequence.length) {
                konamiPos = 0;
                return true;
            }
        } else if (isPressed()) {
            konamiPos = 0;
        }
        return false;
    }

    static void handleMenuInput(byte[] items) {
        // Checks run in a fixed order and each action returns, so at most one of previous, next,
        // confirm or back is handled per frame.
        if (konamiStep()) {
            cheatOn = !cheatOn;
        }
        // 0x41 joins the masks of code -1 or 0x01 and code 50; it moves to the previous entry and
        // wraps to the last.
        if (isTapped(0x41)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = items.length - 1;
            }
            return;
        }
        // 0x1002 joins the masks of code -2 or 0x06 and code 56; it moves to the next entry and
        // wraps to the first.
        if (isTapped(0x1002)) {
            menuCursor++;
            if (menuCursor >= items.length) {
                menuCursor = 0;
            }
            return;
        }
        // 0x50200 joins the masks of code -5 or 0x14, code -6 or 0x15, and code 53; all of them
        // confirm.
        if (isTapped(0x50200)) {
            if (items == menuYesNoItems) {
                // Music dialog: the first entry (string 17) turns music on and either answer goes
                // on to the splash.
                if (menuType == 0x0f) {
                    if (items[menuCursor] == 17) {
                        musicOn = true;
                    } else {
                        musicOn = false;
                    }
                    nextState = 0x03;
                    stateChanged = true;
                } else if (menuType == 0x0d) {
                    if (items[menuCursor] == 17) {
                        nextState = 0xc8;
                        introTimer = 100;
                        stateChanged = true;
                    } else {
                        stateChanged = true;
                        nextState = 0x04;
                    }
                } else if (menuType == 0x0e) {
                    // The first entry returns to the title with its music and releases the level's
                    // background caches and level data before the change.
                    if (items[menuCursor] == 17) {
                        nextState = 0x04;
                        useMenuBg = true;
                        LevelScreen.playMusic(0, 1, true);
                        LevelScreen.bgSprite.releaseCache();
                        LevelScreen.bgSkySprite.releaseCache();
                        LevelScreen.bgSky1Sprite.releaseCache();
                        LevelScreen.releaseLevel();
                    } else {
                        nextState = 0x0c;
                    }
                    stateChanged = true;
                } else if (menuType == 0x10) {
                    if (items[menuCursor] == 17) {
                        nextState = 0x0e;
                    } else {
                        nextState = 0x0d;
                    }
                    stateChanged = true;
                }
            } else if (items == menuOptionItems || items == menuTitleItems) {
                // Items 4 and 5 both start the game in state 0x0a and differ only in
                // LevelScreen.gameMode.
                if (items[menuCursor] == 4) {
                    LevelScreen.gameMode = 0;
                    nextState = 0x0a;
                } else if (items[menuCursor] == 5) {
                    LevelScreen.gameMode = 1;
                    nextState = 0x0a;
                } else if (items[menuCursor] == 9) {
                    nextState = 0x05;
                } else if (items[menuCursor] == 8) {
                    nextState = 0x0d;
                } else if (items[menuCursor] == 10) {
                    nextState = 0x06;
                } else if (items[menuCursor] == 11) {
                    menuType = 0x0d;
                    nextState = 0x02;
                } else if (items[menuCursor] == 6) {
                    // Stops the loop; run() opens this link and then destroys the MIDlet.
                    url = "http://games.example";
                    quitRequested = true;
                }
                stateChanged = true;
                useMenuBg = true;
            } else if (items == menuSubItems) {
                if (items[menuCursor] == 7) {
                    // Resumes state 0x0b directly, so neither this state's leave phase nor 0x0b's
                    // enter phase runs.
                    screenState = 0x0b;
                    stateChanged = false;
                } else if (items[menuCursor] == 12) {
                    nextState = 0x02;
                    menuType = 0x0e;
                    stateChanged = true;
                } else if (items[menuCursor] == 8) {
                    nextState = 0x0d;
                    stateChanged = true;
                } else if (items[menuCursor] == 9) {
                    nextState = 0x05;
                    stateChanged = true;
                } else if (items[menuCursor] == 11) {
                    menuType = 0x0d;
                    nextState = 0x02;
                    stateChanged = true;
                }
                useMenuBg = false;
            }
            return;
        }
        // Back in the submenu resumes play the same way as item 7; elsewhere it calls
        // GameCenter.enter only while snsEnabled is set.
        if (isTapped(0x20000)) {
            if (items == menuSubItems) {
                screenState = 0x0b;
                stateChanged = false;
                return;
            }
            if (snsEnabled) {
                screenState = 0x04;
                GameCenter.enter(BWMidlet.instance, BWMidlet.display, BWMidlet.canvas);
            }
        }
    }

    static void drawMessageBox() {
        fillClipRect(graphics, 0, 0, 240, 320, bgColor);
        if (!useMenuBg) {
            LevelScreen.drawBackground(graphics);
        }
        graphics.setColor(dialogBorderColor);
        // The border rectangle is 2 px larger on every side than the fill drawn over it.
        graphics.fillRoundRect(68, 58, 104, 64, 10, 10);
        graphics.setColor(dialogFillColor);
        graphics.fillRoundRect(70, 60, 100, 60, 10, 10);
        // menuType picks the dialog's title frame, and values not listed draw no title.
        if (menuType == 0x0f) {
            menuSprite.paintFrame(graphics, 0x21, 120, 90, 0, 0, 0);
        } else if (menuType == 0x0e) {
            menuSprite.paintFrame(graphics, 0x20, 120, 90, 0, 0, 0);
        } else if (menuType == 0x0d) {
            menuSprite.paintFrame(graphics, 0x1f, 120, 90, 0, 0, 0);
        } else if (menuType == 0x10) {
            menuSprite.paintFrame(graphics, 0x1e, 120, 90, 0, 0, 0);
        }
        // The boxes frame the two choices, which are spaced 1.5 font heights apart.
        graphics.setColor(dialogBorderColor);
        // With a font height of 12 the second box starts at 160 + 18 - 2 = 176.
        graphics.fillRect(93, 158, 54, font.getHeight() + 4);
        graphics.fillRect(93, 160 + 3 * font.getHeight() / 2 - 2, 54, font.getHeight() + 4);
        graphics.setColor(dialogFillColor);
        graphics.fillRect(95, 160, 50, font.getHeight());
        graphics.fillRect(95, 160 + 3 * font.getHeight() / 2, 50, font.getHeight());
        for (int i = 0; i < menuYesNoItems.length; i++) {
            if (menuCursor == i) {
                // The selected answer is drawn four times offset one pixel diagonally and once in
                // the centre in another color, which outlines it.
                drawText(graphics, getString(menuYesNoItems[i], strings), 119, 160 + 3 * i * font.getHeight() / 2 - 1, 17, 16711680, font);
                drawText(graphics, getString(menuYesNoItems[i], strings), 121, 160 + 3 * i * font.getHeight() / 2 + 1, 17, 16711680, font);
                drawText(graphics, getString(menuYesNoItems[i], strings), 119, 160 + 3 * i * font.getHeight() / 2 + 1, 17, 16711680, font);
                drawText(graphics, getString(menuYesNoItems[i], strings), 121, 160 + 3 * i * font.getHeight() / 2 - 1, 17, 16711680, font);
                drawText(graphics, getString(menuYesNoItems[i], strings), 120, 160 + 3 * i * font.getHeight() / 2, 17, 7807488, font);
            } else {
                drawText(graphics, getString(menuYesNoItems[i], strings), 120, 160 + 3 * i * font.getHeight() / 2, 17, 0, font);
            }
        }
        drawSoftKeys(graphics, 0x0f, -1);
    }

    static void drawIntro() {
        // Reloaded on demand because the state 0 logo sprite may have been released.
        if (gplusSprite == null) {
            gplusSprite = loadSprite("/gplus.bsprite");
        }
        fillClipRect(graphics, 0, 0, 240, 320, 0);
        if (introTimer == 0) {
            gplusSprite.paintAnimFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
            // Left soft mask chooses music on and starts the theme; right soft mask chooses
            // silence; either moves on to the animation.
            if (isTapped(0x10000)) {
                musicOn = true;
                introTimer = 1;
                // Reset before playback so animation 2 starts from its first frame.
                Animation.resetAnim(gplusSprite.anims[2], 2);
                LevelScreen.playMusic(0x07, 1, true);
            } else if (isTapped(0x20000)) {
                musicOn = false;
                introTimer = 1;
                Animation.resetAnim(gplusSprite.anims[2], 2);
            }
            return;
        }
        if (introTimer == 1) {
            // When playAnim returns true the splash is queued and the sprite is dropped, so
            // drawIntro reloads it if state 0xc8 is entered again.
            if (gplusSprite.playAnim(graphics, gplusSprite, 2, 0, 0, 0, 0, 0, false)) {
                nextState = 0x03;
                stateChanged = true;
                introTimer = 2;
                gplusSprite = null;
            }
            return;
        }
        // Exit screen for any other introTimer value, such as the 100 the quit dialog sets; both
        // soft keys quit, and only the left one leaves a link to open.
        gplusSprite.paintAnimFrame(graphics, 3, 0, 0, 0, 0, 0, 0);
        if (isTapped(0x10000)) {
            quitRequested = true;
            url = "http://games.example";
        } else if (isTapped(0x20000)) {
            quitRequested = true;
            url = null;
        }
    }

    public static int charWidth(Font font) {
        // Nominal width of the first character of string 0, used by every wrap and line-count
        // estimate.
        return font.charWidth(getString(0, strings).charAt(0));
    }

    static boolean drawText(Graphics g, String text, int x, int y, int anchor, int color, Font font) {
        // Text wholly above or below the 320-px screen by more than one font height is skipped and
        // reports false.
        if (text == null || y < -font.getHeight() || y > 320 + font.getHeight()) {
            return false;
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        int textWidth = font.charsWidth(text.toCharArray(), 0, text.length());
        int drawX = x;
        int drawY = y;

        if ((anchor & 1) != 0) {
            // Centre and right anchors become left anchors by shifting x by the measured width; (w
            // + 1) / 2 rounds up, so a 41-px string centred at 120 starts at 99.
            drawX -= (textWidth + 1) / 2;
            anchor = anchor ^ 1 | 4;
        } else if ((anchor & 8) != 0) {
            drawX -= textWidth;
            anchor = anchor ^ 8 | 4;
        }

        g.setFont(font);
        g.setColor(color);
        g.drawString(text, drawX, drawY, anchor);
        // Font and color are restored so callers keep their own settings.
        g.setFont(oldFont);
        g.setColor(oldColor);
        return true;
    }

    // Draws text containing color markup of the form \c|0xRRGGBB|text\c.
    static boolean drawColorText(Graphics g, String text, int x, int y, int anchor, Font font) {
        int tagStart = 0;
        int firstTag = text.indexOf("\\c|");
        int tagCount = countOccurrences(text, "\\c|");
        int taggedWidth = 0;
        int pos = firstTag;

        // Each tag's opening part is 12 characters (\c| plus 0xRRGGBB plus |) and its closing \c
        // adds 2, so their width is taken from the total to centre on the visible text only.
        for (int i = 0; i < tagCount; i++) {
            String sub = text.substring(pos, pos + 12) + "\\c";
            taggedWidth += font.charsWidth(sub.toCharArray(), 0, sub.toCharArray().length);
            pos = text.indexOf("\\c|", pos + 1);
        }

        int totalWidth = font.charsWidth(text.toCharArray(), 0, text.length());
        int plainWidth = totalWidth - taggedWidth;
        int drawX = x;
        int drawY = y;

        if ((anchor & 1) != 0) {
            drawX -= (plainWidth + 1) / 2;
            anchor = anchor ^ 1 | 4;
        } else if ((anchor & 8) != 0) {
            drawX -= plainWidth;
            anchor = anchor ^ 8 | 4;
        }

        // Each pass draws the plain run before the next tag in textColor, then the tagged run in
        // its own color, moving drawX right by each run's width.
        while (text.indexOf("\\c|") != -1) {
            String plainText = text.substring(tagStart, text.indexOf("\\c|"));
            drawText(g, plainText, drawX, drawY, anchor, textColor, font);
            drawX += font.charsWidth(plainText.toCharArray(), 0, plainText.toCharArray().length);
            text = text.substring(text.indexOf("\\c|"), text.length());
            tagStart = text.indexOf("\\c|");
            // endMarker is the | ending the color value and colorTag the closing \c after it.
            int endMarker = text.indexOf("|", tagStart + 3);
            int colorTag = text.indexOf("\\c", endMarker);
            int colorValue = parseHexColor(text.substring(tagStart + 3, endMarker));
            String coloredText = text.substring(endMarker + 1, colorTag);
            // Skips the two characters of the closing marker.
            text = text.substring(colorTag + 2, text.length());
            drawText(g, coloredText, drawX, drawY, anchor, colorValue, font);
            drawX += font.charsWidth(coloredText.toCharArray(), 0, coloredText.toCharArray().length);
        }

        // Draws whatever follows the last tag, or the whole text if it has no tags.
        drawText(g, text, drawX, drawY, anchor, textColor, font);
        return true;
    }

    static boolean drawWrappedText(Graphics g, String text, int x, int y, int anchor, Font font, int maxWidth) {
        // A maxWidth of 0 or less turns wrapping off, and each \n segment is then drawn as one
        // line.
        boolean useWidth = (maxWidth > 0);
        int colorTag = 0;
        int newline = 0;
        int drawX = x;
        int drawY = y;
        int lineHeightInner = font.getHeight();
        String[] lines = null;

        if (text == null) {
            return false;
        }

        int charWidth = charWidth(font);
        if (useWidth) {
            // Wrapping counts characters, not pixels. Example: maxWidth 162 with a width of 9
            // gives 18 characters per line.
            textMaxChars = maxWidth / charWidth;
        }

        // A width narrower than one character draws nothing and reports false.
        if (useWidth && textMaxChars < 1) {
            return false;
        }

        while (text.length() > 0) {
            // "\\c" matches both the opening \c| and the closing \c of a tag.
            colorTag = text.indexOf("\\c", 0);
            newline = text.indexOf("\\n", 0);

            // No markup left: cut into textMaxChars-long pieces, one line each, and stop.
            if (colorTag == -1 && newline == -1) {
                if (useWidth) {
                    while (text.length() > textMaxChars) {
                        String part = text.substring(0, textMaxChars);
                        text = text.substring(textMaxChars, text.length());
                        drawText(g, part, drawX, drawY, anchor, textColor, font);
                        drawY += lineHeightInner;
                    }
                }
                drawText(g, text, drawX, drawY, anchor, textColor, font);
                text = "";
                drawX = x;
            } else if (colorTag != -1 && newline == -1) {
                if (useWidth) {
                    lines = new String[2];
                    lines[0] = text;
                    lines[1] = text;
                    while (lines[1].length() != 0) {
                        lines = splitLine(lines[1], textMaxChars);
                        drawColorText(g, lines[0], drawX, drawY, anchor, font);
                        drawY += lineHeightInner;
                    }
                    text = lines[1];
                } else {
                    drawColorText(g, text, drawX, drawY, anchor, font);
                    text = "";
                }
                drawX = x;
            } else if ((colorTag == -1 && newline != -1)
                    || (colorTag != -1 && newline != -1 && colorTag > newline)) {
                // A newline before any tag, so the part before it has no markup.
                String segment = text.substring(0, newline);
                // The newline marker is the two characters \n, hence the + 2.
                text = text.substring(newline + 2, text.length());
                if (useWidth) {
                    while (segment.length() > textMaxChars) {
                        String rest = segment.substring(textMaxChars, segment.length());
                        drawText(g, segment.substring(0, textMaxChars), drawX, drawY, anchor, textColor, font);
                        segment = rest;
                        drawY += lineHeightInner;
                    }
                }
                drawText(g, segment, drawX, drawY, anchor, textColor, font);
                // Every \n segment ends a line, including one drawn empty for two markers in a
                // row.
                drawY += lineHeightInner;
                drawX = x;
            } else if (colorTag != -1 && newline != -1 && colorTag < newline) {
                // A tag before the newline: only the part up to the newline is split with
                // splitLine, and the rest waits for the next pass.
                int remainingLen = text.length();
                String segment = text.substring(0, newline);
                text = text.substring(newline + 2, remainingLen);
                if (useWidth) {
                    lines = new String[2];
                    lines[0] = segment;
                    lines[1] = segment;
                    while (lines[1].length() != 0) {
                        lines = splitLine(lines[0], textMaxChars);
                        drawColorText(g, lines[0], drawX, drawY, anchor, font);
                        lines[0] = lines[1];
                        drawY += lineHeightInner;
                    }
                } else {
                    drawColorText(g, segment, drawX, drawY, anchor, font);
                    drawY += lineHeightInner;
                }
                drawX = x;
            }
        }
        return true;
    }

    // Splits off the first maxLength visible characters; each color tag adds 14 invisible characters.
    static String[] splitLine(String text, int maxLength) {
        String[] result = new String[2];
        int tagStart = text.indexOf("\\c|", 0);
        // Searching from 12 past the tag start skips the opening part, so this finds the tag's
        // closing \c.
        int tagEnd = text.indexOf("\\c", tagStart + 12);

        // Example with maxLength 4 and "ab\c|0xff0000|cdef\c": the tag starts at 2 and closes at
        // 18, the line has 6 visible characters, so the cut falls inside the colored run and gives
        // "ab\c|0xff0000|cd\c" and "\c|0xff0000|ef\c".
        if (tagStart != -1) {
            int tagCount = countOccurrences(text, "\\c|");
            if (tagCount > 1) {
                result[0] = text.substring(0, text.indexOf("\\c|", tagEnd));
                result[1] = text.substring(text.indexOf("\\c|", tagEnd), text.length());
            } else {
                result[0] = text.substring(0, tagEnd + 2);
                result[1] = text.substring(tagEnd + 2, text.length());
            }

            while (result[0].length() - 14 * countOccurrences(result[0], "\\c|") > maxLength
                    || (result[0].length() - 14 * countOccurrences(result[0], "\\c|") < maxLength
                    && result[1].length() > 0)) {
                if (result[0].length() - 14 * countOccurrences(result[0], "\\c|") > maxLength) {
                    String current = result[0];
                    // The tag starts at or after the limit, so a plain cut before it is enough.
                    if (tagStart >= maxLength) {
                        result[0] = current.substring(0, maxLength);
                        result[1] = current.substring(maxLength, current.length()) + result[1];
                    } else if (tagStart < maxLength && maxLength <= tagEnd - 12) {
                        result[0] = current.substring(0, maxLength + 12).concat("\\c");
                        result[1] = current.substring(tagStart, tagStart + 12)
                                .concat(current.substring(maxLength + 12, current.length()))
                                + result[1];
                    } else {
                        // The limit falls after the tag, so the cut counts its 14 hidden
                        // characters.
                        result[0] = current.substring(0, maxLength + 14);
                        result[1] = current.substring(maxLength + 14, current.length()) + result[1];
                    }
                } else if (result[0].length() - 14 * countOccurrences(result[0], "\\c|") < maxLength) {
                    // Too short with text left over: recursively takes the missing number of
                    // visible characters from the remainder.
                    int remaining = maxLength - (result[0].length() - 14 * countOccurrences(result[0], "\\c|"));
                    String[] subResult = splitLine(result[1], remaining);
                    result[0] = result[0] + subResult[0];
                    result[1] = subResult[1];
                }
            }
        } else if (text.length() <= maxLength) {
            // No tags: a plain cut at maxLength, with an empty remainder when the text fits.
            result[0] = text;
            result[1] = "";
        } else {
            result[0] = text.substring(0, maxLength);
            result[1] = text.substring(maxLength, text.length());
        }

        return result;
    }

    static int parseHexColor(String token) {
        if (token == null) {
            return -1;
        }
        token = token.trim();
        // Needs the 0x prefix and at least six digits, so anything shorter returns -1.
        if (token.length() < 8 || !token.startsWith("0x")) {
            return -1;
        }
        char[] digits = token.substring(2, token.length()).toLowerCase().trim().toCharArray();
        // Six hex digits weighted from 16^5 down to 1. Example: "0xff8000" gives 15 * 0x100000 +
        // 15 * 0x10000 + 8 * 0x1000 = 0xFF8000.
        return hexDigit(digits[0]) * 0x100000
                + hexDigit(digits[1]) * 0x10000
                + hexDigit(digits[2]) * 0x1000
                + hexDigit(digits[3]) * 0x100
                + hexDigit(digits[4]) * 0x10
                + hexDigit(digits[5]);
    }

    static int hexDigit(char c) {
        // Expects lowercase digits; parseHexColor lowercases before calling.
        switch (c) {
            case '0': return 0;
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            case '4': return 4;
            case '5': return 5;
            case '6': return 6;
            case '7': return 7;
            case '8': return 8;
            case '9': return 9;
            case 'a': return 10;
            case 'b': return 11;
            case 'c': return 12;
            case 'd': return 13;
            case 'e': return 14;
            case 'f': return 15;
            default: return -1;
        }
    }

    static int countOccurrences(String text, String token) {
        int count = 0;
        int pos = 0;
        // Restarts one character past each match, so overlapping matches count. Example:
        // "\c|0xff0000|x\c" holds two "\c" tokens.
        while (pos != -1 && pos < text.length() && text.indexOf(token, pos) != -1) {
            count++;
            pos = text.indexOf(token, pos);
            pos++;
        }
        return count;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    static void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
        int oldColor = g.getColor();
        // The clip is left at the filled rectangle, so later drawing outside it is cut until a
        // caller resets it.
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(oldColor);
    }

    public static int randomRange(int min, int max) {
        // Both bounds are inclusive and reversed bounds are swapped. Example: randomRange(3, 5)
        // returns val % 3 + 3, one of 3, 4 or 5.
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        int val = Math.abs(random.nextInt());
        if (val < 0) {
            val = -val;
        }
        return val % (max - min + 1) + min;
    }

    static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Edges are inclusive, so a 60-px rectangle at x 0 matches x from 0 to 60.
        if (x < rx) {
            return false;
        }
        if (x > rx + rw) {
            return false;
        }
        if (y < ry) {
            return false;
        }
        if (y > ry + rh) {
            return false;
        }
        return true;
    }

    static boolean isInRange(int value, int min, int range) {
        // True when value lies in [min, min + range], both ends included.
        if (value < min) {
            return false;
        }
        if (value > min + range) {
            return false;
        }
        return true;
    }

    static final void updateSubState() {
        switch (subState) {
            case 0:
                // Left soft mask accepts the offer; right soft mask leaves, to the title for
                // choices 0 and 4 and to state 0x1b for 1 and 3.
                if (isTapped(0x10000)) {
                    subState = 0x02;
                    return;
                }
                if (isTapped(0x20000)) {
                    if (stageChoice == 0 || stageChoice == 4) {
                        nextState = 0x04;
                        stateChanged = true;
                        return;
                    }
                    if (stageChoice == 1 || stageChoice == 3) {
                        nextState = 0x1b;
                        stateChanged = true;
                        return;
                    }
                }
                break;
            case 0x02:
                // Fills billingData, then hands content and destination to BillingManager.sendSms;
                // this method does not move subState on.
                if (stageChoice == 0) {
                    setBillingInfo(-1, stageChoice + "");
                } else if (stageChoice == 1) {
                    setBillingInfo(-1, stageChoice + "");
                } else if (stageChoice == 3) {
                    setBillingInfo(-1, stageChoice + "");
                } else if (stageChoice == 4) {
                    setBillingInfo(-1, stageChoice + "");
                }
                BillingManager.sendSms(billingData[0], billingData[1]);
                return;
            case 0x03:
                return;
            default:
                // Success: any key applies the reward for stageChoice, then saves the game and the
                // record before the change.
                if (subState == 0x04) {
                    if (isPressed()) {
                        if (stageChoice == 0) {
                            scrollDelay = 100;
                            nextState = 0x16;
                            stateChanged = true;
                        } else if (stageChoice == 1) {
                            flagA = true;
                            nextState = 0x1b;
                            stateChanged = true;
                        } else if (stageChoice == 3) {
                            flagB = true;
                            nextState = 0x1b;
                            stateChanged = true;
                        } else if (stageChoice == 4) {
                            count++;
                            nextState = 0x0a;
                            stateChanged = true;
                        }
                        LevelScreen.saveGame();
                        LevelScreen.saveRecord(true);
                        return;
                    }
                } else if (subState == 0x05 && isPressed()) {
                    if (stageChoice == 0 || stageChoice == 4) {
                        nextState = 0x04;
                        stateChanged = true;
                        return;
                    }
                    if (stageChoice == 1 || stageChoice == 3) {
                        nextState = 0x1b;
                        stateChanged = true;
                        return;
                    }
                }
                break;
        }
    }

    static final void drawSubState() {
        switch (subState) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                switch (stageChoice) {
                    case 0:
                        drawWrappedText(graphics, getString(157, strings), 120, 106, 17, font, 162);
                        break;
                    case 1:
                        String text1 = getString(158, strings);
                        int width1 = font.charWidth(getString(166, strings).charAt(0));
                        // Same estimate as the help screen, here with the width of string 166's
                        // first character.
                        lineCount = (text1.length() - countOccurrences(text1, "\\c|") * 14) / (162 / width1);
                        lineCount += countOccurrences(text1, "\\n");
                        lineHeight = font.getHeight();
                        // One extra line is allowed; past 300 px the text scrolls 2 px per frame
                        // while a key is held. Example: 40 lines of 12 px give 492, so scrollY
                        // stops at -492 + 300 = -192 at the bottom and 3 at the top.
                        int totalHeight = (lineCount + 1) * lineHeight;
                        if (totalHeight > 300) {
                            if (isHeld(0x1002)) {
                                scrollY -= 2;
                                if (scrollY < -totalHeight + 320 - 20) {
                                    scrollY = -totalHeight + 320 - 20;
                                }
                            } else if (isHeld(0x41)) {
                                scrollY += 2;
                                if (scrollY > 3) {
                                    scrollY = 3;
                                }
                            }
                        }
                        drawWrappedText(graphics, getString(158, strings), 120, scrollY, 17, font, 162);
                        break;
                    case 3:
                        String text2 = getString(159, strings);
                        int width2 = font.charWidth(getString(166, strings).charAt(0));
                        lineCount = (text2.length() - countOccurrences(text2, "\\c|") * 14) / (162 / width2);
                        lineCount += countOccurrences(text2, "\\n");
                        lineHeight = font.getHeight();
                        int totalHeight2 = (lineCount + 1) * lineHeight;
                        if (totalHeight2 > 300) {
                            if (isHeld(0x1002)) {
                                scrollY -= 2;
                                if (scrollY < -totalHeight2 + 320 - 20) {
                                    scrollY = -totalHeight2 + 320 - 20;
                                }
                            } else if (isHeld(0x41)) {
                                scrollY += 2;
                                if (scrollY > 3) {
                                    scrollY = 3;
                                }
                            }
                        }
                        drawWrappedText(graphics, getString(159, strings), 120, scrollY, 17, font, 162);
                        break;
                    case 4:
                        graphics.setColor(whiteColor);
                        graphics.fillRect(0, 0, 240, 320);
                        // The reward counter is appended to the text, so the display follows
                        // count.
                        String text3 = getString(166, strings) + count;
                        int width3 = font.charWidth(getString(166, strings).charAt(0));
                        lineCount = (text3.length() - countOccurrences(text3, "\\c|") * 14) / (162 / width3);
                        lineCount += countOccurrences(text3, "\\n");
                        lineHeight = font.getHeight();
                        int totalHeight3 = (lineCount + 1) * lineHeight;
                        if (totalHeight3 > 300) {
                            if (isHeld(0x1002)) {
                                scrollY -= 2;
                                if (scrollY < -totalHeight3 + 320 - 20) {
                                    scrollY = -totalHeight3 + 320 - 20;
                                }
                            } else if (isHeld(0x41)) {
                                scrollY += 2;
                                if (scrollY > 3) {
                                    scrollY = 3;
                                }
                            }
                        }
                        drawWrappedText(graphics, getString(166, strings) + count, 120, scrollY, 17, font, 162);
                        break;
                }
                // Both soft labels show only on the offer sub-screen, where both soft keys act.
                drawSoftKeys(graphics, 0x0f, 0x10);
                return;
            case 0x02:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawWrappedText(graphics, getString(160, strings), 120, 160, 17, font, 162);
                return;
            case 0x03:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawWrappedText(graphics, getString(160, strings), 120, 160, 17, font, 162);
                return;
            default:
                if (subState == 0x04) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawWrappedText(graphics, getString(161, strings), 120, 160, 17, font, 162);
                } else if (subState == 0x05) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawWrappedText(graphics, getString(162, strings), 120, 160, 17, font, 162);
                }
                return;
        }
    }

    // Fills billingData with the SMS content and target number for a billing point.
    public static void setBillingInfo(int mode, String extra) {
        // Modes 1 to 30 and 31 to 40 append extra to the content; 41 and 101 to 103 use fixed
        // content; any other mode leaves billingData unchanged.
        if (mode >= 1 && mode <= 30) {
            billingData[0] = "BILLING_CODE_1" + extra;
            billingData[1] = "SERVICE_NUMBER_1";
            return;
        }
        if (mode >= 31 && mode <= 40) {
            billingData[0] = "BILLING_CODE_2" + extra;
            billingData[1] = "SERVICE_NUMBER_1";
            return;
        }
        if (mode == 41) {
            billingData[0] = "BILLING_CODE_3";
            billingData[1] = "SERVICE_NUMBER_1";
            return;
        }
        if (mode == 101) {
            billingData[0] = "BILLING_CODE_4";
            billingData[1] = "SERVICE_NUMBER_2";
            return;
        }
        if (mode == 102) {
            billingData[0] = "BILLING_CODE_5";
            billingData[1] = "SERVICE_NUMBER_2";
            return;
        }
        if (mode == 103) {
            billingData[0] = "BILLING_CODE_6";
            billingData[1] = "SERVICE_NUMBER_3";
        }
    }
}
