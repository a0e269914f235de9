/*
 * Runs the level-side screens of the game: loading, intro text, stage map, item crafting, weapon
 * pick, the whack-at-spawn-points level itself, the results page and the reward sequence.
 * runStateAction is called with the current screenState and a phase; phase 0 sets a screen up, 1
 * paints it and 2 reads input and advances it, and a screen leaves by writing nextState and
 * raising stateChanged. Every field is static, so values such as stage, gold, ownedWeapons,
 * itemCounts and unlockFlags carry across screens and are packed into a 32-byte buffer kept in one
 * record store record. Sprites are loaded on demand while null and dropped together by
 * releaseLevel. Music comes from MIDI bytes read up front by loadSounds and played through one
 * shared Player.
 */
import com.bw30.gc.GameCenter;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Holds no per-instance state; every field and helper is static, so values set on one screen are
 * what the next screen reads. The player, strike, pickup and the nine pooled enemies are Mole
 * objects that the update phase moves and the paint phase draws.
 */
public final class LevelScreen extends GameScreen implements GameTables {

    /**
     * Each sprite below is loaded at most once while its field is null, mostly by the loading
     * state, and releaseLevel sets all of them except hudSprite back to null so the next loading
     * pass reads them again.
     */
    static Animation zombieSprite;
    static Animation npcSprite;
    static Animation weaponSprite;
    static Animation bgSprite;
    static Animation bgSkySprite;
    static Animation bgSky1Sprite;
    static Animation hudSprite;
    static Animation paperSprite;
    static Animation speakSprite;
    static Animation tombsSprite;
    static Animation giftSprite;
    static Animation levelSprite;
    static Animation iconSprite;
    static Animation fontSprite;
    /**
     * Besides being drawn, player.anim is the level outcome: 0 while playing, 1 when time runs
     * out, 2 when the stage is cleared and 3 when a challenge runs out of shots. updateLevel waits
     * for that animation to finish before acting on it.
     */
    static Mole player;
    /**
     * Pool of nine enemies, created lazily by spawnEnemy in slot order, so any null entries sit at
     * the tail. An entry with state 0 is free and can be respawned; initLevel frees all of them
     * without dropping the objects.
     */
    public static Mole[] enemies;
    /**
     * Ten entries: nine enemies plus the strike, rebuilt on every update and sorted by posY.
     */
    public static Mole[] enemyList = new Mole[10];
    /**
     * Number of valid entries at the front of enemyList for the current frame; it is reset to 0
     * before every rebuild.
     */
    public static int enemyCount;
    /**
     * Counts down once per level update. The timer bar width is stageTimer * 60 / stageLimit, so
     * 300 left of 600 draws a 30-pixel bar, and a quarter of stageLimit is the point where the bar
     * and clock icon switch to their warning frames.
     */
    public static int stageTimer;
    public static int advanceDelay;
    /**
     * Starting value for stageTimer: 500 in mode 1 and 600 otherwise, set by initLevel.
     */
    public static int stageLimit;
    public static int textY2;     // y of the scrolling message text
    /**
     * Selects the rules: 1 is ranking play with a score table and escalating rounds, 0 is
     * stage-by-stage play with gold, crafting and tutorials gated by unlockFlags.
     */
    public static int gameMode;
    /**
     * String id of the hint shown on the loading page: 141 in mode 1, otherwise a value from
     * randomRange(133, 140).
     */
    public static int tipId;
    public static int rewardStep;
    /**
     * While set, drawWorld jitters the frame by up to 3 pixels each way for eight frames and then
     * clears it; the ranking score also blinks while it is set.
     */
    public static boolean shakeActive;
    public static boolean snowing;
    /**
     * When set at level start (mode 1), the ranking overlay is drawn over the level and
     * updateLevel does nothing else until the confirm mask clears it.
     */
    public static boolean showRanking;
    /**
     * In ranking play, set once the escalating rounds end; the countdown is then shown and running
     * out of time ends the run with player anim 1.
     */
    public static boolean bossMode;
    /**
     * While set, the kill icon flashes and, in mode 1, bonusValue blinks at the strike position.
     */
    public static boolean zombieDying;
    /**
     * Per-frame shake offsets chosen in drawWorld; backgrounds, spawn points and the final blit
     * add them, while enemies are drawn with them negated.
     */
    static int shakeDX;
    static int shakeDY;
    static int shakeTick;
    /**
     * Off-screen 240x320 buffer the background layers are painted into each frame, so the wipe can
     * read its pixels back with getRGB; both are created lazily and dropped by releaseLevel.
     */
    public static Graphics frameGraphics;
    public static Image frameImage;
    /**
     * Wipe state for the combo effect: wipeTarget is where wipeAmount should go, wipeApplied is
     * the amount last baked into wipeImage, and wipePending asks drawWorld to rebuild it.
     */
    public static int wipeTarget;
    public static int wipeAmount;
    public static int wipeApplied;
    public static boolean wipePending;
    /**
     * Sky choice for ranking play, cycling 0, 1, 2, 3 and back to 0 at each round change; story
     * play picks the sky from stage % 4 instead.
     */
    public static int skyIndex;
    static Image wipeImage;
    /**
     * A 3x3 grid of spawn points. Index i matches slotKeys[i] and tomb frame i.
     */
    public static final int[][] spawnPositions = {
        {40,130},{120,130},{200,130},
        {40,200},{120,200},{200,200},
        {40,270},{120,270},{200,270}
    };
    /**
     * Key masks tested with isTapped. Index i strikes at spawnPositions[i].
     */
    public static final int[] slotKeys={32,64,128,256,512,1024,2048,4096,8192};
    /**
     * Set when a type-2 stage is entered from the map. A challenge has a shot budget instead of a
     * timer, ends with player anim 3 when shotsLeft drops below 0, and is won by completing a
     * pickup.
     */
    static boolean challengeMode;
    /**
     * Updates since the last spawn; starts at 10 in initLevel so the first spawn comes sooner than
     * a full period.
     */
    static int spawnTimer;
    /**
     * Kills this stage; it is the numerator of the accuracy percent (kills * 100 / shots) and
     * feeds the stage score.
     */
    static int killCountStage;
    public static boolean[] slotTaken = new boolean[9];
    public static boolean strikeActive;
    /**
     * Progress toward clearing a story stage. Each update drains gaugeDrains[stage type] and each
     * combo break takes 200, floored at 0; reaching clearGauges[stage type] sets player anim 2.
     */
    public static int damageGauge;
    /**
     * The single strike sprite, placed on the chosen spawn point and animated with weaponType as
     * its animation; it joins enemyList so it is depth sorted with the enemies.
     */
    public static Mole strike;
    /**
     * Bit n set means weapon n is owned, so weapon 13 is 0x2000 and owning weapons 0 and 2 gives
     * 5. A value of exactly 1 means only weapon 0, which hides the weapon arrows in the shop.
     */
    public static int ownedWeapons = 1;          // always owns weapon 0
    /**
     * Current weapon id, 0 to 13; it indexes weaponTable rows, shotBudgets and the strike
     * animation, and weaponSprite frame weaponType * 4 shows it.
     */
    public static int weaponType;
    /**
     * Index into spawnPositions and slotKeys of the running strike, or -1 when no strike is
     * running.
     */
    public static int strikeSlot;
    /**
     * Shots fired this stage, the accuracy divisor; in ranking play each combo break also adds
     * one, which lowers the percent.
     */
    public static int shotCount;
    /**
     * Remaining challenge shots, seeded from shotBudgets[weaponType]; it is spent when a strike
     * animation finishes, and the challenge fails once it goes below 0.
     */
    public static int shotsLeft;
    /**
     * The item icon that flies to the bottom slots; its anim minus 4 is the item type stored on
     * arrival.
     */
    public static Mole pickup;
    public static boolean pickupActive;
    /**
     * Counts updates in which no pickup is running; initLevel resets it to 0.
     */
    public static int idleTicks;
    // Weapon recipes: columns 0-1 ingredient items, 3 weapon id, 5 result frame, 6 failure icon, 7 name text id, 8 failure text id
    public static final int[][] weaponTable = {
        { 0, 0, 100,  0, -1,  4, -1, 44, -1},
        { 0, 1, 100,  1, -1,  0, -1, 45, -1},
        { 1, 1, 100,  2, -1,  8, -1, 46, -1},
        { 2, 2, 100,  3, -1, 12, -1, 47, -1},
        { 2, 3, 100,  4, -1, 16, -1, 48, -1},
        { 3, 3, 100,  5, -1, 20, -1, 49, -1},
        { 4, 4, 100,  6, -1, 24, -1, 50, -1},
        { 4, 5, 100,  7, -1, 28, -1, 51, -1},
        { 5, 5, 100,  8, -1, 32, -1, 52, -1},
        { 7, 7,  20,  9, 15, 36, 27, 54, 55},
        { 8, 8, 100, 10, -1, 40, -1, 56, -1},
        { 8, 9, 100, 11, -1, 44, -1, 57, -1},
        { 9, 9, 100, 12, -1, 48, -1, 58, -1},
        {-1,-1, 100, 13, -1, -1, -1, 59, -1}
    };
    /**
     * Three bottom item slots for this stage, each holding an item type or -1 when empty; they are
     * drawn as icon frame type + 4 on the HUD and the result page.
     */
    public static int[] slotsUsed = new int[3];
    /**
     * Owned quantity of each of the ten item types; crafting consumes them and they are saved as
     * single bytes at offsets 3 to 12.
     */
    public static int[] itemCounts = new int[10];
    public static int pickupStep;
    /**
     * Per-step movement of the flying pickup: X is fixed at 5 and Y is scaled in updatePickup so
     * both axes arrive at about the same time.
     */
    public static int moveSpeedX;
    public static int moveSpeedY;
    public static int targetX, targetY;
    /**
     * Current combo, reset by updateScore on a break; five or more starts the background wipe and
     * more than two shows the combo counter.
     */
    public static int comboCount;
    public static int maxCombo;
    /**
     * Updates since the last combo break; crossing comboTimeouts for the stage type breaks the
     * combo.
     */
    public static long elapsedTicks;
    public static boolean awaitingHit;
    public static boolean zombieEscaped;
    public static int stageScore;
    public static int bonusValue;
    public static int rankScoreLast;
    /**
     * Score to highlight in the ranking overlay; those entries blink every eight frames. -1
     * matches no saved score unless one is negative.
     */
    public static int lastRankScore;
    /**
     * Stage map scrolling: scrollX positions the repeating strip, iconX the stage icons,
     * mapScrollSpeed is +8 or -8 while sliding, and scrollOffset counts pixels slid toward the
     * next 88-pixel step.
     */
    public static int scrollX, iconX, mapScrollSpeed,scrollOffset;
    public static boolean scrolling;
    /**
     * Row index into stageTable. The map keeps it between 1 and maxStage, and ranking play steps
     * it 4, 8, 12, 16, 20.
     */
    public static int stage;
    /**
     * Highest row reachable on the map, grown in steps of 4 by advanceStage up to
     * stageTable.length - 2, which is 20; it is saved in byte 0.
     */
    public static int maxStage;
    /**
     * Toggled by each title flip; the chapter title uses string 77 while it is set and 78 while it
     * is clear, and a set value makes the frontier challenge flip the title before starting.
     */
    public static boolean normalMode;
    public static boolean titleFlipping;
    public static int titleFlipY;
    /**
     * Message id the post-results page shows, taken from stageTable by updateLevel; it starts as
     * -1 until a level ends.
     */
    public static int pendingMessageId = -1;
    // Column indices into stageTable
    public static int iconColumn=0, typeColumn=1, textColumn=2, stageTypeColumn=3, altMessageColumn=4, messageColumn=5;
    /**
     * Twenty-two rows; rows 0 and 21 are end caps with type 100 that the map never selects, since
     * stage stays within 1..20. Type 0 rows open crafting (state 27), type 1 play the stage (state
     * 29) and type 2 every fourth row is the challenge. stageTypeColumn groups rows in fours, e.g.
     * stage 6 has type 1, and indexes the gauge, spawn and combo tables.
     */
    public static int[][] stageTable = {
        {0,  100,-1,0,-1,-1},
        {2,  1,  80, 0,  113, 123},
        {3,  1,  81,0,  114, 124},
        {1,  0,  79,0,  -1,-1},
        {4,  2,  82,0,  143, 142},
        {2,  1,  83,1,  115, 125},
        {3,  1,  84,1,  116, 126},
        {1,  0,  79,1,  -1,-1},
        {4,  2,  85,1,  143, 142},
        {2,  1,  86,2,  117, 127},
        {3,  1,  87,2,  118, 128},
        {1,  0,  79,2,  -1,-1},
        {4,  2,  88,2,  143, 142},
        {2,  1,  89,3,  119, 129},
        {3,  1,  90,3,  120, 130},
        {1,  0,  79,3,  -1,-1},
        {4,  2,  91,3,  143, 142},
        {2,  1,  92,4,  121, 131},
        {3,  1,  93,4,  122, 132},
        {1,  0,  79,4,  -1,-1},
        {4,  2,  94,4,  144, 142},
        {5,  100,-1,4,-1,-1}
    };
    /**
     * When set, entering the stage map starts a slide to the next stage; it is cleared once used.
     */
    public static boolean slideOnEnter;
    /**
     * Crafting screen page: 0 browses recipes, 1 lists what is missing, 3 shows the craft result;
     * 4 has a page in drawSelect and updateSelect as well.
     */
    public static int shopState;
    public static int shopSide;
    public static int shopCursor;
    /**
     * Ingredient item ids of the recipe under shopCursor, copied from weaponTable columns 0 and 1
     * on every browse update.
     */
    public static int leftItem, rightItem;
    public static boolean craftSucceeded;
    public static boolean canCraft;
    /**
     * X of a single line of text that scrolls 5 pixels left per frame and restarts at 240 once
     * fully past the left edge; it is reset to 240 whenever its text changes.
     */
    public static int tickerX;
    public static boolean enoughItems;
    public static boolean enoughGold;
    /**
     * Ranking table in descending order. insertRank uses all five entries, while only the first
     * four are drawn and saved.
     */
    public static int[] rankScores = new int[5];
    /**
     * Crafting currency earned from stage scores, clamped to 0..9999 so it fits the two-byte field
     * at offsets 29 and 30.
     */
    public static int gold;
    public static int previousWeapon;
    /**
     * Weapon change animation in the shop: a positive value counts the old weapon fading under a
     * veil, a negative one counts the new weapon appearing, and input waits until it is 0.
     */
    public static int weaponSwapTimer;
    public static int weaponSwapAlpha;
    /**
     * Snow flake positions and speeds for thirty flakes, of which the first snowCount are moved
     * and drawn.
     */
    static int[] snowX = new int[30];
    static int[] snowY = new int[30];
    static byte[] snowSpeedX = new byte[30];
    static byte[] snowSpeedY = new byte[30];
    static boolean snowInitialized = false;
    static int snowCount = 20;
    /**
     * One bit per tutorial page already dismissed: 1 map, 2 level, 4 crafting, 8 challenge, 16
     * weapon pick, 32 second crafting page, 64 type-1 stage. Each blocks its screen in mode 0
     * until the confirm mask sets the bit; it is saved in byte 25.
     */
    public static int unlockFlags;
    /**
     * Size of the last digit string measured by measureText, used by drawText to honour centre,
     * right and bottom anchors; the height is always 19.
     */
    public static int textWidth, textHeight;
    public static int loadProgress;  // percentage shown by the loading page (state 22)

