import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's sprite engine. A .bsprite holds modules (rectangles of a sheet image, one sheet per
 * layer), frames (lists of module records) and animations (lists of timed frames).
 *
 * File layout, all numbers big-endian: layer count (byte), then per layer a PNG (int length,
 * bytes); module count (byte), then per module x, y, width, height (shorts); frame count (byte),
 * then per frame its record count (byte) and 4 bytes a record: module, x offset, y offset, flags;
 * animation count (byte), then per animation its entry count (byte) and 5 bytes an entry: frame,
 * duration in ticks, x offset, y offset, flags. Offsets are signed; the other bytes are unsigned.
 * Flags are Graphics anchor bits (HCENTER, VCENTER, RIGHT, BOTTOM) that place a module at its
 * point; the flags a caller passes are added to them.
 */
public final class Animation {
    /** Work buffer of one screen, 240 x 320 pixels. */
    static int[] workPixels = new int[240 * 320];

    /** The sheet that is drawn. */
    public int layer;
    /** Playback state of each animation: current entry and ticks shown. */
    public int[][] anims;

    byte[] moduleWidths;
    short[] moduleHeights;
    short[] moduleX;
    short[] moduleY;
    /** Frame records, 4 bytes each: module, x offset, y offset, flags. */
    byte[] frameModules;
    /** Index of each frame's first record; one entry more than there are frames. */
    int[] frameStart;
    /** Animation entries, 5 bytes each: frame, duration, x offset, y offset, flags. */
    byte[] animEntries;
    /** Index of each animation's first entry; one entry more than there are animations. */
    int[] animStart;

    private Image[] sheets;
    private Image[][] cache;

    public void load(byte[] data, int offset) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            sheets = new Image[in.readUnsignedByte()];
            for (int l = 0; l < sheets.length; l++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                sheets[l] = Image.createImage(png, 0, png.length);
            }
            int modules = in.readUnsignedByte();
            moduleWidths = new byte[modules];
            moduleHeights = new short[modules];
            moduleX = new short[modules];
            moduleY = new short[modules];
            for (int m = 0; m < modules; m++) {
                moduleX[m] = in.readShort();
                moduleY[m] = in.readShort();
                moduleWidths[m] = (byte) in.readShort();
                moduleHeights[m] = in.readShort();
            }
            frameStart = readLists(in, 4);
            frameModules = lastList;
            animStart = readLists(in, 5);
            animEntries = lastList;
            anims = new int[animStart.length - 1][2];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] lastList;

    /** Reads counted lists of fixed-size items into lastList; returns where each list starts. */
    private int[] readLists(DataInputStream in, int itemSize) throws IOException {
        int[] start = new int[in.readUnsignedByte() + 1];
        byte[] items = new byte[0];
        for (int i = 0; i < start.length - 1; i++) {
            int count = in.readUnsignedByte();
            start[i + 1] = start[i] + count;
            byte[] grown = new byte[start[i + 1] * itemSize];
            System.arraycopy(items, 0, grown, 0, items.length);
            in.readFully(grown, items.length, count * itemSize);
            items = grown;
        }
        lastList = items;
        return start;
    }

    /** Cuts one Image per module of the given layers; -1 means up to the last. */
    public void buildCache(int firstLayer, int firstModule, int lastModule, int lastLayer) {
        if (lastModule < 0) {
            lastModule = moduleWidths.length - 1;
        }
        if (lastLayer < 0) {
            lastLayer = sheets.length - 1;
        }
        cache = new Image[sheets.length][moduleWidths.length];
        for (int l = firstLayer; l <= lastLayer; l++) {
            for (int m = firstModule; m <= lastModule; m++) {
                cache[l][m] = Image.createImage(sheets[l], moduleX[m], moduleY[m], moduleWidths[m] & 0xff, moduleHeights[m], Sprite.TRANS_NONE);
            }
        }
    }

    /** Drops the sheets once the cache holds every module. */
    public void freeSource() {
        if (cache != null) {
            sheets = null;
        }
    }

    /** Drops the cached Images; modules are then drawn from the sheet again. */
    public void releaseCache() {
        cache = null;
    }

    public int frameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    public int frameDuration(int anim, int entry) {
        return animEntries[(animStart[anim] + entry) * 5 + 1] & 0xff;
    }

    /** Draws a module with its top left at (x - ox, y - oy), moved by the anchor bits of flags. */
    public void drawModule(Graphics g, int module, int x, int y, int flags, int ox, int oy) {
        int w = moduleWidths[module] & 0xff;
        int h = moduleHeights[module];
        x -= ox;
        y -= oy;
        if ((flags & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((flags & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((flags & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((flags & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if (cache != null && cache[layer][module] != null) {
            g.drawImage(cache[layer][module], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (sheets != null) {
            g.drawRegion(sheets[layer], moduleX[module], moduleY[module], w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        for (int r = frameStart[frame] * 4; r < frameStart[frame + 1] * 4; r += 4) {
            drawModule(g, frameModules[r] & 0xff, x + frameModules[r + 1], y + frameModules[r + 2],
                    flags | frameModules[r + 3], ox, oy);
        }
    }

    public void paintAnimFrame(Graphics g, int anim, int entry, int x, int y, int flags, int ox, int oy) {
        int e = (animStart[anim] + entry) * 5;
        paintFrame(g, animEntries[e] & 0xff, x + animEntries[e + 2], y + animEntries[e + 3],
                flags | animEntries[e + 4], ox, oy);
    }

    /**
     * Draws this sprite's playback of anim with sprite's frames, then steps it one tick. Returns
     * true once a run without loop has shown its last entry; a looping run starts again.
     */
    public boolean playAnim(Graphics g, Animation sprite, int anim, int x, int y, int flags, int ox, int oy, boolean loop) {
        int[] state = anims[anim];
        int last = frameCount(anim) - 1;
        sprite.paintAnimFrame(g, anim, state[0], x, y, flags, ox, oy);
        int duration = frameDuration(anim, state[0]);
        if (duration == 0) {
            return !loop && state[0] == last;
        }
        if (++state[1] < duration) {
            return false;
        }
        state[1] = 0;
        if (state[0] < last) {
            state[0]++;
            return false;
        }
        if (loop) {
            state[0] = 0;
            return false;
        }
        state[1] = duration - 1;
        return true;
    }

    /** Rewinds the playback state of an animation. */
    public static void resetAnim(int[] state, int anim) {
        state[0] = 0;
        state[1] = 0;
    }
}
