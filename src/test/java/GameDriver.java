import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up the emulator's 240x320 device without a MIDlet and drives a GameScreen frame by frame
 * with key presses, as the phone does.
 */
public abstract class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static {
        try {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            ((Common) f.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory",
                    "--device", "org/microemu/device/large/device.xml")), null, J2SEDevice.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    GameScreen screen;
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();

    @Before
    public void newGame() throws Exception {
        try {
            RecordStore.deleteRecordStore("/zombie.sav");
        } catch (Exception noRecordYet) {
        }
        // What a new start of the program would have: the tests share one class loader.
        GameScreen.screenState = 0;
        GameScreen.stateChanged = false;
        GameScreen.cheatOn = false;
        LevelScreen.titleFlipping = false;
        LevelScreen.slideOnEnter = false;
        screen = new GameScreen();
    }

    /** The game's save record as the record store holds it. */
    byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("/zombie.sav", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(g);
        }
    }

    /** Presses and releases a key, a frame each. */
    void key(int code) {
        screen.keyPressed(code);
        frames(1);
        screen.keyReleased(code);
        frames(1);
    }

    /** Taps the screen and lifts the pointer, a frame each. */
    void touch(int x, int y) {
        screen.pointerPressed(x, y);
        frames(1);
        screen.pointerReleased(x, y);
        frames(1);
    }

    /** Runs frames until the state machine has entered the state; false if it never does. */
    boolean runUntil(int state, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (GameScreen.screenState == state && !GameScreen.needsInit) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    /** Loader, sound prompt (left soft key: sound on), intro and splash, to the title menu. */
    void toTitle() {
        assertTrue(runUntil(0xc8, 200));
        key(LEFT_SOFT);
        assertTrue(runUntil(3, 200));
        key(53);
        assertTrue(runUntil(4, 20));
    }

    /** From the title, story mode's new game through the loading page and the opening to the map. */
    void toMap(int unlockFlags) {
        toTitle();
        key(FIRE);
        assertTrue(runUntil(23, 100));
        LevelScreen.unlockFlags = unlockFlags;
        key(FIRE);
        assertTrue(runUntil(26, 10));
    }

    /** From the map: the shop, which takes input once its opening fade is over, then play. */
    void toPlay() {
        key(FIRE);
        assertTrue(runUntil(29, 40));
        frames(20);
        key(FIRE);
        assertTrue(runUntil(11, 10));
    }

    /** Strikes each zombie that is up, one swing at a time, until play leaves its running phase. */
    void strikeZombies(int maxFrames) {
        for (int i = 0; i < maxFrames && GameScreen.screenState == 11 && LevelScreen.player.anim == 0; i++) {
            Mole target = null;
            boolean falling = false;
            for (int e = 0; LevelScreen.enemies != null && e < 9; e++) {
                Mole m = LevelScreen.enemies[e];
                if (m != null && m.kind == 0 && m.state >= 1 && m.state <= 3) {
                    target = m;
                }
                falling |= m != null && m.state >= 4;
            }
            // One kill at a time: the next swing waits until the struck zombie has fallen.
            if (falling) {
                target = null;
            }
            if (target != null && !LevelScreen.strikeActive) {
                key(49 + target.slot);
            } else {
                frames(1);
            }
        }
    }
}