    // ------------------------------------------------------------------ state dispatch
    public final void runStateAction(int phase) {
        // Phase 0 runs on entering a state, 1 paints, 2 updates and reads input, and 3 is the exit
        // hook, which every state here leaves empty. A break just leaves the method, the same as a
        // return.
        switch (screenState) {
            case 10:
                // Leaving the title for play: menu images are released and the stored record is
                // read into saveBuffer, which sets saveFailed when none exists.
                if (phase == 0) {
                    gplusSprite = null;
                    bgImage = null;
                    System.gc();
                    saveRecord(false);
                    useMenuBg = false;
                    return;
                }
                if (phase == 1) {
                    return;
                }
                if (phase == 2) {
                    // Both play entries go to the loading state 22; with no saved record a new
                    // game is made and saved, otherwise saveBuffer is unpacked. The second entry
                    // also makes sure weapon 0 is owned and clears the highlighted rank.
                    if (menuTitleItems[menuCursor] == 4) {
                        stopMusic();
                        if (saveFailed) {
                            newGame();
                        } else {
                            loadGame();
                        }
                        nextState = 22;
                    } else if (menuTitleItems[menuCursor] == 5) {
                        stopMusic();
                        if (saveFailed) {
                            newGame();
                        } else {
                            loadGame();
                        }
                        if (ownedWeapons == 0) {
                            ownedWeapons = 1;
                        }
                        lastRankScore = -1;
                        nextState = 22;
                    }
                    stateChanged = true;
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 11:
                if (phase == 0) {
                    if (gameMode == 1) {
                        resetStats();
                    }
                    initLevel();
                    playMusic(6, -1, true);
                    return;
                }
                if (phase == 1) {
                    drawLevel();
                    return;
                }
                if (phase == 2) {
                    updateLevel();
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 12:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    drawMenu(menuSubItems);
                    drawSoftKeys(graphics, 15, 16);
                    return;
                }
                if (phase == 2) {
                    handleMenuInput(menuSubItems);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 13:
                if (phase == 0) {
                    menuCursor = 0;
                    return;
                }
                if (phase == 1) {
                    // useMenuBg tells the title-screen options (frames 22 to 29, three entries)
                    // from the in-game options (frames 34 to 40, drawn over the level background);
                    // the third entry exists only in the title version.
                    fillClipRect(graphics, 0, 0, 240, 320, bgColor);
                    if (useMenuBg) {
                        graphics.drawImage(bgImage, 0, 0, 0);
                        menuSprite.paintFrame(graphics, 22, 120, 50, 0, 0, 0);
                        if (!musicOn) {
                            menuSprite.paintFrame(graphics, 23, 120, 50, 0, 0, 0);
                        }
                        if (!vibrationOn) {
                            menuSprite.paintFrame(graphics, 24, 120, 50, 0, 0, 0);
                        }
                        if (menuCursor == 0) {
                            if (musicOn) {
                                menuSprite.paintFrame(graphics, 25, 120, 50, 0, 0, 0);
                            } else {
                                menuSprite.paintFrame(graphics, 26, 120, 50, 0, 0, 0);
                            }
                        } else if (menuCursor == 1) {
                            if (vibrationOn) {
                                menuSprite.paintFrame(graphics, 27, 120, 50, 0, 0, 0);
                            } else {
                                menuSprite.paintFrame(graphics, 28, 120, 50, 0, 0, 0);
                            }
                        } else {
                            menuSprite.paintFrame(graphics, 29, 120, 50, 0, 0, 0);
                        }
                    } else {
                        drawBackground(graphics);
                        menuSprite.paintFrame(graphics, 34, 120, 50, 0, 0, 0);
                        if (!musicOn) {
                            menuSprite.paintFrame(graphics, 35, 120, 50, 0, 0, 0);
                        }
                        if (!vibrationOn) {
                            menuSprite.paintFrame(graphics, 36, 120, 50, 0, 0, 0);
                        }
                        if (menuCursor == 0) {
                            if (musicOn) {
                                menuSprite.paintFrame(graphics, 37, 120, 50, 0, 0, 0);
                            } else {
                                menuSprite.paintFrame(graphics, 38, 120, 50, 0, 0, 0);
                            }
                        } else if (menuCursor == 1) {
                            if (vibrationOn) {
                                menuSprite.paintFrame(graphics, 39, 120, 50, 0, 0, 0);
                            } else {
                                menuSprite.paintFrame(graphics, 40, 120, 50, 0, 0, 0);
                            }
                        }
                    }
                    drawSoftKeys(graphics, 15, 16);
                    return;
                }
                if (phase == 2) {
                    // The cursor wraps at both ends. The bound used depends on useMenuBg.
                    if (isTapped(65)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            if (useMenuBg) {
                                menuCursor = menuTitleOptionItems.length - 1;
                            } else {
                                menuCursor = menuPlayOptionItems.length - 1;
                            }
                        }
                    } else if (isTapped(4098)) {
                        menuCursor++;
                        if (useMenuBg) {
                            if (menuCursor >= menuTitleOptionItems.length) {
                                menuCursor = 0;
                            }
                        } else if (menuCursor >= menuPlayOptionItems.length) {
                            menuCursor = 0;
                        }
                    } else if (isTapped(328192)) {
                        // The confirm mask toggles the entry under the cursor; music restarts with
                        // the title track when opened from the title and the level track
                        // otherwise.
                        if (menuCursor == 0) {
                            // playMusic does nothing while musicOn is false.
                            musicOn = !musicOn;
                            if (musicOn) {
                                if (useMenuBg) {
                                    playMusic(0, 1, false);
                                } else {
                                    playMusic(6, -1, false);
                                }
                            } else {
                                stopMusic();
                            }
                        } else if (menuCursor == 1) {
                            vibrationOn = !vibrationOn;
                            if (vibrationOn) {
                                // Turning vibration on gives a 500 ms buzz. vibrate does nothing
                                // while vibrationOn is false.
                                vibrate(500);
                            }
                        } else {
                            nextState = 2;
                            menuType = 16;
                            stateChanged = true;
                        }
                    }
                    // Back returns to state 4 from the title, or to state 12, the in-level menu
                    // that updateLevel opens.
                    if (isTapped(131072)) {
                        if (useMenuBg) {
                            nextState = 4;
                        } else {
                            nextState = 12;
                        }
                        stateChanged = true;
                        return;
                    }
                    break;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 14:
                if (phase == 0) {
                    // loadGame runs first so the option fields come from the stored record;
                    // newGame then resets progress and writes those options back, so only progress
                    // is wiped.
                    if (!saveFailed) {
                        loadGame();
                    }
                    saveFailed = true;
                    newGame();
                    return;
                }
                if (phase == 1) {
                    fillClipRect(graphics, 0, 0, 240, 320, bgColor);
                    drawText(graphics, getString(22, strings), 120, 80, 17, textColor, font);
                    drawSoftKeys(graphics, 15, -1);
                    return;
                }
                if (phase == 2 && isTapped(328192)) {
                    nextState = 13;
                    stateChanged = true;
                }
                break;
            case 21:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    return;
                }
                if (phase == 2) {
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 22:
                // Loading restarts at 0 every time and the hint is picked once per visit.
                if (phase == 0) {
                    loadProgress = 0;
                    if (levelSprite == null) {
                        levelSprite = loadSprite("/level.bsprite");
                        levelSprite.buildCache(0, 0, -1, -1);
                        levelSprite.freeSource();
                    }
                    if (gameMode == 1) {
                        tipId = 141;
                        return;
                    }
                    tipId = randomRange(133, 140);
                    return;
                }
                if (phase == 1) {
                    fillClipRect(graphics, 0, 0, 240, 320, 0);
                    // The bar animation frame is loadProgress * 20 / 100, so 50 percent shows
                    // frame 10 and 100 percent frame 20.
                    levelSprite.paintAnimFrame(graphics, 1, loadProgress * 20 / 100, 120, 100, 0, 0, 0);
                    graphics.setColor(261916);
                    graphics.drawString(loadProgress + " %", 120, 140, 17);
                    drawWrappedText(graphics, getString(tipId, strings), 120, 180, 17, font, 210);
                    return;
                }
                if (phase == 2) {
                    // loadProgress rises 5 per update, so one sprite is loaded on each multiple of
                    // 10 and the screen leaves after about 20 updates. Sprites already in memory
                    // are skipped, which makes later visits fast.
                    if (loadProgress == 10) {
                        if (zombieSprite == null) {
                            zombieSprite = loadSprite("/zombie.bsprite");
                            zombieSprite.buildCache(0, 0, -1, -1);
                            zombieSprite.freeSource();
                        }
                    } else if (loadProgress == 20) {
                        if (npcSprite == null) {
                            npcSprite = loadSprite("/npc.bsprite");
                            npcSprite.buildCache(0, 0, -1, -1);
                            npcSprite.freeSource();
                        }
                    } else if (loadProgress == 30) {
                        if (weaponSprite == null) {
                            weaponSprite = loadSprite("/weapon.bsprite");
                            weaponSprite.buildCache(0, 0, -1, -1);
                            weaponSprite.freeSource();
                        }
                    } else if (loadProgress == 40) {
                        // Unlike the others, the three background sprites get no buildCache or
                        // freeSource here; initLevel and the ranking round change call
                        // releaseCache on them.
                        if (bgSprite == null) {
                            bgSprite = loadSprite("/bg.bsprite");
                        }
                        if (bgSky1Sprite == null) {
                            bgSky1Sprite = loadSprite("/bg_sky_1.bsprite");
                        }
                        if (bgSkySprite == null) {
                            bgSkySprite = loadSprite("/bg_sky.bsprite");
                        }
                    } else if (loadProgress == 50) {
                        if (fontSprite == null) {
                            fontSprite = loadSprite("/font.bsprite");
                            fontSprite.buildCache(0, 0, -1, -1);
                            fontSprite.freeSource();
                        }
                    } else if (loadProgress == 60) {
                        if (speakSprite == null) {
                            speakSprite = loadSprite("/speak.bsprite");
                            speakSprite.buildCache(0, 0, -1, -1);
                            speakSprite.freeSource();
                        }
                    } else if (loadProgress == 70) {
                        if (tombsSprite == null) {
                            tombsSprite = loadSprite("/tombs.bsprite");
                            tombsSprite.buildCache(0, 0, -1, -1);
                            tombsSprite.freeSource();
                        }
                    } else if (loadProgress == 80) {
                        if (iconSprite == null) {
                            iconSprite = loadSprite("/interface_icon.bsprite");
                            iconSprite.buildCache(0, 0, -1, -1);
                            iconSprite.freeSource();
                        }
                    } else if (loadProgress == 90) {
                        if (paperSprite == null) {
                            paperSprite = loadSprite("/paper.bsprite");
                            paperSprite.buildCache(0, 0, -1, -1);
                            paperSprite.freeSource();
                        }
                    } else if (loadProgress >= 100) {
                        // Mode 0 with only the first chapter open shows the intro text (state 23)
                        // before the map, other mode 0 runs go straight to the map (26), and mode
                        // 1 goes to weapon pick (29).
                        if (gameMode == 0) {
                            if (maxStage == 4) {
                                nextState = 23;
                            } else {
                                nextState = 26;
                            }
                        } else if (gameMode == 1) {
                            nextState = 29;
                        }
                        stateChanged = true;
                    }
                    loadProgress += 5;
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 23:
                if (phase == 0) {
                    String msg = getString(23, strings);
                    int charW   = font.charWidth(getString(0, strings).charAt(0));
                    // Estimates wrapped lines: characters minus 14 per colour tag, divided by how
                    // many character widths fit in 162 pixels, plus explicit line breaks. With 200
                    // characters, no tags, width 6 and two breaks, that is 200 / 27 + 2 = 9 lines.
                    lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
                    lineHeight   = font.getHeight();
                    textY2         = 180;
                    playMusic(3, 1, true);
                    return;
                }
                if (phase == 1) {
                    drawBackground(graphics);
                    fillPattern(0, 0, 240, 320);
                    paperSprite.paintFrame(graphics, 1, 120, 130, 0, 0, 0);
                    graphics.setClip(0, 41, 240, 122);
                    drawWrappedText(graphics, getString(23, strings), 36, textY2, 20, font, 162);
                    graphics.setClip(0, 0, 240, 320);
                    // The text scrolls 2 pixels per paint inside the clip band from 41 to 163;
                    // once its last line passes above 41 the map opens without input.
                    textY2 -= 2;
                    if (textY2 + lineCount * lineHeight < 41) {
                        nextState = 26;
                        stateChanged = true;
                    }
                    if (speakSprite != null) {
                        speakSprite.paintFrame(graphics, frameCount / 4 % 3, 168, 310, 0, 0, 0);
                    }
                    drawSoftKeys(graphics, 19, -1);
                    return;
                }
                if (phase == 2) {
                    if (isTapped(328192)) {
                        nextState = 26;
                        stateChanged = true;
                        return;
                    }
                    break;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 24:
                if (phase == 0) {
                    if (paperSprite == null) {
                        paperSprite = loadSprite("/paper.bsprite");
                    }
                    // shotCount is the accuracy divisor. It is forced to 1 so a stage with no
                    // shots does not divide by zero.
                    if (shotCount == 0) {
                        // With 20 kills, 10 max combo and 25 shots: 10*100*3/2 = 1500, plus
                        // (20-10)*100 = 1000, plus accuracy 80 gives (80-100)*50 = -1000, so 1500.
                        // Accuracy under 100 percent lowers the score.
                        shotCount = 1;
                    }
                    stageScore = maxCombo * 100 * 3 / 2 + (killCountStage - maxCombo) * 100 + (killCountStage * 100 / shotCount - 100) * 50;
                    playMusic(4, 1, true);
                    return;
                }
                if (phase == 1) {
                    drawBackground(graphics);
                    paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
                    fontSprite.paintFrame(graphics, 29, 120, 49, 0, 0, 0);
                    fontSprite.paintFrame(graphics, 30, 50, 70, 0, 0, 0);
                    drawNumber(graphics, killCountStage, 160, 70, 0, 0);
                    fontSprite.paintFrame(graphics, 31, 50, 95, 0, 0, 0);
                    drawNumber(graphics, maxCombo, 160, 95, 0, 0);
                    fontSprite.paintFrame(graphics, 32, 50, 120, 0, 0, 0);
                    drawNumber(graphics, killCountStage * 100 / shotCount, 160, 120, 0, 0);
                    fontSprite.paintFrame(graphics, 22, 190, 120, 0, 0, 0);
                    fontSprite.paintFrame(graphics, 33, 50, 145, 0, 0, 0);
                    for (int slot = 0; slot < slotsUsed.length; slot++) {
                        if (slotsUsed[slot] != -1) {
                            iconSprite.paintAnimFrame(graphics, slotsUsed[slot] + 4, 0, 145 + slot * 26, 159, 0, 0, 0);
                        }
                    }
                    fontSprite.paintFrame(graphics, 34, 50, 185, 0, 0, 0);
                    drawNumber(graphics, gameMode == 1 ? rankScoreLast : stageScore, 160, 185, 0, 0);
                    drawSoftKeys(graphics, 15, -1);
                    return;
                }
                if (phase == 2) {
                    if (isReleased(65536)) {
                        if (gameMode == 0) {
                            // Clearing stage 20 without weapon 13 goes to the reward sequence
                            // (25), other story results go to the message page (28), and ranking
                            // play returns to state 11 for a fresh run.
                            if (stage == 20 && player.anim == 2 && (ownedWeapons & 0x2000) == 0) {
                                nextState = 25;
                            } else {
                                nextState = 28;
                            }
                        } else {
                            nextState = 11;
                        }
                        // Ranking play submits to GameCenter only when snsEnabled is set,
                        // then stores the score in the local table.
                        if (gameMode == 1) {
                            if (snsEnabled) {
                                GameCenter.sendRankData(23, killCountStage);
                                GameCenter.sendRankData(24, maxCombo);
                                GameCenter.sendRankData(25, killCountStage * 100 / shotCount);
                                GameCenter.sendRankData(26, rankScoreLast);
                            }
                            insertRank(rankScoreLast);
                            lastRankScore = rankScoreLast;
                        } else if (gameMode == 0) {
                            // A negative stage score can take gold down, hence the clamp at both
                            // ends.
                            gold += stageScore;
                            if (gold > 9999) {
                                gold = 9999;
                            } else if (gold < 0) {
                                gold = 0;
                            }
                        }
                        // saveGame packs the fields into saveBuffer before saveRecord writes it,
                        // so this order matters for what gets stored.
                        saveGame();
                        saveRecord(true);
                        stateChanged = true;
                        return;
                    }
                    break;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 25:
                if (phase == 0) {
                    if (paperSprite == null) {
                        paperSprite = loadSprite("/paper.bsprite");
                    }
                    if (giftSprite == null) {
                        giftSprite = loadSprite("/gift.bsprite");
                        giftSprite.buildCache(0, 0, -1, -1);
                        giftSprite.freeSource();
                    }
                    // rewardStep is the step of the reward sequence, 0..4.
                    setMessage(144);
                    rewardStep = 0;
                    playMusic(0, 1, true);
                    return;
                }
                if (phase == 1) {
                    drawBackground(graphics);
                    fillPattern(0, 0, 240, 320);
                    paperSprite.paintFrame(graphics, 1, 120, 130, 0, 0, 0);
                    // Steps 0, 1 and 4 show scrolling message pages, step 2 plays the gift
                    // animation and step 3 shows the weapon frame.
                    switch (rewardStep) {
                        case 0:
                            graphics.setClip(0, 41, 240, 122);
                            drawWrappedText(graphics, getString(144, strings), 120, textY2, 17, font, 162);
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        case 1:
                            graphics.setClip(0, 41, 240, 122);
                            drawWrappedText(graphics, getString(145, strings), 120, textY2, 17, font, 162);
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        case 2:
                            giftSprite.playAnim(graphics, giftSprite, 0, 120, 100, 0, 0, 0, true);
                            break;
                        case 3:
                            weaponSprite.paintFrame(graphics, 52, 120, 100, 0, 0, 0);
                            break;
                        case 4:
                            graphics.setClip(0, 41, 240, 122);
                            drawWrappedText(graphics, getString(146, strings), 120, textY2, 17, font, 162);
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        default:
                            break;
                    }
                    if (speakSprite != null) {
                        speakSprite.paintFrame(graphics, frameCount / 4 % 3, 168, 310, 0, 0, 0);
                    }
                    drawSoftKeys(graphics, 19, -1);
                    return;
                }
                if (phase == 2) {
                    switch (rewardStep) {
                        case 0:
                            // Text taller than three lines scrolls 2 pixels per update and
                            // restarts at 180 when it has passed the top of the clip; shorter text
                            // stays put.
                            if (lineCount > 3) {
                                textY2 -= 2;
                            }
                            if (textY2 + lineCount * lineHeight < 41) {
                                textY2 = 180;
                            }
                            if (isReleased(328192)) {
                                rewardStep++;
                                setMessage(145);
                            }
                            break;
                        case 1:
                            if (lineCount > 3) {
                                textY2 -= 2;
                            }
                            if (textY2 + lineCount * lineHeight < 41) {
                                textY2 = 180;
                            }
                            if (isReleased(328192)) {
                                rewardStep++;
                                setMessage(146);
                            }
                            break;
                        case 2:
                            if (isReleased(328192)) {
                                rewardStep++;
                            }
                            break;
                        case 3:
                            if (isReleased(328192)) {
                                rewardStep++;
                            }
                            break;
                        case 4:
                            if (lineCount > 3) {
                                textY2 -= 2;
                            }
                            if (textY2 + lineCount * lineHeight < 41) {
                                textY2 = 180;
                            }
                            if (isReleased(328192)) {
                                // The last step grants weapon 13 and its bit, saves, frees all
                                // level resources and returns to state 4.
                                weaponType = 13;
                                ownedWeapons |= 0x2000;
                                saveGame();
                                saveRecord(true);
                                releaseLevel();
                                nextState = 4;
                                stateChanged = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 26:
                if (phase == 0) {
                    initStageMap();
                    // Prepares the scroll position of the map tutorial text only while its bit is
                    // unset; either way phase 0 then ends.
                    if (gameMode == 0 && (unlockFlags & 1) == 0) {
                        String msg = getString(149, strings);
                        int charW   = font.charWidth(getString(0, strings).charAt(0));
                        lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
                        lineHeight   = font.getHeight();
                        textY2         = 220;
                        return;
                    }
                    break;
                }
                if (phase == 1) {
                    drawStageMap(graphics);
                    return;
                }
                if (phase == 2) {
                    updateStageMap();
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 27:
                if (phase == 0) {
                    initSelect();
                    return;
                }
                if (phase == 1) {
                    drawSelect(graphics);
                    return;
                }
                if (phase == 2) {
                    updateSelect();
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 28:
                if (phase == 0) {
                    if (paperSprite == null) {
                        paperSprite = loadSprite("/paper.bsprite");
                    }
                    // Measures the pending message like setMessage does: more than three lines
                    // start low at 180 and scroll, shorter text sits at 50.
                    String msg = getString(pendingMessageId, strings);
                    int charW   = font.charWidth(getString(0, strings).charAt(0));
                    lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
                    lineHeight   = font.getHeight();
                    if (lineCount > 3) {
                        textY2 = 180;
                    } else {
                        textY2 = 50;
                    }
                    playMusic(2, 1, true);
                    return;
                }
                if (phase == 1) {
                    drawBackground(graphics);
                    fillPattern(0, 0, 240, 320);
                    paperSprite.paintFrame(graphics, 1, 120, 130, 0, 0, 0);
                    graphics.setClip(0, 41, 240, 122);
                    drawWrappedText(graphics, getString(pendingMessageId, strings), 120, textY2, 17, font, 162);
                    graphics.setClip(0, 0, 240, 320);
                    if (lineCount > 3) {
                        textY2 -= 2;
                        if (textY2 + lineCount * lineHeight < 41) {
                            textY2 = 180;
                        }
                    }
                    if (speakSprite != null) {
                        speakSprite.paintFrame(graphics, frameCount / 4 % 3, 168, 310, 0, 0, 0);
                    }
                    drawSoftKeys(graphics, 19, -1);
                    return;
                }
                if (phase == 2) {
                    if (isReleased(328192)) {
                        // A story run that ends by clearing stage 20 leaves the level screens
                        // entirely; any other result returns to the map.
                        if (stage == 20 && player.anim == 2) {
                            releaseLevel();
                            nextState = 4;
                        } else {
                            nextState = 26;
                        }
                        stateChanged = true;
                        return;
                    }
                    break;
                }
                if (phase == 3) {
                    return;
                }
                break;
            case 29:
                if (phase == 0) {
                    // The weapon pick opens mid-animation: the negative timer shows the current
                    // weapon with the veil at alpha 200 fading 15 per frame, and confirm waits 20
                    // frames.
                    weaponSwapTimer = -20;
                    weaponSwapAlpha = 200;
                    if (gameMode == 0 && (unlockFlags & 0x10) == 0) {
                        String msg = getString(153, strings);
                        int charW   = font.charWidth(getString(0, strings).charAt(0));
                        lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
                        lineHeight   = font.getHeight();
                        textY2         = 220;
                        return;
                    }
                    break;
                }
                if (phase == 1) {
                    drawShop(graphics);
                    return;
                }
                if (phase == 2) {
                    updateShop();
                    return;
                }
                if (phase == 3) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ helpers
    private static void resetStats() {
        // A ranking run starts at row 4 with a fresh score, the first sky and no boss round; state
        // 11 calls this before initLevel in mode 1.
        challengeMode = false;
        stage          = 4;
        rankScoreLast  = 0;
        advanceDelay     = 0;
        skyIndex    = 0;
        bossMode   = false;
    }

    private static void initLevel() {
        // Clears pressed keys so input from the previous screen does not act in the new level.
        pressedKeys = 0;
        if (player == null) {
            player = new Mole(4);
            player.sprite = fontSprite;
        }
        player.setAnim(0);
        player.frame    = 0;
        player.subFrame = 0;
        player.posX     = 120;
        player.posY     = 160;
        damageGauge = 0;
        if (gameMode == 1) {
            // Ranking play opens with the score table overlay and a shorter round.
            showRanking = true;
            stageLimit  = 500;
        } else {
            showRanking = false;
            stageLimit  = 600;
        }
        stageTimer      = stageLimit;
        strikeSlot      = -1;
        if (strike == null) {
            strike = new Mole(2);
            strike.sprite = weaponSprite;
        }
        // The strike animation follows the weapon chosen before the level.
        strike.setAnim(weaponType);
        if (pickup == null) {
            pickup = new Mole(3);
            pickup.sprite = iconSprite;
        }
        pickupActive = false;
        for (int idx = 0; idx < slotsUsed.length; idx++)   slotsUsed[idx] = -1;
        for (int idx = 0; idx < slotTaken.length; idx++)     slotTaken[idx]       = false;
        killCountStage  = 0;
        pickupStep        = 0;
        zombieDying        = false;
        maxCombo         = 0;
        comboCount       = 0;
        awaitingHit        = false;
        zombieEscaped     = false;
        shotCount           = 0;
        stageScore        = 0;
        strikeActive      = false;
        spawnTimer     = 10;
        if (enemies == null)
            enemies = new Mole[9];
        for (int idx = 0; idx < 9; idx++) {
            if (enemies[idx] != null)
                enemies[idx].state = 0;
        }
        idleTicks        = 0;
        enemyCount    = 0;
        // A challenge takes the weapon's shotBudgets entry as its shot budget.
        if (challengeMode) shotsLeft = GameTables.shotBudgets[weaponType];
        titleFlipping = false;
        shakeActive        = false;
        // Snow is switched on for about half the levels, chosen by the parity of frameCount at
        // level start.
        snowing  = frameCount % 2 == 0;
        wipeTarget            = 0;
        wipeAmount               = 0;
        wipeApplied               = 0;
        wipePending      = false;
        wipeImage        = null;
        // Drops the cached background images and asks for collection before the level allocates
        // its frame buffer.
        bgSprite.releaseCache();
        bgSkySprite.releaseCache();
        bgSky1Sprite.releaseCache();
        System.gc();
        Animation.resetAnim(hudSprite.anims[4], 4);

        // Each tutorial that still applies sets its own scroll values; when more than one applies,
        // the values of the last matching block stay in effect.
        if (gameMode == 0 && (unlockFlags & 2) == 0) {
            String msg = getString(150, strings);
            int charW   = font.charWidth(getString(0, strings).charAt(0));
            lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
            lineHeight   = font.getHeight();
            textY2         = 220;
        }
        if (gameMode == 0 && (unlockFlags & 64) == 0 && getStageType() == 1) {
            String msg = getString(155, strings);
            int charW   = font.charWidth(getString(0, strings).charAt(0));
            lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
            lineHeight   = font.getHeight();
            textY2         = 220;
        }
        if (gameMode == 0 && (unlockFlags & 8) == 0 && challengeMode) {
            String msg = getString(152, strings);
            int charW   = font.charWidth(getString(0, strings).charAt(0));
            lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
            lineHeight   = font.getHeight();
            textY2         = 220;
        }
    }

    private static void drawLevel() {
        drawWorld(graphics);
        drawSpawnPoints(graphics);
        if (snowing)
            drawSnow();
        drawSoftKeys(graphics, 17, -1);
        drawHud(graphics);
        // Sprites are drawn in enemyList order, sorted by posY, and only advance their frames once
        // the player's end animation has finished.
        for (int idx = 0; idx < enemyCount; idx++) {
            Mole enemy = enemyList[idx];
            enemy.draw(graphics, -shakeDX, -shakeDY);
            if (player.isAnimDone())
                enemy.advanceFrame();
        }
        drawPickup(graphics);
        drawCombo(graphics);
        // The bonus blinks on even frames at the strike position.
        if (gameMode == 1 && zombieDying && frameCount % 2 == 0)
            drawNumber(graphics, bonusValue, strike.posX, strike.posY, 17, 0);
        if (gameMode == 1 && bossMode && stageTimer > 0)
            drawNumber(graphics, stageTimer / 10, 10, 80, 20, 1);

        // Tutorial overlay
        if (gameMode == 0 && (unlockFlags & 2) == 0) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
            drawWrappedText(graphics, getString(148, strings), 120, 40,  17, font, 0);
            graphics.setClip(0, 80, 240, 140);
            drawWrappedText(graphics, getString(150, strings), 36,  textY2, 20, font, 162);
            graphics.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(graphics, 15, -1);
            return;
        }
        if (gameMode == 0 && (unlockFlags & 8) == 0 && challengeMode) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
            drawWrappedText(graphics, getString(148, strings), 120, 40,  17, font, 0);
            graphics.setClip(0, 80, 240, 140);
            drawWrappedText(graphics, getString(152, strings), 36,  textY2, 20, font, 162);
            graphics.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(graphics, 15, -1);
            return;
        }
        if (gameMode == 0 && (unlockFlags & 64) == 0 && getStageType() == 1) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(graphics, 0, 120, 130, 0, 0, 0);
            drawWrappedText(graphics, getString(148, strings), 120, 40,  17, font, 0);
            graphics.setClip(0, 80, 240, 140);
            drawWrappedText(graphics, getString(155, strings), 36,  textY2, 20, font, 162);
            graphics.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(graphics, 15, -1);
            return;
        }

        if (showRanking) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(graphics, 1, 120, 130, 0, 0, 0);
            drawWrappedText(graphics, getString(156, strings), 120, 40, 17, font, 0);
            // Only the top four ranks are drawn; the entry equal to lastRankScore blinks every
            // eight frames.
            for (int rankIdx = 0; rankIdx < 4; rankIdx++) {
                if (rankScores[rankIdx] != lastRankScore || frameCount / 8 % 2 == 0) {
                    drawNumber(graphics, rankIdx + 1, 50,  70 + 25 * rankIdx, 0,  1);
                    drawNumber(graphics, rankScores[rankIdx], 120, 70 + 25 * rankIdx + 5, 17, 0);
                }
            }
            drawSoftKeys(graphics, 19, 16);
        }
    }

    private static void updateLevel() {
        // Tutorial exits
        if (gameMode == 0 && (unlockFlags & 2) == 0) {
            if (isTapped(328192)) unlockFlags |= 2;
            return;
        }
        if (gameMode == 0 && (unlockFlags & 8) == 0 && challengeMode) {
            if (isTapped(328192)) unlockFlags |= 8;
            return;
        }
        if (gameMode == 0 && (unlockFlags & 64) == 0 && getStageType() == 1) {
            if (isTapped(328192)) unlockFlags |= 64;
            return;
        }

        if (showRanking) {
            if (isTapped(328192)) {
                showRanking = false;
                return;
            }
            if (isTapped(131072)) {
                nextState = 2;
                menuType    = 14;
                stateChanged   = true;
            }
            return;
        }
        // While the end animation plays it is drawn and stepped here, and the level logic is
        // frozen.
        if (!player.isAnimDone()) {
            player.draw(graphics, 0, 0);
            player.advanceFrame();
            return;
        }
        // A finished outcome animation selects the results page; a timeout and an exhausted
        // challenge use messageColumn, a clear uses altMessageColumn.
        if (player.anim == 1) {
            nextState          = 24;
            stateChanged          = true;
            pendingMessageId  = stageTable[stage][messageColumn];
            slideOnEnter = false;
            return;
        }
        if (player.anim == 2) {
            nextState      = 24;
            // A won challenge queues the title flip on the stage map (titleFlipping).
            // updateTitleFlip turns that flip into a chapter unlock.
            if (challengeMode) {
                titleFlipping  = true;
                titleFlipY = 15;
                pendingMessageId  = stageTable[stage][altMessageColumn];
                slideOnEnter = false;
            } else {
                pendingMessageId  = stageTable[stage][altMessageColumn];
                slideOnEnter = true;
            }
            stateChanged      = true;
            return;
        }
        if (player.anim == 3) {
            nextState      = 24;
            pendingMessageId  = stageTable[stage][messageColumn];
            stateChanged      = true;
            slideOnEnter = false;
            return;
        }
        // Spawning happens before the list rebuild so a new enemy is drawn in the same frame.
        spawnEnemy();
        // enemyList is rebuilt on every update. The strike goes in first, then each active enemy,
        // all sorted by posY for drawLevel.
        enemyCount = 0;
        updateStrike();
        // The loop can stop at the first null slot because spawnEnemy fills slots in order.
        for (int idx = 0; idx < 9 && enemies[idx] != null; idx++) {
            if (enemies[idx].state != 0) {
                enemies[idx].update();
                addEnemy(enemies[idx]);
            }
        }
        updateScore();
        updatePickup();
        if (challengeMode) {
            if (shotsLeft < 0) player.setAnim(3);
        } else if (gameMode == 1) {
            // In ranking play, after the timer runs out, advanceDelay counts 41 more frames before
            // the next phase starts.
            if (stageTimer < 0) {
                // Ranking rounds: after time runs out and the 41-frame delay, accuracy of 80
                // percent or more moves up four rows with a fresh 500 timer, from 4 through 20;
                // going past 20 starts the boss round with 1000. Lower accuracy starts the boss
                // round at once with 500. When the boss round's timer expires, the run ends.
                int clearPercent = 0;
                if (shotCount > 0) clearPercent = killCountStage * 100 / shotCount;
                if (!bossMode) {
                    if (clearPercent >= 80) {
                        advanceDelay++;
                        if (advanceDelay > 40) {
                            advanceDelay = 0;
                            stage += 4;
                            if (stage > 20) {
                                stage      = 20;
                                bossMode  = true;
                                stageTimer = 1000;
                            } else {
                                stageTimer = 500;
                            }
                            skyIndex = skyIndex > 2 ? 0 : ++skyIndex;
                            bgSky1Sprite.releaseCache();
                            bgSkySprite.releaseCache();
                            bgSprite.releaseCache();
                        }
                    } else {
                        advanceDelay++;
                        if (advanceDelay > 40) {
                            advanceDelay       = 0;
                            stageTimer = 500;
                            skyIndex = skyIndex > 2 ? 0 : ++skyIndex;
                            bgSky1Sprite.releaseCache();
                            bgSkySprite.releaseCache();
                            bgSprite.releaseCache();
                            bossMode   = true;
                        }
                    }
                } else {
                    player.setAnim(1);
                }
            } else {
                stageTimer--;
            }
        } else {
            stageTimer--;
            if (stageTimer < 0) player.setAnim(1);
        }
        // In ranking play and challenges the gauge is zeroed after the check, so it never carries
        // over between updates in those modes.
        damageGauge -= gaugeDrains[getStageType()];
        if (damageGauge < 0) damageGauge = 0;
        if (damageGauge >= clearGauges[getStageType()]) player.setAnim(2);
        if (gameMode == 1 || (gameMode == 0 && challengeMode)) damageGauge = 0;
        // Opens the in-level menu without stopping the level state.
        if (isTapped(65536)) {
            nextState     = 12;
            stateChanged     = true;
        }
    }


    /**
     * Drops every level object and sprite so they can be collected; the null checks in the loading
     * state and initLevel build them again on the next level. hudSprite and the menu sprites are
     * kept.
     */
    public static void releaseLevel() {
        strike   = null;
        enemies     = null;
        for (int idx = 0; idx < enemyList.length; idx++) enemyList[idx] = null;
        player               = null;
        pickup      = null;
        levelSprite    = null;
        zombieSprite   = null;
        npcSprite      = null;
        weaponSprite  = null;
        bgSprite       = null;
        bgSkySprite = null;
        bgSky1Sprite  = null;
        paperSprite    = null;
        speakSprite    = null;
        tombsSprite  = null;
        giftSprite     = null;
        iconSprite     = null;
        fontSprite     = null;
        frameImage       = null;
        frameGraphics    = null;
        System.gc();
    }

    private static void drawHud(Graphics gfx) {
        if (hudSprite == null) return;
        hudSprite.playAnim(gfx, hudSprite, 4, 120, 0, 17, 0, 0, true);

        // Stage timer bar (left side)
        if (!challengeMode) {
            // The timer bar is clipped to a width of up to 60 pixels from x 39, so the painted
            // frame is revealed in proportion to time left.
            gfx.setClip(39, 11, stageTimer * 60 / stageLimit, 10);
            if (stageTimer < stageLimit / 4) {
                hudSprite.paintFrame(gfx, 23, 39, 11, 0, 0, 0);
            } else {
                hudSprite.paintFrame(gfx, 8, 39, 11, 0, 0, 0);
            }
            gfx.setClip(0, 0, 240, 320);
        }

        // HP / clear bar (right side)
        if (gameMode == 1) {
            int percent = 0;
            if (shotCount > 0) percent = killCountStage * 100 / shotCount;
            // The accuracy bar grows leftward from x 200: at 50 percent the clip covers x 170 to
            // 200. It is hidden while a strike shows its first frame, and under 80 percent it
            // flickers to the warning frame.
            if (!strikeActive || strike.frame != 0) {
                gfx.setClip(200 - percent * 60 / 100, 11, percent * 60 / 100, 10);
                if (percent < 80 && frameCount % 2 == 0) {
                    hudSprite.paintFrame(gfx, 23, 140, 11, 0, 0, 0);
                } else {
                    hudSprite.paintFrame(gfx, 9, 140, 11, 0, 0, 0);
                }
                gfx.setClip(0, 0, 240, 320);
                drawNumber(gfx, percent, 170, 11, 17, 0);
            }
        } else {
            if (challengeMode) {
                // In a challenge the right bar shows shotsLeft out of the weapon's budget and
                // switches to the warning frame below a quarter.
                gfx.setClip(200 - shotsLeft * 60 / GameTables.shotBudgets[weaponType], 11, shotsLeft * 60 / GameTables.shotBudgets[weaponType], 10);
                if (shotsLeft < GameTables.shotBudgets[weaponType] / 4) {
                    hudSprite.paintFrame(gfx, 23, 140, 11, 0, 0, 0);
                } else {
                    hudSprite.paintFrame(gfx, 9, 140, 11, 0, 0, 0);
                }
                gfx.setClip(0, 0, 240, 320);
            } else {
                gfx.setClip(200 - damageGauge * 60 / clearGauges[getStageType()], 11, damageGauge * 60 / clearGauges[getStageType()], 10);
                hudSprite.paintFrame(gfx, 9, 140, 11, 0, 0, 0);
                gfx.setClip(0, 0, 240, 320);
            }
        }

        if (challengeMode) {
            if (shotsLeft < GameTables.shotBudgets[weaponType] / 4) {
                iconSprite.paintAnimFrame(gfx, 3, frameCount % 2, 16, 7, 0, 0, 0);
            } else {
                iconSprite.paintAnimFrame(gfx, 2, 0, 16, 7, 0, 0, 0);
            }
        } else {
            if (stageTimer < stageLimit / 4) {
                iconSprite.paintAnimFrame(gfx, 3, frameCount % 2, 16, 7, 0, 0, 0);
            } else {
                iconSprite.paintAnimFrame(gfx, 2, 0, 16, 7, 0, 0, 0);
            }
        }

        // Weapon icon
        int iconIndex;
        // Weapons share icons in groups, e.g. weapon 7 gives 4 + 15 = 19 and weapon 13 gives 25.
        if (weaponType <= 2)       iconIndex = 0;
        else if (weaponType <= 5)  iconIndex = 2;
        else if (weaponType <= 8)  iconIndex = 4;
        else if (weaponType == 9) iconIndex = 6;
        else if (weaponType <= 12) iconIndex = 8;
        else                   iconIndex = 10;
        iconIndex += 15;
        iconSprite.paintAnimFrame(gfx, iconIndex, 0, 214, 20, 0, 0, 0);

        // Score / kill counter
        if (gameMode == 1) {
            // The ranking score blinks while the screen shakes.
            if (shakeActive) {
                if (frameCount % 2 == 0)
                    drawNumber(gfx, rankScoreLast, 75, 297, 17, 1);
            } else {
                drawNumber(gfx, rankScoreLast, 75, 297, 17, 1);
            }
        } else {
            if (zombieDying) {
                iconSprite.paintAnimFrame(gfx, 1, frameCount % 2, 32, 290, 0, 0, 0);
            } else {
                iconSprite.paintAnimFrame(gfx, 0, 0, 32, 290, 0, 0, 0);
            }
            fontSprite.paintFrame(gfx, 11, 60, 299, 0, 0, 0);
            drawNumber(gfx, killCountStage, 75, 297, 0, 1);
        }

        // Item slots at bottom
        for (int slot = 0; slot < slotsUsed.length; slot++) {
            if (slotsUsed[slot] != -1) {
                iconSprite.paintAnimFrame(gfx, slotsUsed[slot] + 4, 0, 131 + slot * 26, 305, 0, 0, 0);
            }
        }
    }

    private static void drawWorld(Graphics gfx) {
        // Shake effect
        if (shakeActive) {
            // Offsets are drawn from randomRange(-3, 3), and shakeTick ends the effect after eight
            // frames.
            shakeDX = randomRange(-3, 3);
            shakeDY = randomRange(-3, 3);
            shakeTick++;
            if (shakeTick > 7) {
                shakeTick = 0;
                shakeActive = false;
            }
        } else {
            shakeDY = 0;
            shakeDX = 0;
        }

        // Created lazily because releaseLevel drops them; backgrounds are painted here rather than
        // to the screen so applyWipe can read the pixels back.
        if (frameImage == null)    frameImage    = Image.createImage(240, 320);
        if (frameGraphics == null) frameGraphics = frameImage.getGraphics();

        // Background layers
        if (gameMode == 1) {
            // In ranking play skyIndex picks the sky. It cycles 0,1,2,3, so 2 and 3 share the
            // last look.
            if (skyIndex == 0) {
                bgSky1Sprite.layer = 0;
                bgSky1Sprite.paintFrame(frameGraphics, 0, 120 + shakeDX,  160 + shakeDY, 0, 0, 0);
                bgSprite.layer   = 1;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            } else if (skyIndex == 1) {
                bgSky1Sprite.layer   = 1;
                bgSky1Sprite.paintFrame(frameGraphics, 0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
                bgSprite.layer     = 2;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            } else {
                bgSkySprite.paintFrame(frameGraphics, 0, 120 + shakeDX,  160 + shakeDY, 0, 0, 0);
                bgSprite.layer     = 0;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            }
        } else {
            // Story stages pick the sky from stage % 4: 1 and 2 use the first sky sprite with
            // different layers, 3 and 0 the other sky sprite; e.g. stage 6 gives 2.
            if (stage % 4 == 1) {
                bgSky1Sprite.layer   = 0;
                bgSky1Sprite.paintFrame(frameGraphics, 0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
                bgSprite.layer     = 1;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            } else if (stage % 4 == 2) {
                bgSky1Sprite.layer   = 1;
                bgSky1Sprite.paintFrame(frameGraphics, 0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
                bgSprite.layer     = 2;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            } else if (stage % 4 == 0 || stage % 4 == 3) {
                bgSkySprite.paintFrame(frameGraphics, 0, 120 + shakeDX,  160 + shakeDY, 0, 0, 0);
                bgSprite.layer     = 0;
                bgSprite.paintFrame(frameGraphics,   0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
            }
        }

        // Wipe effect
        if (comboCount >= 5) {
            // Combo 5 gives 90, 10 gives 100, 15 gives 110, and 20 or more is capped at 120.
            wipeTarget = comboCount / 5 * 10 + 80;
            if (wipeTarget > 120) wipeTarget = 120;
        } else {
            wipeTarget = 0;
        }
        if (wipeAmount != wipeTarget) {
            // wipeAmount steps 4 per frame toward the target. Once it is more than 40 away from the
            // amount last applied (wipeApplied), a new wipe is requested.
            wipeAmount += wipeAmount > wipeTarget ? -4 : 4;
            if (Math.abs(wipeAmount - wipeApplied) > 40) wipePending = true;
        }
        if (wipeAmount != 0) {
            if (wipePending) {
                // drawWorld passes mode 0, which smears the frame across the whole screen with a
                // strength of wipeAmount, clamped to 127 inside applyWipe.
                applyWipe(0, 0, 240, 320, 0, wipeAmount);
                wipeApplied         = wipeAmount;
                wipePending = false;
            }
            // Once wipeImage exists, it replaces frameImage for as long as wipeAmount is nonzero.
            // initLevel clears it.
            if (wipeImage == null)
                gfx.drawImage(frameImage, shakeDX, shakeDY, 0);
            else
                gfx.drawImage(wipeImage, shakeDX, shakeDY, 0);
        } else {
            gfx.drawImage(frameImage, 0, 0, 0);
        }
    }

    /**
     * Paints the sky and ground for screens outside the level with the current shake offsets and
     * whatever layers the sprites were last set to.
     */
    public static void drawBackground(Graphics gfx) {
        bgSkySprite.paintFrame(gfx, 0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
        bgSprite.paintFrame(gfx, 0, 120 + shakeDX, 160 + shakeDY, 0, 0, 0);
    }

    private static void drawFillRect(Graphics gfx, int color, int x, int y, int w, int h) {
        // Fills the array by doubling: after seeding one pixel it copies 1, 2, 4 and so on, so the
        // 116x150 veil of 17400 pixels takes 15 copies. The top byte of color is the alpha, which
        // drawRGB applies because processAlpha is true.
        int[] pixels = new int[w * h];
        pixels[0] = color;
        int copyLen;
        for (int filled = 1; filled < pixels.length; filled += copyLen) {
            copyLen = filled;
            if (filled + copyLen > pixels.length) copyLen = pixels.length - filled;
            System.arraycopy(pixels, 0, pixels, filled, copyLen);
        }
        gfx.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    private static void drawSpawnPoints(Graphics gfx) {
        if (tombsSprite != null) {
            // Tomb frame i is drawn at spawn point i, with the shake offsets.
            for (int idx = 0; idx < 9; idx++) {
                tombsSprite.paintFrame(gfx, idx, spawnPositions[idx][0] + shakeDX, spawnPositions[idx][1] + shakeDY, 0, 0, 0);
            }
        }
    }

    /**
     * Inserts into enemyList keeping it sorted by ascending posY, so lower sprites are drawn later
     * and overlap higher ones. Equal posY goes after the entries already present. The list holds
     * at most nine enemies plus the strike.
     */
    private static void addEnemy(Mole enemy) {
        int pos;
        for (pos = 0; pos < enemyCount && enemyList[pos].posY < enemy.posY; pos++) {}
        // Shifts later entries up one: with posY values 100 and 200, inserting 150 stops at index
        // 1, moves 200 to index 2 and places the new entry at 1.
        for (int shift = enemyCount; shift > pos; shift--) {
            enemyList[shift] = enemyList[shift - 1];
        }
        enemyList[pos] = enemy;
        enemyCount++;
    }

    private static void spawnEnemy() {
        // No spawns once a ranking timer has expired. When every slot is busy the timer keeps
        // climbing, so the next freed slot spawns on the following update.
        if (gameMode == 1 && stageTimer <= 0) return;
        spawnTimer++;
        int[] periods = gameMode == 1 ? GameTables.rankingSpawnPeriods : GameTables.storySpawnPeriods;
        if (spawnTimer > periods[getStageType()]) {
            int slot = 0;
            while (slot < 9) {
                if (enemies[slot] == null || enemies[slot].state == 0) {
                    if (enemies[slot] == null) enemies[slot] = new Mole(0);
                    enemies[slot].spawn();
                    spawnTimer = 0;
                    return;
                }
                slot++;
            }
        }
    }

    private static void updateStrike() {
        // Only one strike runs at a time. slotKeys[i] strikes at spawnPositions[i], and the
        // first match in table order wins.
        if (!strikeActive) {
            for (int idx = 0; idx < slotKeys.length; idx++) {
                if (isTapped(slotKeys[idx])) {
                    strikeSlot      = idx;
                    strikeActive      = true;
                    // The strike sits 7 pixels right of the spawn point's x.
                    strike.posX  = spawnPositions[strikeSlot][0] + 7;
                    strike.posY  = spawnPositions[strikeSlot][1] + 0;
                    strike.setAnim(weaponType);
                    awaitingHit  = true;
                    // shotCount counts shots fired and is the divisor for accuracy.
                    shotCount++;
                    break;
                }
            }
        }
        if (strikeActive) {
            if (strike.isAnimDone()) {
                // A challenge shot is spent when the strike animation ends, not when it starts;
                // cheatOn skips the cost.
                if (challengeMode && !cheatOn) shotsLeft--;
                strikeSlot   = -1;
                strikeActive = false;
            }
            // The strike joins enemyList so it is depth-sorted together with the enemies.
            addEnemy(strike);
        }
    }

    /**
     * Runs the item pickup: the icon flies to the first free bottom slot, pauses, and is then
     * stored. pickupStep is the current step.
     */
    private static void updatePickup() {
        if (pickupActive) {
            switch (pickupStep) {
                case 0:
                    moveSpeedX = 5;
                    // Targets the first empty bottom slot; when all three are taken it aims at the
                    // first and, at the end, only itemCounts rises.
                    int freeSlot = 0;
                    for (int scanSlot = 0; scanSlot < slotsUsed.length; scanSlot++) {
                        if (slotsUsed[scanSlot] == -1) { freeSlot = scanSlot; break; }
                    }
                    targetX   = 131 + freeSlot * 26;
                    targetY   = 300;
                    // Y speed scales with the distance ratio so both axes arrive together: from
                    // (120,130) to (157,300), dx 37 and dy 170 give 170 * 5 / 37 = 22 per step.
                    moveSpeedY = Math.abs(targetY - pickup.posY) * moveSpeedX / Math.abs(pickup.posX - targetX);
                    pickupStep++;
                    break;
                case 1:
                    pickupStep++;
                    break;
                case 2:
                    // Steps 2 and 3 each wait until frameCount is a multiple of 10, a short pause
                    // before the icon moves.
                    if (frameCount % 10 == 0) pickupStep++;
                    break;
                case 3:
                    if (frameCount % 10 == 0) pickupStep++;
                    break;
                case 4:
                    int arrived = 1;
                    // X stops once within 10 pixels of the target; arrival is decided by y alone,
                    // within 5 pixels above targetY.
                    if (Math.abs(pickup.posX - targetX) > 10) {
                        if (pickup.posX < targetX) pickup.posX += moveSpeedX;
                        else                            pickup.posX -= moveSpeedX;
                    }
                    if (pickup.posY < targetY - 5) {
                        pickup.posY += moveSpeedY;
                        arrived = 0;
                    }
                    if (arrived != 0) pickupStep++;
                    break;
                case 5:
                    pickupStep++;
                    break;
                case 6:
                    pickupStep++;
                    // fall through
                case 7:
                    if (!challengeMode) {
                        // The pickup animation minus 4 is the item type, matching the icon frame
                        // type + 4 used to draw slots; in a challenge the pickup wins the stage
                        // instead.
                        int type = pickup.anim - 4;
                        for (int scanSlot = 0; scanSlot < slotsUsed.length; scanSlot++) {
                            if (slotsUsed[scanSlot] == -1) {
                                slotsUsed[scanSlot] = type;
                                break;
                            }
                        }
                        itemCounts[type]++;
                    } else {
                        player.setAnim(2);
                    }
                    pickupActive = false;
                    pickupStep        = 0;
                    break;
            }
        } else {
            idleTicks++;
        }
    }

    private static void drawPickup(Graphics gfx) {
        if (pickupActive)
            pickup.draw(gfx, 0, 0);
    }

    private static void updateScore() {
        elapsedTicks++;
        // The peak is recorded before a break can reset the combo, so maxCombo keeps the longest
        // run.
        if (comboCount > maxCombo) maxCombo = comboCount;
        // The combo breaks when this stage type's step time passes, when a fired shot's animation
        // moves past its first frame while awaitingHit is still set, or on a miss. Each break costs
        // 200 gauge.
        if (elapsedTicks > GameTables.comboTimeouts[getStageType()]
                || (strike.frame > 0 && awaitingHit)
                || zombieEscaped) {
            // In ranking play a break also adds to shotCount, the divisor of the accuracy percent.
            if (gameMode == 1) shotCount++;
            comboCount      = 0;
            elapsedTicks = 0L;
            awaitingHit      = false;
            zombieEscaped   = false;
            damageGauge   -= 200;
        }
    }

    private static void drawCombo(Graphics gfx) {
        // The combo counter appears from the third combo on.
        if (comboCount > 2) {
            fontSprite.paintFrame(gfx, 23, 75, 35, 0, 0, 0);
            fontSprite.paintFrame(gfx, 11,  115, 40, 0, 0, 0);
            drawNumber(gfx, comboCount, 139, 35, 17, 1);
        }
    }

    private static void initStageMap() {
        scrollX    = 120;
        iconX    = 120;
        scrolling      = false;
        scrollOffset       = 0;
        mapScrollSpeed    = 0;
        // Ranking play can leave stage at 20 and an unlocked map can have a lower maxStage, so the
        // stage is clamped into 1..maxStage on entry.
        if (stage < 1)             stage = 1;
        else if (stage > maxStage) stage = maxStage;
        Animation.resetAnim(hudSprite.anims[5], 5);
        if (slideOnEnter) {
            mapScrollSpeed    = -8;
            scrolling      = true;
            slideOnEnter = false;
        }
        playMusic(1, 1, true);
        tickerX = 240;
    }

    private static void updateStageMap() {
        // Tutorial
        if (gameMode == 0 && (unlockFlags & 1) == 0) {
            if (isTapped(328192)) unlockFlags |= 1;
            return;
        }
        if (titleFlipping) { updateTitleFlip(); return; }

        if (scrolling) {
            scrollX    += mapScrollSpeed;
            iconX    += mapScrollSpeed;
            // scrollOffset grows 8 per frame. After 88 px (11 frames) stage changes by one,
            // matching the 88-px icon spacing in drawStageMap. A negative mapScrollSpeed moves
            // toward the next stage.
            scrollOffset += 8;
            if (Math.abs(scrollOffset) >= 88) {
                if (mapScrollSpeed > 0) stage--;
                else                        stage++;
                // A slide keeps going past a type-2 row that is below maxStage, a challenge
                // already won, and stops on the next row.
                if (stageTable[stage][typeColumn] == 2 && maxStage > stage) {
                    iconX    = 120;
                    scrollOffset = 0;
                } else {
                    iconX    = 120;
                    scrolling      = false;
                    scrollOffset = 0;
                    mapScrollSpeed    = 0;
                }
            }
        }

        // The strip is drawn at scrollX - 176, scrollX and scrollX + 176, so moving it back to 120
        // once it is 176 away looks seamless.
        if (scrollX < -56)  scrollX = 120;
        if (scrollX > 296) scrollX = 120;

        if (!scrolling) {
            // A held left mask slides back while above row 1; a held right mask slides forward up
            // to maxStage, or further with cheatOn, but never past row 20.
            if (isHeld(260)) {
                if (stage > 1) {
                    mapScrollSpeed    = 8;
                    scrolling      = true;
                    tickerX = 240;
                    return;
                }
            } else if (isHeld(1032)) {
                if ((stage < maxStage || cheatOn) && stage < stageTable.length - 2) {
                    mapScrollSpeed    = -8;
                    scrolling      = true;
                    tickerX = 240;
                    return;
                }
            } else {
                if (!titleFlipping && !scrolling && isTapped(328192)) {
                    switch (stageTable[stage][typeColumn]) {
                        case 0:
                            nextState      = 27;
                            stateChanged      = true;
                            break;
                        case 1:
                            nextState      = 29;
                            stateChanged      = true;
                            challengeMode = false;
                            break;
                        case 2:
                            // A challenge row can only be started while it is the frontier row,
                            // unless cheatOn is set.
                            if (maxStage == stage || cheatOn) {
                                // With normalMode set, the title flips first. updateTitleFlip then
                                // clears normalMode and starts the challenge.
                                if (normalMode) {
                                    titleFlipY = 15;
                                    titleFlipping  = true;
                                } else {
                                    nextState      = 29;
                                    stateChanged      = true;
                                    challengeMode = true;
                                }
                            }
                            break;
                    }
                    return;
                }
                // Back leaves for state 4 with the title music and frees every level resource.
                if (isTapped(131072)) {
                    playMusic(0, 1, true);
                    nextState     = 4;
                    stateChanged     = true;
                    releaseLevel();
                }
            }
        }
    }

    private static void drawStageMap(Graphics gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);

        gfx.setClip(32, 70, 176, 61);
        levelSprite.paintFrame(gfx, 3, scrollX - 176, 100, 0, 0, 0);
        levelSprite.paintFrame(gfx, 3, scrollX,        100, 0, 0, 0);
        levelSprite.paintFrame(gfx, 3, scrollX + 176,  100, 0, 0, 0);
        // Icons are 88 pixels apart; one neighbour on each side is drawn when still and two while
        // sliding, skipping rows outside the table.
        for (int idx = scrolling ? -2 : -1; idx <= (scrolling ? 2 : 1); idx++) {
            if (stage + idx >= 0 && stage + idx < stageTable.length)
                levelSprite.paintFrame(gfx, stageTable[stage + idx][iconColumn] + 5, iconX + idx * 2 * 44, 100, 0, 0, 0);
        }
        gfx.setClip(0, 0, 240, 320);

        if (scrolling)
            levelSprite.paintAnimFrame(gfx, 0, frameCount / 8 % 2, 120, 100, 0, 0, 0);
        else
            levelSprite.paintAnimFrame(gfx, 0, 0, 120, 100, 0, 0, 0);

        if ((stage < maxStage || cheatOn) && stage < stageTable.length - 2)
            hudSprite.paintAnimFrame(gfx, 3, frameCount / 4 % 2, 225, 85, 0, 0, 0);
        if (stage > 1)
            hudSprite.paintAnimFrame(gfx, 2, frameCount / 4 % 2, 2, 85, 0, 0, 0);

        String stageName = null;
        // The chapter name follows how far the map is open, one name per four rows.
        if      (maxStage <= 4)  stageName = getString(72, strings);
        else if (maxStage <= 8)  stageName = getString(73, strings);
        else if (maxStage <= 12) stageName = getString(74, strings);
        else if (maxStage <= 16) stageName = getString(75, strings);
        else if (maxStage <= 20) stageName = getString(76, strings);

        // Title flip: both lines are drawn one font height apart, clipped to one line, and rise as
        // titleFlipY falls from 15.
        if (titleFlipping) {
            gfx.setClip(0, 15, 240, font.getHeight());
            drawWrappedText(gfx, stageName + (normalMode ? getString(77, strings) : getString(78, strings)),
                    120, titleFlipY, 17, font, 210);
            drawWrappedText(gfx, stageName + (normalMode ? getString(78, strings) : getString(77, strings)),
                    120, titleFlipY + font.getHeight(), 17, font, 210);
            gfx.setClip(0, 0, 240, 320);
        } else {
            drawWrappedText(gfx, stageName + (normalMode ? getString(77, strings) : getString(78, strings)),
                    120, 15, 17, font, 210);
        }

        // The stage name and its ticker show only when the map is not sliding; the ticker text is
        // the string 16 ids after the name.
        if (!scrolling) {
            drawWrappedText(gfx, getString(stageTable[stage][textColumn], strings), 120, 175, 17, font, 210);
            drawText(gfx, getString(stageTable[stage][textColumn] + 16, strings), tickerX, 205, 20, whiteColor, font);
            if (tickerX < -font.stringWidth(getString(stageTable[stage][textColumn] + 16, strings))) tickerX = 240;
            tickerX -= 5;
        }

        hudSprite.playAnim(gfx, hudSprite, 5, 120, 100, 0, 0, 0, true);

        // A cleared challenge row shows no confirm key, since updateStageMap would ignore it.
        if (stageTable[stage][typeColumn] == 2 && maxStage > stage) {
            drawSoftKeys(gfx, -1, 16);
        } else {
            drawSoftKeys(gfx, 15, 16);
        }

        // Stage map tutorial
        if (gameMode == 0 && (unlockFlags & 1) == 0) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(gfx, 0, 120, 130, 0, 0, 0);
            drawWrappedText(gfx, getString(148, strings), 120, 40, 17, font, 0);
            gfx.setClip(0, 80, 240, 140);
            drawWrappedText(gfx, getString(149, strings), 36, textY2, 20, font, 162);
            gfx.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(gfx, 15, -1);
        }
    }

    /**
     * Counts titleFlipY down one per frame for about one font height, then toggles normalMode. When
     * it becomes true the next chapter unlocks; when it becomes false the challenge starts.
     */
    private static void updateTitleFlip() {
        titleFlipY--;
        if (titleFlipY < 15 - font.getHeight()) {
            titleFlipping  = false;
            normalMode = !normalMode;
            if (normalMode) {
                advanceStage();
            } else {
                nextState      = 29;
                stateChanged      = true;
                challengeMode = true;
            }
        }
    }

    private static void advanceStage() {
        // Opens the next four rows, at most up to row 20, slides toward them when the current row
        // is below the new limit, and saves at once.
        if (maxStage < stageTable.length - 2) {
            maxStage += 4;
            if (stage < maxStage && stage < stageTable.length - 2) {
                mapScrollSpeed    = -8;
                scrolling      = true;
            }
        }
        saveGame();
        saveRecord(true);
    }

    public static int getStageType() {
        // Reads the stage type group of the current row; stage must be a valid row index.
        return stageTable[stage][stageTypeColumn];
    }

    private static void initSelect() {
        shopState  = 0;
        shopSide    = 0;
        shopCursor   = 0;
        leftItem     = weaponTable[shopCursor][0];
        rightItem    = weaponTable[shopCursor][1];
        tickerX = 240;
        canCraft  = false;
        // Prepares the crafting tutorial scroll only while its bit is unset.
        if (gameMode == 0 && (unlockFlags & 4) == 0) {
            String msg = getString(151, strings);
            int charW   = font.charWidth(getString(0, strings).charAt(0));
            lineCount    = (msg.length() - countOccurrences(msg, "\\c|") * 14) / (162 / charW) + countOccurrences(msg, "\\n");
            lineHeight   = font.getHeight();
            textY2         = 220;
        }
        tickerX = 240;
    }

    private static void updateSelect() {
        // Two tutorial pages run in sequence before the crafting page takes input.
        if (gameMode == 0 && (unlockFlags & 4) == 0) {
            if (isTapped(328192)) unlockFlags |= 4;
            return;
        }
        if (gameMode == 0 && (unlockFlags & 32) == 0) {
            if (isTapped(328192)) unlockFlags |= 32;
            return;
        }
        // Recomputed on every update so enoughItems and enoughGold are current for both the
        // confirm mask and the missing-items page.
        if (canCraft()) canCraft = true;
        else            canCraft = false;

        switch (shopState) {
            case 0:
                if (isTapped(1032)) {
                    // The cursor wraps over rows 0 to 12.
                    shopCursor++;
                    if (shopCursor > 12) shopCursor = 0;
                    tickerX = 240;
                } else if (isTapped(260)) {
                    shopCursor--;
                    if (shopCursor < 0) shopCursor = 12;
                    tickerX = 240;
                } else if (isTapped(65536)) {
                    // Confirm crafts when both conditions hold and otherwise opens page 1, which
                    // lists what is missing.
                    if (canCraft) {
                        craftItem();
                    } else if (!enoughItems || !enoughGold) {
                        shopState = 1;
                    }
                } else if (isTapped(131072)) {
                    // Leaving crafting sets slideOnEnter, so the map slides on to the next row.
                    slideOnEnter = true;
                    nextState           = 26;
                    stateChanged           = true;
                }
                leftItem  = weaponTable[shopCursor][0];
                rightItem = weaponTable[shopCursor][1];
                break;
            case 1:
                if (isTapped(131072)) {
                    shopState = 0;
                    tickerX = 240;
                }
                break;
            case 2:
                break;
            case 3:
                if (isTapped(131072)) {
                    tickerX = 240;
                    shopState    = 0;
                    tickerX = 240;
                    // On leaving the result page the crafted weapon becomes current, its bit is
                    // set and the game is saved.
                    weaponType        = weaponTable[shopCursor][3];
                    ownedWeapons     |= 1 << weaponType;
                    saveGame();
                    saveRecord(true);
                }
                // fall through
            case 4:
                if (isTapped(131072)) {
                    shopState  = 0;
                    tickerX = 240;
                }
                break;
        }
    }

    private static void drawSelect(Graphics gfx) {
        drawBackground(gfx);

        switch (shopState) {
            case 0:
                // Title banner
                menuSprite.paintFrame(gfx, 20, 120, 20, 0, 0, 0);

                // Gold display
                hudSprite.paintFrame(gfx, 24, 159, 20, 0, 0, 0);
                drawNumber(gfx, gold, 173, 12, 0, 0);

                // Item display box
                gfx.setColor(9015194);
                gfx.fillRoundRect(64, 168, 112, 66, 10, 10);
                gfx.setColor(4542561);
                gfx.fillRoundRect(66, 170, 108, 62, 10, 10);

                // Weapon info box
                gfx.setColor(5608103);
                gfx.fillRoundRect(64, 62, 112, 104, 10, 10);
                gfx.setColor(4542561);
                gfx.fillRoundRect(66, 64, 108, 100, 10, 10);

                // Item slot squares
                gfx.setColor(9015194);
                gfx.fillRoundRect(76, 191, 34, 34, 10, 10);
                if (shopSide == 1 && frameCount % 4 > 1)
                    gfx.setColor(5608103);
                else
                    gfx.setColor(9015194);
                gfx.fillRoundRect(130, 191, 34, 34, 10, 10);

                gfx.setColor(3421508);
                gfx.fillRoundRect(78, 193, 30, 30, 10, 10);
                gfx.fillRoundRect(132, 193, 30, 30, 10, 10);

                hudSprite.paintFrame(gfx, 19, 120, 75, 0, 0, 0);
                hudSprite.paintFrame(gfx, 20,  120, 180, 0, 0, 0);
                // weaponSprite holds four frames per weapon, so a row's picture is frame
                // shopCursor * 4.
                weaponSprite.paintFrame(gfx, shopCursor * 4, 120, 125, 0, 0, 0);

                if (leftItem != -1) {
                    iconSprite.paintAnimFrame(gfx, 4 + leftItem, 0, 93, 208, 0, 0, 0);
                    drawNumber(gfx, itemCounts[leftItem], 110, 208, 24, 0);
                }
                if (rightItem != -1) {
                    iconSprite.paintAnimFrame(gfx, 4 + rightItem, 0, 147, 208, 0, 0, 0);
                    drawNumber(gfx, itemCounts[rightItem], 164, 208, 24, 0);
                }

                // The ticker joins the weapon name, its shot budget and its price into one line.
                String label = getString(weaponTable[shopCursor][7], strings)
                        + getString(69, strings) + GameTables.shotBudgets[shopCursor] + "   "
                        + getString(70, strings) + GameTables.weaponPrices[shopCursor] + getString(71, strings);
                drawText(gfx, label, tickerX, 260, 20, whiteColor, font);
                if (tickerX < -font.stringWidth(label)) tickerX = 240;
                tickerX -= 5;

                hudSprite.paintAnimFrame(gfx, 2, frameCount / 2 % 2, 25, 100, 0, 0, 0);
                hudSprite.paintAnimFrame(gfx, 3,  frameCount / 2 % 2, 200, 100, 0, 0, 0);
                drawSoftKeys(gfx, 18, 16);
                break;

            case 1:
                if (!enoughGold)
                    drawText(gfx, getString(68, strings), 120, 80, 17, whiteColor, font);
                if (!enoughItems)
                    drawText(gfx, getString(67, strings), 120, 105, 17, whiteColor, font);
                drawSoftKeys(gfx, -1, 16);
                break;

            case 3:
                menuSprite.paintFrame(gfx, 41, 120, 40, 0, 0, 0);
                String result = craftSucceeded
                        ? getString(64, strings) + getString(weaponTable[shopCursor][7], strings)
                        : getString(65, strings) + getString(weaponTable[shopCursor][8], strings);
                drawText(gfx, result, tickerX, 250, 17, whiteColor, font);
                if (tickerX < -font.stringWidth(result)) tickerX = 240;
                tickerX -= 5;
                // A success shows the weapon; otherwise the recipe's failure icon from column 6 is
                // shown.
                if (craftSucceeded) {
                    if (shopCursor != 15)
                        weaponSprite.paintFrame(gfx, shopCursor * 4, 120, 160, 0, 0, 0);
                    else
                        iconSprite.paintAnimFrame(gfx, weaponTable[shopCursor][5], 0, 120, 160, 0, 0, 0);
                } else {
                    iconSprite.paintAnimFrame(gfx, weaponTable[shopCursor][6], 0, 120, 160, 0, 0, 0);
                }
                if (craftSucceeded && shopCursor != 15) {
                    drawSoftKeys(gfx, -1, 16);
                } else {
                    drawSoftKeys(gfx, -1, 16);
                }
                break;

            case 4:
                menuSprite.paintFrame(gfx, 20, 120, 40, 0, 0, 0);
                weaponSprite.paintFrame(gfx, weaponTable[shopCursor][5], 120, 160, 0, 0, 0);
                String reward = getString(weaponTable[shopCursor][7], strings) + getString(66, strings);
                drawText(gfx, reward, tickerX, 250, 17, whiteColor, font);
                if (tickerX < -font.stringWidth(reward)) tickerX = 240;
                tickerX -= 5;
                drawSoftKeys(gfx, -1, 16);
                break;

            default:
                break;
        }

        // Item-select tutorial
        if (gameMode == 0 && (unlockFlags & 4) == 0) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(gfx, 0, 120, 130, 0, 0, 0);
            drawWrappedText(gfx, getString(148, strings), 120, 40, 17, font, 0);
            gfx.setClip(0, 80, 240, 140);
            drawWrappedText(gfx, getString(151, strings), 36, textY2, 20, font, 162);
            gfx.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(gfx, 15, -1);
            return;
        }
        if (gameMode == 0 && (unlockFlags & 32) == 0) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(gfx, 0, 120, 130, 0, 0, 0);
            drawWrappedText(gfx, getString(148, strings), 120, 40, 17, font, 0);
            gfx.setClip(0, 80, 240, 140);
            drawWrappedText(gfx, getString(154, strings), 36, textY2, 20, font, 162);
            gfx.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(gfx, 15, -1);
        }
    }

    /**
     * enoughItems and enoughGold are set true when the ingredient or the gold requirement is met.
     * A recipe using the same item twice needs at least two of it, since
     * craftItem takes both.
     */
    private static boolean canCraft() {
        // Both flags are cleared first so a stale true never survives a cursor change.
        enoughItems = false;
        enoughGold = false;
        if (leftItem == rightItem) {
            if (itemCounts[leftItem] > 1) enoughItems = true;
        } else {
            if (itemCounts[leftItem] > 0 && itemCounts[rightItem] > 0)
                enoughItems = true;
        }
        if (gold >= GameTables.weaponPrices[shopCursor])
            enoughGold = true;
        return enoughItems & enoughGold;
    }

    private static void craftItem() {
        // Always records a success: the result page opens, one of each ingredient is used (two of
        // the same item when both match) and the price is taken from gold.
        shopState  = 3;
        tickerX = 240;
        randomRange(0, 100);
        craftSucceeded = true;

        if (shopCursor == 15)
            itemCounts[7]++;

        itemCounts[leftItem]--;
        itemCounts[rightItem]--;
        gold -= GameTables.weaponPrices[shopCursor];
    }

    private static void insertRank(int score) {
        int pos;
        // Finds the first entry not above score, so ties go ahead of older equal scores: inserting
        // 300 into 500, 300, 200, 100, 0 gives 500, 300, 300, 200, 100 and the last entry drops
        // off.
        for (pos = 0; pos < 4 && rankScores[pos] > score; pos++) {}
        for (int idx = 4; idx > pos; idx--) {
            rankScores[idx] = rankScores[idx - 1];
        }
        rankScores[pos] = score;
    }

    private static void updateShop() {
        if (gameMode == 0 && (unlockFlags & 16) == 0) {
            if (isTapped(328192)) unlockFlags |= 16;
            return;
        }

        // Previous owned weapon
        if (isTapped(260) && ownedWeapons != 1 && weaponSwapTimer == 0) {
            int next;
            previousWeapon = next = weaponType;
            do {
                if (--next < 0) next = 13;
            } while ((ownedWeapons & 1 << next) == 0);
            weaponType        = next;
            weaponSwapTimer  = 20;
            weaponSwapAlpha   = 0;
            return;
        }
        // Next owned weapon
        if (isTapped(1032) && ownedWeapons != 1 && weaponSwapTimer == 0) {
            int next;
            previousWeapon = next = weaponType;
            do {
                if (++next > 13) next = 0;
            } while ((ownedWeapons & 1 << next) == 0);
            weaponType        = next;
            weaponSwapTimer  = 20;
            weaponSwapAlpha   = 0;
            return;
        }
        // Confirm
        if (isTapped(328192) && weaponSwapTimer == 0) {
            nextState    = 11;
            stateChanged    = true;
            return;
        }
        // Back
        if (isTapped(131072)) {
            // In ranking play, back leaves the level screens entirely and frees their resources;
            // in story play it returns to the map.
            if (gameMode == 1) {
                bgSprite.releaseCache();
                bgSkySprite.releaseCache();
                bgSky1Sprite.releaseCache();
                releaseLevel();
                nextState = 4;
            } else {
                nextState = 26;
            }
            stateChanged = true;
        }
    }


    private static void drawShop(Graphics gfx) {
        drawBackground(gfx);
        menuSprite.paintFrame(gfx, 41, 120, 40, 0, 0, 0);

        // Weapon swap animation
        if (weaponSwapTimer > 0) {
            weaponSprite.paintFrame(gfx, previousWeapon * 4, 120, 160, 0, 0, 0);
            weaponSwapTimer--;
            if (weaponSwapTimer == 0) weaponSwapTimer = -20;
            drawFillRect(gfx, weaponSwapAlpha << 24 | 12307165, 62, 80, 116, 150);
            weaponSwapAlpha += 20;
            if (weaponSwapAlpha > 255) weaponSwapAlpha = 255;
        } else if (weaponSwapTimer < 0) {
            weaponSprite.paintFrame(gfx, weaponType * 4, 120, 160, 0, 0, 0);
            weaponSwapTimer++;
            drawFillRect(gfx, weaponSwapAlpha << 24 | 12307165, 62, 80, 116, 150);
            weaponSwapAlpha -= 15;
            if (weaponSwapAlpha < 0) weaponSwapAlpha = 0;
        } else {
            weaponSprite.paintFrame(gfx, weaponType * 4, 120, 160, 0, 0, 0);
        }

        // The name, softkeys and arrows show only when no swap is running; the arrows need more
        // than weapon 0 owned.
        if (weaponSwapTimer == 0) {
            drawText(gfx, getString(weaponTable[weaponType][7], strings), 120, 255, 17, whiteColor, font);
            drawSoftKeys(gfx, 15, 16);
            if (ownedWeapons != 1) {
                hudSprite.paintAnimFrame(gfx, 2, frameCount / 2 % 2, 25, 140, 0, 0, 0);
                hudSprite.paintAnimFrame(gfx, 3, frameCount / 2 % 2, 200, 140, 0, 0, 0);
            }
        } else {
            drawSoftKeys(gfx, -1, 16);
        }

        if (gameMode == 0 && (unlockFlags & 16) == 0) {
            fillPattern(0, 0, 240, 320);
            paperSprite.paintFrame(gfx, 0, 120, 130, 0, 0, 0);
            drawWrappedText(gfx, getString(148, strings), 120, 40, 17, font, 0);
            gfx.setClip(0, 80, 240, 140);
            drawWrappedText(gfx, getString(153, strings), 36, textY2, 20, font, 162);
            gfx.setClip(0, 0, 240, 320);
            textY2 -= 2;
            if (textY2 + lineCount * lineHeight < 80) textY2 = 220;
            drawSoftKeys(gfx, 15, -1);
        }
    }

    // ------------------------------------------------------------------ snow

    private static void drawSnow() {
        // Flakes start 8 pixels apart across the width at random heights, each with its own speed
        // values.
        if (!snowInitialized) {
            for (int flake = 0; flake < 30; flake++) {
                snowX[flake]      = flake * 8;
                snowY[flake]      = randomRange(0, 100) * 320 / 100;
                snowSpeedX[flake] = (byte)(10 + randomRange(0, 8));
                snowSpeedY[flake] = (byte)(7  + randomRange(0, 6));
            }
            snowInitialized = true;
        }
        graphics.setColor(-2368549);
        for (int flake = 0; flake < snowCount; flake++) {
            snowY[flake] += snowSpeedX[flake];
            snowX[flake] -= snowSpeedY[flake];
            while (snowY[flake] < 0)   snowY[flake] += 320;
            while (snowY[flake] > 320) snowY[flake] -= 320;
            while (snowX[flake] > 240) snowX[flake] -= 240;
            while (snowX[flake] < 0)   snowX[flake] += 240;
            graphics.drawLine(snowX[flake], snowY[flake], snowX[flake] - 7, snowY[flake] + 13);
        }
    }

    // ------------------------------------------------------------------ save/load

    private static void newGame() {
        // Fresh progress: the first chapter is open, normalMode is set and only weapon 0 is owned.
        // The option bytes 26-28 and 31 are written from the current fields, so the settings
        // survive the reset. The result is saved to the record at once.
        maxStage      = 4;
        stage         = 1;
        normalMode = true;
        ownedWeapons = 1;
        weaponType        = 0;
        for (int slot = 0; slot < 4; slot++) rankScores[slot] = 0;
        for (int idx = 0; idx < 10; idx++)        itemCounts[idx] = 0;
        unlockFlags   = 0;
        gold          = 0;
        writeByte(saveBuffer, 26, scrollDelay);
        writeByte(saveBuffer, 27, flagA ? 1 : 0);
        writeByte(saveBuffer, 28, flagB  ? 1 : 0);
        writeByte(saveBuffer, 31, count);
        saveFailed = false;
        saveGame();
        saveRecord(true);
    }

    /**
     * Reads the 32-byte saveBuffer. Layout: 0 maxStage, 1 normalMode, 2 weaponType, 3-12 item
     * counts, 13-20 four rank shorts, 21-24 ownedWeapons, 25 unlockFlags, 26-28 options, 29-30
     * gold, 31 count. Multi-byte values are little-endian.
     */
    private static void loadGame() {
        // readByte returns a signed byte, so a stored value above 127 comes back negative.
        maxStage     = readByte(saveBuffer, 0);
        normalMode     = readByte(saveBuffer, 1) == 1;
        weaponType      = readByte(saveBuffer, 2);
        for (int idx = 0; idx < 10; idx++) itemCounts[idx]  = readByte(saveBuffer, 3 + idx);
        for (int slot = 0; slot < 4; slot++) rankScores[slot] = readShort(saveBuffer, 13 + slot * 2);
        ownedWeapons = readInt(saveBuffer, 21);
        unlockFlags  = readByte(saveBuffer, 25);
        gold         = readShort(saveBuffer, 29);
        scrollDelay      = readByte(saveBuffer, 26);
        flagA      = readByte(saveBuffer, 27) == 1;
        flagB       = readByte(saveBuffer, 28) == 1;
        count          = readByte(saveBuffer, 31);
    }

    public static void saveGame() {
        System.out.println("Saving Game Data");
        // The stored maxStage is only raised, or reset when the current value is 4, so a lower
        // value does not overwrite later progress in the buffer.
        if (readByte(saveBuffer, 0) < maxStage || maxStage == 4)
            writeByte(saveBuffer, 0, maxStage);
        writeByte(saveBuffer, 1, normalMode ? 1 : 0);
        writeByte(saveBuffer, 2, weaponType);
        for (int idx = 0; idx < 10; idx++) writeByte(saveBuffer, 3 + idx, itemCounts[idx]);
        for (int slot = 0; slot < 4; slot++) writeShort(saveBuffer, 13 + 2 * slot, (short)rankScores[slot]);
        writeInt(saveBuffer, 21, ownedWeapons);
        writeByte(saveBuffer, 25, unlockFlags);
        writeShort(saveBuffer, 29, (short)gold);
        writeByte(saveBuffer, 26, scrollDelay);
        writeByte(saveBuffer, 27, flagA ? 1 : 0);
        writeByte(saveBuffer, 28, flagB  ? 1 : 0);
        writeByte(saveBuffer, 31, count);
    }

    // ------------------------------------------------------------------ number / text rendering

    private static void drawNumber(Graphics gfx, int value, int x, int y, int anchor, int colourScheme) {
        drawText(gfx, value + "", x, y, anchor, colourScheme);
    }

    private static void drawText(Graphics gfx, String text, int x, int y, int anchor, int colourScheme) {
        // The mask 0x2b covers the Graphics anchors HCENTER, VCENTER, RIGHT and BOTTOM; only then
        // is the text measured and the origin moved, e.g. HCENTER moves x left by half the width.
        if ((anchor & 0x2b) != 0) {
            measureText(text, colourScheme);
            if      ((anchor & 8) != 0) x -= textWidth;
            else if ((anchor & 1) != 0) x -= textWidth >> 1;
            if      ((anchor & 32) != 0) y -= textHeight;
            else if ((anchor & 2) != 0)  y -= textHeight >> 1;
        }

        int cursorX = x;
        int cursorY = y;
        // text must be a decimal integer; a leading minus is drawn as frame 0 and stripped before
        // the digits.
        if (Integer.parseInt(text) < 0) {
            text = text.substring(1);
            fontSprite.paintFrame(gfx, 0, cursorX, cursorY, 0, 0, 0);
            cursorX += (fontSprite.moduleWidths[0] & 0xff) + 2;
        }

        for (int ci = 0; ci < text.length(); ci++) {
            // Digits map to frames 1 to 10 for scheme 0 and 12 to 21 otherwise, so "42" in scheme
            // 0 draws frames 5 and 3; each advance is the first module's width plus 2.
            int glyph = text.charAt(ci) - 48 + (colourScheme == 0 ? 1 : 12);
            int module = fontSprite.frameModules[fontSprite.frameStart[glyph] * 4] & 0xff;
            fontSprite.paintFrame(gfx, glyph, cursorX, cursorY, 0, 0, 0);
            cursorX += 2 + (fontSprite.moduleWidths[module] & 0xff);
        }
    }

    private static void measureText(String text, int colourScheme) {
        textWidth     = 0;
        textHeight = 19;
        // Sums the same per-glyph advance drawText uses, so centred numbers land where they are
        // drawn.
        int total = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            char charAt = text.charAt(idx);
            int base = colourScheme == 0 ? 1 : 12;
            int module = fontSprite.frameModules[fontSprite.frameStart[charAt - 48 + base] << 2] & 0xff;
            total += (fontSprite.moduleWidths[module] & 0xff) + 2;
        }
        if (total > textWidth) textWidth = total;
    }

    // ------------------------------------------------------------------ fillPattern

    private static int[] pixelBuffer;

    public static void fillPattern(int x, int y, int w, int h) {
        // The buffer holds one 240x10 band filled with a single ARGB value and is drawn with alpha
        // processing on, ten rows at a time, so w must not exceed 240.
        if (pixelBuffer == null) pixelBuffer = new int[2400];
        for (int idx = 0; idx < pixelBuffer.length; idx++)
            pixelBuffer[idx] = 1610612736;
        for (int row = 0; row < h; row += 10) {
            graphics.drawRGB(pixelBuffer, 0, w, x, y + row, w, 10, true);
        }
    }

    // ------------------------------------------------------------------ applyWipe
    private static void applyWipe(int x, int y, int w, int h, int mode, int amount) {
        try {
            // The rectangle is clipped to the screen first; an empty result draws nothing.
            if (x + w > 240) w = 240 - x;
            if (y + h > 320) h = 320 - y;
            if (x < 0) { w += x; x = 0; }
            if (y < 0) { h += y; y = 0; }
            if (w <= 0 || h <= 0) return;

            int[] buf = Animation.workPixels;
            int amt = amount;
            if (amount > 127) amt = 127;
            if (amt < 0)      amt = 0;

            // Rows are processed in chunks that fit Animation.workPixels, read back from
            // frameImage with getRGB.
            int chunkRows = Animation.workPixels.length / w;
            int i        = 0;
            int j        = 0;
            int k        = 0;
            int chunk    = 0;
            int flag     = 0;
            int xx        = 0;
            int yy        = 0;
            int fadeOut   = 0;

            while (flag == 0) {
                int hh;
                if ((hh = h - chunk) > chunkRows) {
                    hh           = chunkRows - 1;
                } else {
                    flag         = 1;
                }

                int pixelCount = w * hh;
                frameImage.getRGB(buf, 0, w, x, y + chunk + 0, w, hh);

                if (mode == 0) {
                    for (int px = pixelCount - 1; px >= 0; px--) {
                        int pixel = buf[px];
                        int rbPart = pixel & 0xff00ff;
                        int gPart  = pixel & 0xff00;
                        // Red and blue are blended together in one int under the 0xff00ff mask,
                        // green separately. Each pixel moves toward the previous result by
                        // amt/128: with a previous channel 200, a pixel 100 and amt 64, the result
                        // is 100 + (100 * 64 >> 7) = 150. Output is forced opaque.
                        i = rbPart + ((i - rbPart) * amt >> 7) & 0xff00ff;
                        j = gPart  + ((j - gPart)  * amt >> 7) & 0xff00;
                        buf[px] = i | j | 0xff000000;
                    }
                } else if (mode == 1) {
                    for (int px = 0; px < pixelCount; px++) {
                        int pixel = buf[px];
                        int rbPart = pixel & 0xff00ff;
                        int gPart  = pixel & 0xff00;
                        // Modes 1 and 2 reset the running blend at each row start and scale the
                        // strength k with the row count xx, rising to amt toward the middle row
                        // and falling after, capped at 100.
                        if (++yy > w) {
                            yy = 1;
                            if (fadeOut == 0) { xx++;   if (xx  > h >> 1) fadeOut = 1; }
                            else               { xx--; }
                            i = rbPart; j = gPart;
                            if ((k = amt * xx / (h >> 1)) > 100) k = 100;
                        }
                        i = rbPart + ((i - rbPart) * k >> 7) & 0xff00ff;
                        j = gPart  + ((j - gPart)  * k >> 7) & 0xff00;
                        buf[px] = i | j | 0xff000000;
                    }
                } else if (mode == 2) {
                    for (int px = pixelCount - 1; px >= 0; px--) {
                        int pixel = buf[px];
                        int rbPart = pixel & 0xff00ff;
                        int gPart  = pixel & 0xff00;
                        if (++yy > w) {
                            yy = 1;
                            if (fadeOut == 0) { xx++;   if (xx  > h >> 1) fadeOut = 1; }
                            else               { xx--; }
                            i = rbPart; j = gPart;
                            if ((k = amt * xx / (h >> 1)) > 100) k = 100;
                        }
                        i = rbPart + ((i - rbPart) * k >> 7) & 0xff00ff;
                        j = gPart  + ((j - gPart)  * k >> 7) & 0xff00;
                        buf[px] = i | j | 0xff000000;
                    }
                }

                wipeImage = Image.createRGBImage(buf, w, h, false);
                chunk += hh;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void setMessage(int messageId) {
        String txt  = getString(messageId, strings);
        int charW   = font.charWidth(getString(0, strings).charAt(0));
        // Same line estimate as the other text pages; more than three lines start low at 180 for
        // scrolling, otherwise the text sits at 50.
        lineCount    = (txt.length() - countOccurrences(txt, "\\c|") * 14) / (162 / charW) + countOccurrences(txt, "\\n");
        lineHeight   = font.getHeight();
        if (lineCount > 3) textY2 = 180;
        else               textY2 = 50;
    }
    // ------------------------------------------------------------------ sound

    public static final String[] soundFiles = {
        "m_title.mid", "m_lv_start.mid", "m_lv_over.mid",
        "m_click.mid", "reward.mid", "m_hit.mid",
        "ddd.mid", "sound1.mid"
    };
    /**
     * One MIME type per entry of soundFiles, used when the player is created.
     */
    public static final String[] soundMimeTypes = {
        "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi"
    };
    /**
     * The one shared Player; playMusic closes it before creating the next.
     */
    public static Player currentPlayer;
    /**
     * Raw MIDI bytes for each track, filled by loadSounds and read by createPlayer.
     */
    static byte[][] soundData = new byte[soundFiles.length][];


    static void loadSounds() {
        try {
            for (int idx = 0; idx < soundFiles.length; idx++) {
                InputStream is = "".getClass().getResourceAsStream("/" + soundFiles[idx]);
                // Each resource starts with a 4-byte little-endian length, followed by that many
                // bytes of MIDI data, which readFully reads completely.
                int size = (is.read() & 0xff)
                         + ((is.read() & 0xff) << 8)
                         + ((is.read() & 0xff) << 16)
                         + ((is.read() & 0xff) << 24);
                soundData[idx] = new byte[size];
                new DataInputStream(is).readFully(soundData[idx]);
                is.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void createPlayer(int idx) {
        try {
            // Builds the player from the cached bytes and realizes it; a failure leaves the
            // previous currentPlayer in the field.
            currentPlayer = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[idx]), soundMimeTypes[idx]);
            currentPlayer.realize();
        } catch (Exception ex) {}
    }

    public static void vibrate(int ms) {
        if (vibrationOn) {
            // Vibrates at strength 90 for ms milliseconds; errors from the device call are
            // ignored.
            try { DeviceControl.startVibra(90, ms); } catch (Exception ex) {}
        }
    }


    /**
     * Music plays only when musicOn is set. Without force, a request is ignored while a player
     * is STARTED. loops -1 repeats until stopped.
     */
    public static void playMusic(int trackId, int loops, boolean force) {
        // A track id of -1 is a no-op. With force, a playing track is stopped, closed and
        // replaced, and loops is passed to setLoopCount before start.
        if (trackId == -1 || !musicOn) return;
        Player current = currentPlayer;
        if (!force && current != null && current.getState() == Player.STARTED) return;
        if (current != null) {
            stopMusic();
            current.close();
            System.gc();
        }
        createPlayer(trackId);
        try { currentPlayer.setLoopCount(loops); currentPlayer.start(); } catch (Exception ex) {}
    }


    /**
     * A STARTED player is stopped first, which leaves it PREFETCHED, so it is then
     * deallocated as well.
     */
    public static void stopMusic() {
        try {
            Player current = currentPlayer;
            if (current == null) return;
            if (current.getState() == Player.STARTED) current.stop();
            if (current.getState() == Player.PREFETCHED) current.deallocate();
        } catch (Exception ex) {}
    }

    // ------------------------------------------------------------------ byte helpers

    private static int writeByte(byte[] buf, int pos, int value) {
        // Each writer stores little-endian and returns the position after the value, so calls can
        // be chained.
        buf[pos++] = (byte) value;
        return pos;
    }

    private static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte)(value & 0xff);
        buf[pos++] = (byte)(value >>> 8 & 0xff);
        return pos;
    }

    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)(value & 0xff);
        buf[pos++] = (byte)(value >>> 8  & 0xff);
        buf[pos++] = (byte)(value >>> 16 & 0xff);
        buf[pos++] = (byte)(value >>> 24 & 0xff);
        return pos;
    }

    private static byte readByte(byte[] buf, int pos) {
        return buf[pos];
    }

    private static short readShort(byte[] buf, int pos) {
        // Reassembles two little-endian bytes; the cast to short sign-extends, so values up to
        // 32767 come back unchanged, which covers gold up to 9999.
        return (short)((buf[pos++] & 0xff) | (buf[pos] & 0xff) << 8);
    }

    private static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xff)
             | (buf[pos++] & 0xff) << 8
             | (buf[pos++] & 0xff) << 16
             | (buf[pos]   & 0xff) << 24;
    }

    // ------------------------------------------------------------------ RMS save record

    public static boolean saveFailed;
    /**
     * The packed save state, laid out as the loadGame comment describes; it is both what is stored
     * and what is read.
     */
    static byte[] saveBuffer = new byte[32];

    /**
     * Uses record 1 of the store, which is created on the first save. Loading with no record sets
     * saveFailed and leaves saveBuffer unchanged; a load that throws sets saveFailed too. Save
     * errors are swallowed. The store is closed on every path.
     */
    public static void saveRecord(boolean save) {
        RecordStore rms = null;
        try {
            // The store is opened or created under one name; the first save adds the record, whose
            // id is 1 because record ids start at 1.
            rms = RecordStore.openRecordStore("/zombie.sav", true);
            if (rms.getNumRecords() <= 0) {
                if (save) rms.addRecord(saveBuffer, 0, 32);
                else saveFailed = true;
            } else {
                if (save) rms.setRecord(1, saveBuffer, 0, 32);
                else      rms.getRecord(1, saveBuffer, 0);
            }
        } catch (Exception ex) {
            if (!save) saveFailed = true;
        } finally {
            try { if (rms != null) rms.closeRecordStore(); } catch (Exception ex) {}
        }
    }

}
