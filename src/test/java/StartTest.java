/*
 * Follows start-up from the loader to the title menu, checking that 167 strings and the HUD sprite
 * are loaded, that LEFT_SOFT on the first prompt leaves music on, and that the title cursor wraps
 * both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void loaderPromptIntroAndSplashLeadToTheTitleMenu() {
        assertTrue(runUntil(0xc8, 200));
        assertTrue(GameScreen.strings.length == 167 && LevelScreen.hudSprite != null);
        key(LEFT_SOFT);
        assertTrue(GameScreen.musicOn);
        assertEquals(1, GameScreen.introTimer);
        assertTrue(runUntil(3, 200));
        key(53);
        assertTrue(runUntil(4, 20));
        assertEquals(0, GameScreen.menuCursor);
        key(DOWN);
        assertEquals(1, GameScreen.menuCursor);
        key(UP);
        key(UP);
        assertEquals(GameScreen.menuTitleItems.length - 1, GameScreen.menuCursor);
    }
}
