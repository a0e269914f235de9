/*
 * Drives the title menu, the pause menu and their sub-pages with the GameDriver key, touch and
 * frame helpers, then checks the static fields of GameScreen and LevelScreen that each step leaves
 * behind. Each test reaches its starting screen through a helper such as toTitle, toMap or
 * toRanking, then presses keys and waits with runUntil for the next screenState number. Because
 * that state is static, tests set the fields they depend on, such as unlockFlags, themselves
 * instead of taking them from an earlier test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameDriver {
    /**
     * Title cursor positions, counted from 0; choose walks down to them, so each must be below the
     * seven entries the cursor cycles through.
     */
    static final int HELP = 3, OPTIONS = 4, ABOUT = 5, EXIT = 6;

    /**
     * Presses DOWN until the cursor reaches entry, then FIRE; the cursor wraps after the last
     * entry instead of stopping, so an entry outside 0 to 6 would loop forever.
     */
    void choose(int entry) {
        while (GameScreen.menuCursor != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * Copies the w by h block at x, y out of image and reports whether any pixel is pure red; a
     * block with w or h of 0 gives an empty array and so false.
     */
    boolean redTextAt(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        for (int p : px) {
            // Masking with 0xFFFFFF drops the alpha byte, so red matches at any alpha.
            if ((p & 0xFFFFFF) == 0xFF0000) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void titleCyclesSevenEntriesCheatTogglesAndMoreGamesQuits() {
        toTitle();
        // Seven DOWN presses from entry 0 visit 1 to 6 and then wrap: on i = 7 the expected cursor
        // is 7 % 7 = 0.
        for (int i = 1; i <= 7; i++) {
            key(DOWN);
            assertEquals(i % 7, GameScreen.menuCursor);
        }
        // The same four keys are entered twice: the first round turns the cheat on and the second
        // turns it off, so the sequence toggles instead of setting.
        for (boolean on : new boolean[] {true, false}) {
            for (int k : new int[] {52, 54, 52, 54}) {
                key(k);
            }
            assertEquals(on, GameScreen.cheatOn);
        }
        // The wrap left the cursor on 0, so two DOWN presses select entry 2, which requests a quit
        // and sets the URL.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertTrue(GameScreen.quitRequested);
        assertEquals("http://games.example", GameScreen.url);
    }

    @Test
    public void cheatShowsInPauseMovesPastMaxStageAndSpendsNoShots() {
        toTitle();
        for (int k : new int[] {52, 54, 52, 54}) {
            key(k);
        }
        assertTrue(GameScreen.cheatOn);
        key(FIRE);
        assertTrue(runUntil(23, 100));
        // Setting every unlock bit before FIRE skips the tutorial pages, so FIRE goes straight to
        // the map, screen 26.
        LevelScreen.unlockFlags = 0x7f;
        key(FIRE);
        assertTrue(runUntil(26, 10));
        // With the cheat on, five RIGHT presses end on stage 6 and two LEFT presses then leave it
        // on 4; each step gets 12 frames to move.
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            frames(12);
        }
        assertEquals(6, LevelScreen.stage);
        for (int i = 0; i < 2; i++) {
            key(LEFT);
            frames(12);
        }
        toPlay();
        // With the cheat on, a strike is counted in shotCount while shotsLeft stays as recorded
        // here.
        int shots = LevelScreen.shotsLeft;
        key(49);
        frames(10);
        assertEquals(1, LevelScreen.shotCount);
        assertEquals(shots, LevelScreen.shotsLeft);
        // LEFT_SOFT during play opens the pause screen, 12; one more frame lets it be drawn before
        // its pixels are read for the red cheat text.
        key(LEFT_SOFT);
        assertTrue(runUntil(12, 10));
        frames(1);
        assertTrue(redTextAt(5, 20, 100, 20));
    }

    @Test
    public void helpAndAboutScrollAndReturnWhereTheyWereOpened() {
        toTitle();
        choose(HELP);
        assertTrue(runUntil(5, 10));
        // textY2 scrolls upward from at most 220; the loop keeps the lowest value seen and stops
        // the first time it rises above that, which is the text starting over.
        int lowest = 220;
        boolean restarted = false;
        for (int i = 0; i < 600 && !restarted; i++) {
            frames(1);
            restarted = LevelScreen.textY2 > lowest;
            lowest = Math.min(lowest, LevelScreen.textY2);
        }
        // Both must hold within 600 frames: the text went above y 80 and then started over.
        assertTrue(restarted && lowest < 80);
        // RIGHT_SOFT goes back to the title, 4, the screen help was opened from.
        key(RIGHT_SOFT);
        assertTrue(runUntil(4, 10));
        choose(ABOUT);
        assertTrue(runUntil(6, 10));
        frames(10);
        // The about text is expected 30 above its start of 280 at this point, 250.
        assertEquals(280 - 30, GameScreen.textY);
        key(RIGHT_SOFT);
        assertTrue(runUntil(4, 10));
    }

    @Test
    public void optionsSwitchMusicAndVibrationAndResetProgress() throws Exception {
        // Saving gold 500 and maxStage 12 gives the reset something to clear.
        LevelScreen.gold = 500;
        LevelScreen.maxStage = 12;
        LevelScreen.saveGame();
        LevelScreen.saveRecord(true);
        toTitle();
        choose(OPTIONS);
        assertTrue(runUntil(13, 10));
        // The options page opens with the cursor on music; each FIRE flips the setting under the
        // cursor, and DOWN moves to vibration.
        key(FIRE);
        assertFalse(GameScreen.musicOn);
        key(FIRE);
        assertTrue(GameScreen.musicOn);
        key(DOWN);
        key(FIRE);
        assertFalse(GameScreen.vibrationOn);
        key(FIRE);
        assertTrue(GameScreen.vibrationOn);
        key(DOWN);
        key(FIRE);
        // The third entry asks yes or no, screen 2; FIRE alone answers no, as the exit test shows,
        // so UP first moves to yes.
        assertTrue(runUntil(2, 10));
        key(UP);
        key(FIRE);
        assertTrue(runUntil(14, 10));
        byte[] saved = savedRecord();
        // After the reset, byte 0 is back to 4, as after a new game, and byte 29, the low byte of
        // gold, is 0.
        assertEquals(4, saved[0]);
        assertEquals(0, saved[29]);
        key(FIRE);
        assertTrue(runUntil(13, 10));
        key(RIGHT_SOFT);
        assertTrue(runUntil(4, 10));
    }

    @Test
    public void exitAsksYesOrNoThenTheQuitPromptEndsTheGame() {
        toTitle();
        choose(EXIT);
        assertTrue(runUntil(2, 10));
        // FIRE on the untouched prompt answers no and returns to the title.
        key(FIRE);
        assertTrue(runUntil(4, 10));
        choose(EXIT);
        assertTrue(runUntil(2, 10));
        key(UP);
        key(FIRE);
        assertTrue(runUntil(0xc8, 10));
        // On this prompt RIGHT_SOFT quits with url null and LEFT_SOFT quits with the URL;
        // quitRequested is cleared between them so the second assert can tell the keys apart.
        key(RIGHT_SOFT);
        assertTrue(GameScreen.quitRequested);
        assertNull(GameScreen.url);
        GameScreen.quitRequested = false;
        key(LEFT_SOFT);
        assertTrue(GameScreen.quitRequested);
        assertEquals("http://games.example", GameScreen.url);
    }

    @Test
    public void pauseResumesTheSameStageAndMainMenuReleasesTheLevel() {
        toMap(0x7f);
        toPlay();
        frames(30);
        key(LEFT_SOFT);
        assertTrue(runUntil(12, 10));
        // Thirty frames of play have run the timer; resuming with cursor 0 returns to play, 11,
        // and one frame later the timer is 2 below its paused value.
        int timer = LevelScreen.stageTimer;
        GameScreen.menuCursor = 0;
        key(FIRE);
        frames(1);
        assertEquals(11, GameScreen.screenState);
        assertEquals(timer - 2, LevelScreen.stageTimer);

        BWMidlet.canvas = screen;
        // hideNotify sets paused and within 3 frames the game is on the pause screen; showNotify
        // clears paused.
        screen.hideNotify();
        assertTrue(GameScreen.paused);
        frames(3);
        assertEquals(12, GameScreen.screenState);
        screen.showNotify();
        assertFalse(GameScreen.paused);

        // Pause entries 2 and 3 open help, 5, and options, 13, and RIGHT_SOFT from each returns to
        // pause, 12, not to the title.
        GameScreen.menuCursor = 2;
        key(FIRE);
        assertTrue(runUntil(5, 10));
        key(RIGHT_SOFT);
        assertTrue(runUntil(12, 10));
        GameScreen.menuCursor = 3;
        key(FIRE);
        assertTrue(runUntil(13, 10));
        key(RIGHT_SOFT);
        assertTrue(runUntil(12, 10));
        // Entry 1 asks yes or no; yes goes to the title and leaves player and zombieSprite null.
        GameScreen.menuCursor = 1;
        key(FIRE);
        assertTrue(runUntil(2, 10));
        key(UP);
        key(FIRE);
        assertTrue(runUntil(4, 10));
        assertNull(LevelScreen.player);
        assertNull(LevelScreen.zombieSprite);
    }

    @Test
    public void touchWorksAsTheKeysDo() {
        toTitle();
        // Taps pick title entries by y: 250 moves the cursor to 1, 100 back to 0, and 220 starts a
        // new game as FIRE does.
        touch(120, 250);
        assertEquals(1, GameScreen.menuCursor);
        touch(120, 100);
        assertEquals(0, GameScreen.menuCursor);
        touch(120, 220);
        assertTrue(runUntil(23, 100));
        LevelScreen.unlockFlags = 0x7f;
        touch(20, 300);
        assertTrue(runUntil(26, 10));
        key(FIRE);
        assertTrue(runUntil(29, 10));
        frames(20);
        touch(30, 300);
        assertTrue(runUntil(11, 10));
        // A tap 20 pixels above spawn position 4 strikes slot 4.
        touch(LevelScreen.spawnPositions[4][0], LevelScreen.spawnPositions[4][1] - 20);
        assertEquals(4, LevelScreen.strikeSlot);
        frames(10);
        touch(10, 310);
        assertTrue(runUntil(12, 10));
        GameScreen.menuCursor = 0;
        // On the pause menu the first tap at y 123 only moves the cursor to entry 1; a second tap
        // there selects it and opens the yes or no prompt, where y 160 answers yes.
        touch(120, 91 + 27 + 5);
        assertEquals(1, GameScreen.menuCursor);
        touch(120, 91 + 27 + 5);
        assertTrue(runUntil(2, 10));
        touch(120, 160);
        assertTrue(runUntil(4, 10));
    }

    /** Ranking mode from the title: the shop, then play opening with the ranking table. */
    void toRanking() {
        toTitle();
        // Title entry 1 opens ranking mode, which goes to the shop, 29, without the map.
        key(DOWN);
        key(FIRE);
        assertTrue(runUntil(29, 100));
        frames(20);
        key(FIRE);
        assertTrue(runUntil(11, 10));
        assertTrue(LevelScreen.showRanking);
        key(FIRE);
        assertFalse(LevelScreen.showRanking);
    }

    @Test
    public void rankingScoresCombosMovesOnAndKeepsTheTable() throws Exception {
        toRanking();
        // Ranking starts on stage 4.
        assertEquals(4, LevelScreen.stage);
        // Each kill pays 10, 20, then 30 for the combo it makes; watch until a third step is paid.
        int paidThirdStep = 0;
        for (int kill = 0; kill < 40 && paidThirdStep == 0; kill++) {
            int before = LevelScreen.rankScoreLast;
            // Strikes one at a time until killCountStage passes kill, so paid is what that single
            // kill added.
            while (LevelScreen.killCountStage == kill) {
                strikeZombies(1);
            }
            int paid = LevelScreen.rankScoreLast - before;
            // A combo broken in the same frames as the kill shows 0 here; its pay is not checked.
            if (LevelScreen.comboCount > 0) {
                assertEquals(Math.min(LevelScreen.comboCount, 3) * 10, paid);
            }
            paidThirdStep = LevelScreen.comboCount >= 3 ? paid : 0;
        }
        assertEquals(30, paidThirdStep);
        // Further kills move ranking from stage 4 to 8 with stageTimer back to at least 498.
        while (LevelScreen.stage == 4) {
            strikeZombies(1);
        }
        assertEquals(8, LevelScreen.stage);
        assertTrue(LevelScreen.stageTimer >= 498);
        while (LevelScreen.player.anim == 0) {
            frames(1);
        }
        assertTrue(LevelScreen.bossMode);
        assertTrue(runUntil(24, 100));
        int score = LevelScreen.rankScoreLast;
        key(LEFT_SOFT);
        assertTrue(runUntil(11, 10));
        assertTrue(LevelScreen.showRanking);
        assertEquals(score, LevelScreen.rankScores[0]);
        assertEquals(score, LevelScreen.lastRankScore);
        byte[] saved = savedRecord();
        // Bytes 13 and 14 hold the score low byte first; bytes 0x2C and 0x01 give 44 | 256 = 300.
        assertEquals(score, (saved[13] & 0xff) | saved[14] << 8);
    }

    @Test
    public void rankingBelowEightyPercentGoesToBossMode() {
        toRanking();
        // 545 frames with no strike let the stage run out below the test's 80 percent, which
        // leaves stage at 4 and turns on bossMode.
        frames(545);
        assertTrue(LevelScreen.bossMode);
        assertEquals(4, LevelScreen.stage);
    }
}
