/*
 * Plays the story path: new game and continue, the stage map, the weapon shop, play with kills,
 * combos, bystanders and item drops, the result and its gold, crafting, challenges, the final
 * reward and reading progress back after a restart. Tests reach a stage with toMap and toPlay from
 * GameDriver, act through key, frames and strikeZombies, and check the static fields of
 * LevelScreen and GameScreen and the bytes of the saved record. moveOnMap, playStageOne,
 * playStageSixUntilUp and winChallenge bundle the longer steps several tests share; each expects
 * the screen the step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class StoryTest extends GameDriver {
    /**
     * Every tutorial bit set in unlockFlags, so FIRE on the map goes to the shop instead of a
     * tutorial page.
     */
    static final int ALL_TUTORIALS_SEEN = 0x7f;

    /**
     * Gives each map step 12 frames for the marker to move before the next key.
     */
    void moveOnMap(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            key(key);
            frames(12);
        }
    }

    /** From the map on stage 1: the shop, its fire key, and play until the stage ends. */
    void playStageOne() {
        toPlay();
        // 3000 is a limit on strikes; the stage is expected to end with player anim 2 and then the
        // result screen, 24.
        strikeZombies(3000);
        assertEquals(2, LevelScreen.player.anim);
        assertTrue(runUntil(24, 100));
    }

    /** Plays stage 6 until a mole of the kind, and of at least the variant, stands up. */
    Mole playStageSixUntilUp(int kind, int minVariant) {
        // Stage 6 is set directly, with maxStage 8 so that it is open; each frame all 9 enemy
        // holes are scanned, and null comes back if no match stands up within 600 frames.
        toMap(ALL_TUTORIALS_SEEN);
        LevelScreen.maxStage = 8;
        LevelScreen.stage = 6;
        toPlay();
        for (int i = 0; i < 600; i++) {
            frames(1);
            for (int e = 0; e < 9; e++) {
                Mole m = LevelScreen.enemies[e];
                if (m != null && m.kind == kind && m.variant >= minVariant && m.state == 2) {
                    return m;
                }
            }
        }
        return null;
    }

    @Test
    public void newGameShowsTheOpeningAndContinueLoadsTheSave() throws Exception {
        toTitle();
        key(FIRE);
        assertTrue(runUntil(22, 10));
        frames(10);
        // The loading screen, 22, is checked midway, with loadProgress strictly between 0 and 100.
        assertTrue(LevelScreen.loadProgress > 0 && LevelScreen.loadProgress < 100);
        assertTrue(runUntil(23, 100));
        assertTrue(LevelScreen.zombieSprite != null && LevelScreen.paperSprite != null);
        // A new game writes the record at once, with byte 0 equal to 4.
        assertEquals(4, savedRecord()[0]);
        key(FIRE);
        assertTrue(runUntil(26, 10));

        // The saved maxStage 8 and gold 321 are zeroed in memory before continuing, so the values
        // seen afterward can only come from the save.
        LevelScreen.maxStage = 8;
        LevelScreen.gold = 321;
        LevelScreen.saveGame();
        LevelScreen.saveRecord(true);
        LevelScreen.unlockFlags |= 1;
        key(RIGHT_SOFT);
        assertTrue(runUntil(4, 10));
        LevelScreen.maxStage = 0;
        LevelScreen.gold = 0;
        key(FIRE);
        assertTrue(runUntil(26, 100));
        assertEquals(8, LevelScreen.maxStage);
        assertEquals(321, LevelScreen.gold);
    }

    @Test
    public void stageMapMovesBetweenOpenStagesAndOpensWhatTheStageIs() {
        toMap(0);
        moveOnMap(RIGHT, 1);
        assertEquals(1, LevelScreen.stage);
        // With no tutorial seen, the first FIRE on stage 1 only sets bit value 1 of unlockFlags;
        // once all bits are set, FIRE opens the shop.
        key(FIRE);
        assertTrue((LevelScreen.unlockFlags & 1) != 0);
        LevelScreen.unlockFlags = ALL_TUTORIALS_SEEN;
        key(FIRE);
        assertTrue(runUntil(29, 10));
        key(RIGHT_SOFT);
        assertTrue(runUntil(26, 10));
        // Four RIGHT presses stop on stage 4, so the marker moves only across open stages.
        moveOnMap(RIGHT, 4);
        assertEquals(4, LevelScreen.stage);
        moveOnMap(LEFT, 1);
        assertEquals(3, LevelScreen.stage);
        // Stage 3 opens screen 27 instead of the shop; after leaving it, the marker is on stage 4
        // again.
        key(FIRE);
        assertTrue(runUntil(27, 10));
        key(RIGHT_SOFT);
        assertTrue(runUntil(26, 10));
        frames(12);
        assertEquals(4, LevelScreen.stage);
        key(RIGHT_SOFT);
        assertTrue(runUntil(4, 10));
    }

    @Test
    public void shopCyclesOwnedWeaponsAndFireStartsPlay() {
        toMap(ALL_TUTORIALS_SEEN);
        // ownedWeapons is a bit set, here weapons 0, 2 and 5; RIGHT steps through owned weapons
        // only, 0 to 2 to 5 and round to 0, LEFT goes back from 0 to 5, and each change gets 45
        // frames.
        LevelScreen.ownedWeapons = 1 | 1 << 2 | 1 << 5;
        key(FIRE);
        assertTrue(runUntil(29, 10));
        frames(20);
        int[] expected = {2, 5, 0};
        for (int i = 0; i < expected.length; i++) {
            key(RIGHT);
            frames(45);
            assertEquals(expected[i], LevelScreen.weaponType);
        }
        key(LEFT);
        frames(45);
        assertEquals(5, LevelScreen.weaponType);
        key(FIRE);
        assertTrue(runUntil(11, 10));
        // The weapon picked in the shop becomes the strike's animation.
        assertEquals(5, LevelScreen.strike.anim);
    }

    @Test
    public void playCountsKillsDropsItemsAndEndsOnAFullGauge() {
        toMap(ALL_TUTORIALS_SEEN);
        toPlay();
        strikeZombies(3000);
        assertEquals(2, LevelScreen.player.anim);
        assertTrue(LevelScreen.killCountStage >= 10);
        assertTrue(LevelScreen.maxCombo >= 5);
        int dropped = 0;
        // A negative slotsUsed entry marks an empty drop slot; the filled slots among the three
        // must equal the sum of all 10 itemCounts, and slot 0 must be filled.
        for (int slot = 0; slot < 3; slot++) {
            dropped += LevelScreen.slotsUsed[slot] >= 0 ? 1 : 0;
        }
        int counted = 0;
        for (int item = 0; item < 10; item++) {
            counted += LevelScreen.itemCounts[item];
        }
        assertTrue(dropped > 0 && LevelScreen.slotsUsed[0] >= 0);
        assertEquals(dropped, counted);
        assertTrue(runUntil(24, 100));
    }

    @Test
    public void bystanderCostsGaugeAndAZombieLeftAloneBreaksTheCombo() {
        // A fixed seed makes the stage 6 moles come up the same way each run.
        GameScreen.random = new Random(3);
        Mole npc = playStageSixUntilUp(1, 0);
        // The gauge starts at 1000 so the loss is measurable: striking the kind 1 mole puts it in
        // state 4 and costs more than 200.
        LevelScreen.damageGauge = 1000;
        key(49 + npc.slot);
        frames(3);
        assertEquals(4, npc.state);
        assertTrue(LevelScreen.damageGauge < 1000 - 200);

        strikeZombies(1);
        while (LevelScreen.comboCount == 0) {
            strikeZombies(1);
        }
        // One strike starts a combo; then up to 60 frames pass with no strike, after which the
        // combo must be 0 and the gauge more than 200 lower.
        int gauge = LevelScreen.damageGauge;
        for (int i = 0; i < 60 && LevelScreen.comboCount > 0; i++) {
            frames(1);
        }
        assertEquals(0, LevelScreen.comboCount);
        assertTrue(LevelScreen.damageGauge < gauge - 200);
    }

    @Test
    public void aZombieThatSurvivesAHitGoesBackToTheAnimationItWasHitIn() {
        Mole zombie = playStageSixUntilUp(0, 1);
        // Two hits to kill means one strike leaves it alive; the loop waits for the hit to count
        // and the mole to leave state 4.
        zombie.hitsToKill = 2;
        key(49 + zombie.slot);
        for (int i = 0; i < 60 && (zombie.hitCount == 0 || zombie.state == 4); i++) {
            frames(1);
        }
        // Back in the state it was hit in, with that state's animation of its own variant.
        assertEquals(1, zombie.hitCount);
        // Animations come 6 per variant, indexed by state minus 1: variant 1 in state 2 gives 1 *
        // 6 + 2 - 1 = 7.
        assertEquals(zombie.variant * 6 + zombie.state - 1, zombie.anim);
    }

    @Test
    public void resultPaysTheScoreInGoldSavesAndTheMapMovesOn() throws Exception {
        toMap(ALL_TUTORIALS_SEEN);
        LevelScreen.gold = 100;
        playStageOne();
        frames(2);
        int score = LevelScreen.stageScore;
        assertTrue(score > 0);
        key(LEFT_SOFT);
        assertTrue(runUntil(28, 10));
        // Gold is the old 100 plus the stage score, capped at 9999; a score of 250 gives 350.
        assertEquals(Math.min(9999, 100 + score), LevelScreen.gold);
        byte[] saved = savedRecord();
        // Bytes 29 and 30 of the record hold gold, low byte first.
        assertEquals(LevelScreen.gold, (saved[29] & 0xff) | saved[30] << 8);
        key(FIRE);
        assertTrue(runUntil(26, 10));
        frames(12);
        assertEquals(2, LevelScreen.stage);
    }

    @Test
    public void craftingTakesItemsAndGoldAndOwnsTheWeapon() throws Exception {
        // Bits 4 and 32 are left clear, so screen 27 shows two tutorial pages; the two FIRE
        // presses go through them and set those bits.
        toMap(ALL_TUTORIALS_SEEN & ~(4 | 32));
        moveOnMap(RIGHT, 2);
        key(FIRE);
        assertTrue(runUntil(27, 10));
        key(FIRE);
        key(FIRE);
        assertEquals(ALL_TUTORIALS_SEEN, LevelScreen.unlockFlags);
        key(LEFT_SOFT);
        assertEquals(1, LevelScreen.shopState);
        key(RIGHT_SOFT);
        // One each of items 0 and 1 plus 900 gold pay for the weapon at cursor 1; both items are
        // used and 100 gold is left, a price of 800.
        LevelScreen.itemCounts[0] = 1;
        LevelScreen.itemCounts[1] = 1;
        LevelScreen.gold = 900;
        key(RIGHT);
        assertEquals(1, LevelScreen.shopCursor);
        key(LEFT_SOFT);
        assertEquals(3, LevelScreen.shopState);
        assertEquals(0, LevelScreen.itemCounts[0] + LevelScreen.itemCounts[1]);
        assertEquals(100, LevelScreen.gold);
        // The weapon is owned only after RIGHT_SOFT leaves shopState 3, which also equips it and
        // saves ownedWeapons in record byte 21.
        assertEquals(1, LevelScreen.ownedWeapons);
        key(RIGHT_SOFT);
        assertEquals(1 | 2, LevelScreen.ownedWeapons);
        assertEquals(1, LevelScreen.weaponType);
        assertEquals(1 | 2, savedRecord()[21]);
    }

    /** Opens the challenge on the frontier stage and wins it with weapon 9, 50 shots. */
    void winChallenge() {
        key(FIRE);
        assertTrue(runUntil(29, 40));
        frames(20);
        // On the frontier the shop opens in challenge mode; owning only weapons 0 and 9, one RIGHT
        // selects 9, which starts with 50 shots.
        assertTrue(!LevelScreen.normalMode && LevelScreen.challengeMode);
        LevelScreen.ownedWeapons = 1 | 1 << 9;
        key(RIGHT);
        frames(45);
        key(FIRE);
        assertTrue(runUntil(11, 10));
        assertEquals(50, LevelScreen.shotsLeft);
        strikeZombies(6000);
        assertEquals(2, LevelScreen.player.anim);
        assertTrue(runUntil(24, 100));
    }

    @Test
    public void challengeWinOpensTheNextChapter() throws Exception {
        toMap(ALL_TUTORIALS_SEEN);
        moveOnMap(RIGHT, 3);
        winChallenge();
        key(LEFT_SOFT);
        assertTrue(runUntil(28, 10));
        key(FIRE);
        assertTrue(runUntil(26, 10));
        frames(30);
        // After the challenge is won, normal mode returns, and maxStage and record byte 0 both
        // become 8.
        assertTrue(LevelScreen.normalMode);
        assertEquals(8, LevelScreen.maxStage);
        assertEquals(8, savedRecord()[0]);
    }

    @Test
    public void rewardAfterTheLastStageGivesWeapon13() throws Exception {
        toMap(ALL_TUTORIALS_SEEN);
        LevelScreen.maxStage = 20;
        LevelScreen.stage = 20;
        frames(2);
        winChallenge();
        key(LEFT_SOFT);
        // Winning the challenge on stage 20 leads to screen 25, whose five pages FIRE steps
        // through to the title; the reward is weapon 13, bit 0x2000, saved in record byte 2.
        assertTrue(runUntil(25, 10));
        for (int page = 0; page < 5; page++) {
            key(FIRE);
        }
        assertTrue(runUntil(4, 10));
        assertEquals(13, LevelScreen.weaponType);
        assertEquals(0x2000, LevelScreen.ownedWeapons & 0x2000);
        assertEquals(13, savedRecord()[2]);
    }

    @Test
    public void progressIsReadBackAfterARestart() {
        toMap(ALL_TUTORIALS_SEEN);
        playStageOne();
        key(LEFT_SOFT);
        assertTrue(runUntil(28, 10));
        int gold = LevelScreen.gold;
        int[] items = LevelScreen.itemCounts.clone();

        // Gold, items and unlock bits are wiped and a new GameScreen is built from screenState 0,
        // so the values seen after starting again can only come from the saved record.
        LevelScreen.gold = 0;
        LevelScreen.itemCounts = new int[10];
        LevelScreen.unlockFlags = 0;
        GameScreen.screenState = 0;
        screen = new GameScreen();
        toTitle();
        key(FIRE);
        assertTrue(runUntil(23, 100));
        assertEquals(gold, LevelScreen.gold);
        assertEquals(ALL_TUTORIALS_SEEN, LevelScreen.unlockFlags);
        assertTrue(java.util.Arrays.equals(items, LevelScreen.itemCounts));
    }
}
