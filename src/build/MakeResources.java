/*
 * Builds the resource files the game loads into the output directory: a string table read from the
 * source directory, an opaque menu background PNG, eight MIDI files that play nothing, and one
 * .bsprite per Sheet, in that order. sprites() and the builders it calls describe each sheet by
 * appending modules, frames and animations to a Sheet. Each append returns an index, and later
 * frames and animations use those indexes to refer to earlier items. Sheet.write then packs the
 * modules into one image per layer and writes everything in the layout Animation.load reads.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources at build time: the string table from strings.txt, the .bsprite
 * files with blank placeholder art (flat-coloured rectangles), the blank menu background and the
 * eight silent sounds. Run as: java MakeResources.java SOURCE_DIR OUTPUT_DIR
 */
public class MakeResources {
    /**
     * These have the same values as the MIDP Graphics anchors HCENTER, VCENTER and BOTTOM that
     * Animation.drawModule tests, so CENTER is 3.
     */
    static final int HC = 1, VC = 2, BOTTOM = 32, CENTER = HC | VC;

    public static void main(String[] args) throws IOException {
        // args[1] is the output directory and args[0] the source directory; with fewer than two
        // arguments this throws ArrayIndexOutOfBoundsException.
        File out = new File(args[1]);
        out.mkdirs();
        writeStrings(new File(args[0], "strings.txt"), new File(out, "string.strings"));
        writeImage(new File(out, "menu_bg.png"), 240, 320, 0x203050);
        for (String name : new String[] {"m_title.mid", "m_lv_start.mid", "m_lv_over.mid", "m_click.mid",
                "reward.mid", "m_hit.mid", "ddd.mid", "sound1.mid"}) {
            writeSilentMidi(new File(out, name));
        }
        for (Sheet s : sprites()) {
            s.write(new File(out, s.name + ".bsprite"));
        }
    }

    /** A 4-byte big-endian count, then that many writeUTF strings; ids not listed are empty. */
    static void writeStrings(File in, File outFile) throws IOException {
        // Ids run 0..166. An id of 167 or more throws ArrayIndexOutOfBoundsException, and ids
        // never set are written as empty strings.
        String[] table = new String[167];
        java.util.Arrays.fill(table, "");
        for (String line : Files.readAllLines(in.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Everything after the first space is kept, so "12 New game" stores "New game" at 12.
            // A line with no space gives -1 here and substring throws. If an id is repeated, its
            // last line wins.
            int space = line.indexOf(' ');
            table[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(outFile))) {
            o.writeInt(table.length);
            for (String s : table) {
                o.writeUTF(s);
            }
        }
    }

    static void writeImage(File f, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(img, "png", f);
    }

    /** A 4-byte little-endian length, then a Standard MIDI File with one empty track. */
    static void writeSilentMidi(File f) throws IOException {
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note. The
        // track chunk holds 4 bytes: delta 0, then the end-of-track meta event FF 2F 00. The whole
        // array is 26 bytes.
        byte[] smf = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        try (FileOutputStream o = new FileOutputStream(f)) {
            // The length is a little-endian int; only its low byte is non-zero because 26 fits in
            // one byte.
            o.write(new byte[] {(byte) smf.length, 0, 0, 0});
            o.write(smf);
        }
    }

    /** One .bsprite being built; the layout is the one Animation.load reads. */
    static final class Sheet {
        final String name;
        /**
         * This is the number of sheet images; every module carries one colour for each of them.
         */
        final int layers;
        final List<int[]> modules = new ArrayList<>();   // w, h, colour per layer
        final List<int[]> frames = new ArrayList<>();    // records of module, dx, dy, flags
        final List<int[]> anims = new ArrayList<>();     // entries of frame, duration, dx, dy, flags

        Sheet(String name, int layers) {
            this.name = name;
            this.layers = layers;
        }

        /** Adds a module; a colour is given per layer, the last one repeats. */
        int module(int w, int h, int... colours) {
            int[] m = new int[2 + layers];
            m[0] = w;
            m[1] = h;
            for (int l = 0; l < layers; l++) {
                // Math.min repeats the last colour. The 3-layer bg passes one colour per layer,
                // while a single colour on a multi-layer sheet would fill every layer; with no
                // colours at all the index is -1 and this throws.
                m[2 + l] = colours[Math.min(l, colours.length - 1)];
            }
            modules.add(m);
            // The returned index is the module number that frame records name.
            return modules.size() - 1;
        }

        int frame(int... records) {
            // The array is kept as passed, and its length should be a multiple of 4 so the reader
            // stays in step. frame() with no arguments adds an empty frame that draws nothing.
            frames.add(records);
            return frames.size() - 1;
        }

        int anim(int... entries) {
            anims.add(entries);
            return anims.size() - 1;
        }

        void write(File f) throws IOException {
            // Shelf packing: modules go left to right in a 512-wide row, and one that would pass
            // the right edge starts a new row below the tallest module of the current row. For
            // gplus, widths 240, 120, 60 and 60 sit at x 0, 240, 360 and 420. The 40-wide block
            // would end at 520, so it goes to (0, 320) and sheetH becomes 360.
            int sheetW = 512;
            int[][] place = new int[modules.size()][];
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (x + m[0] > sheetW) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                place[i] = new int[] {x, y};
                x += m[0];
                rowH = Math.max(rowH, m[1]);
            }
            int sheetH = y + rowH;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeByte(layers);
            for (int l = 0; l < layers; l++) {
                // Untouched ARGB pixels have zero alpha, so gaps between modules stay transparent.
                // Every layer places each module at the same spot in that layer's colour, so all
                // layers share one module table.
                BufferedImage img = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                for (int i = 0; i < modules.size(); i++) {
                    int[] m = modules.get(i);
                    g.setColor(new Color(m[2 + l]));
                    g.fillRect(place[i][0], place[i][1], m[0], m[1]);
                }
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                // The length comes before the PNG bytes because Animation.load reads an int and
                // then readFully of that many bytes.
                o.writeInt(png.size());
                png.writeTo(o);
            }
            // Counts are single bytes that Animation reads as unsigned, so a sheet can hold at
            // most 255 modules, 255 frames and 255 animations.
            o.writeByte(modules.size());
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                o.writeShort(place[i][0]);
                o.writeShort(place[i][1]);
                o.writeShort(m[0]);
                o.writeShort(m[1]);
            }
            writeLists(o, frames, 4);
            writeLists(o, anims, 5);
            // The whole file is assembled in memory and written in one call.
            Files.write(f.toPath(), bytes.toByteArray());
        }

        static void writeLists(DataOutputStream o, List<int[]> lists, int itemSize) throws IOException {
            o.writeByte(lists.size());
            for (int[] list : lists) {
                // The count is list.length / itemSize. Each value is then cut to a byte: offsets
                // such as -69 come back signed in Animation, while indexes and durations come back
                // as 0..255.
                o.writeByte(list.length / itemSize);
                for (int v : list) {
                    o.writeByte(v);
                }
            }
        }
    }

    /** Fills a sheet up to the given number of frames with empty ones. */
    static void padFrames(Sheet s, int count) {
        // Does nothing when the sheet already has count frames or more; it keeps the frame numbers
        // that follow at fixed places.
        while (s.frames.size() < count) {
            s.frame();
        }
    }

    static List<Sheet> sprites() {
        List<Sheet> all = new ArrayList<>();

        // The loader logo, the sound prompt, the intro and the quit prompt; drawn at (0, 0).
        Sheet gplus = new Sheet("gplus", 1);
        int screen = gplus.module(240, 320, 0x101018);
        int logo = gplus.module(120, 60, 0xC03030);
        int yes = gplus.module(60, 24, 0x30A030);
        int no = gplus.module(60, 24, 0xA03030);
        int block = gplus.module(40, 40, 0xE08020);
        // Records are module, dx, dy, flags, and flags 0 puts a module's top left at its point.
        // The 120-wide logo at x 60 sits centred on the 240-pixel screen.
        int logoFrame = gplus.frame(screen, 0, 0, 0, logo, 60, 100, 0);
        int promptFrame = gplus.frame(screen, 0, 0, 0, yes, 30, 120, 0, no, 120, 120, 0);
        int[] intro = new int[4];
        for (int k = 0; k < 4; k++) {
            // The intro block moves across four frames at x 20, 50, 80 and 110.
            intro[k] = gplus.frame(screen, 0, 0, 0, block, 20 + 30 * k, 100, 0);
        }
        int quitFrame = gplus.frame(screen, 0, 0, 0, logo, 60, 40, 0, yes, 30, 120, 0, no, 120, 120, 0);
        // Entries are frame, duration, dx, dy, flags. Animation.playAnim never advances past an
        // entry whose duration is 0.
        gplus.anim(logoFrame, 0, 0, 0, 0);
        gplus.anim(promptFrame, 0, 0, 0, 0);
        // Four entries of 5 ticks each give a 20-tick pass.
        gplus.anim(intro[0], 5, 0, 0, 0, intro[1], 5, 0, 0, 0, intro[2], 5, 0, 0, 0, intro[3], 5, 0, 0, 0);
        gplus.anim(quitFrame, 0, 0, 0, 0);
        all.add(gplus);

        Sheet splash = new Sheet("splash", 1);
        // This sheet has one frame and no animations.
        splash.frame(splash.module(240, 320, 0x202020), 0, 0, 0, splash.module(160, 60, 0x806020), 40, 80, 0);
        all.add(splash);

        all.add(mainMenu());
        all.add(hud());
        all.add(level());
        all.add(moles("zombie", 0x4A7A3A, 0x3A6A7A, 0x7A3A6A));
        all.add(moles("npc", 0xD0A070));
        all.add(weapons());

        // Backgrounds, drawn at (120, 160): the skies above, the ground below; one sheet a layer.
        Sheet bg = new Sheet("bg", 3);
        // One colour per layer. With HC and no vertical flag, drawing at (120, 160) puts the top
        // left at (0, 160), so it covers the lower half of the screen.
        bg.frame(bg.module(240, 160, 0x3A5A2A, 0x5A4A2A, 0x4A4A4A), 0, 0, HC);
        all.add(bg);
        Sheet sky = new Sheet("bg_sky", 1);
        // HC | BOTTOM puts the bottom edge at y 160, so the sky covers the upper half.
        sky.frame(sky.module(240, 160, 0x182848), 0, 0, HC | BOTTOM);
        all.add(sky);
        Sheet sky1 = new Sheet("bg_sky_1", 2);
        sky1.frame(sky1.module(240, 160, 0x6080B0, 0x804828), 0, 0, HC | BOTTOM);
        all.add(sky1);

        all.add(font());

        Sheet speak = new Sheet("speak", 1);
        for (int k = 0; k < 3; k++) {
            // The three bubble widths are 30, 35 and 40.
            speak.frame(speak.module(30 + 5 * k, 16, 0xF0F0F0), 0, 0, HC | BOTTOM);
        }
        all.add(speak);

        Sheet tombs = new Sheet("tombs", 1);
        int tomb = tombs.module(40, 16, 0x707070);
        // All nine frames share the one 40x16 module.
        for (int k = 0; k < 9; k++) {
            tombs.frame(tomb, 0, 0, CENTER);
        }
        all.add(tombs);

        all.add(icons());

        Sheet paper = new Sheet("paper", 1);
        paper.frame(paper.module(210, 210, 0xF0E6C8), 0, 0, CENTER);
        // The second, shorter paper is raised 30 pixels.
        paper.frame(paper.module(210, 140, 0xF0E6C8), 0, -30, CENTER);
        all.add(paper);

        Sheet gift = new Sheet("gift", 1);
        int giftA = gift.frame(gift.module(40, 40, 0xC02020), 0, 0, CENTER);
        int giftB = gift.frame(gift.module(40, 40, 0xE0C020), 0, 0, CENTER);
        // The two colours alternate every 5 ticks.
        gift.anim(giftA, 5, 0, 0, 0, giftB, 5, 0, 0, 0);
        all.add(gift);
        return all;
    }

    /** Soft keys, banners, the options pages, the two-choice titles and the menu lists. */
    static Sheet mainMenu() {
        Sheet s = new Sheet("main_menu", 1);
        int bar = s.module(240, 20, 0x404040);
        int[] labels = new int[5];   // ok, back, pause, craft, skip
        int[] labelColours = {0x30A030, 0xA03030, 0xC0C030, 0x3060C0, 0x9040A0};
        for (int k = 0; k < 5; k++) {
            labels[k] = s.module(28, 16, labelColours[k]);
        }
        int banner = s.module(160, 24, 0x806020);
        int page = s.module(180, 150, 0x304060);
        int row = s.module(160, 30, 0x4A6A90);
        int offMark = s.module(30, 20, 0x202020);
        int cursorOn = s.module(8, 30, 0xF0D020);
        int cursorOff = s.module(8, 30, 0x808080);
        int[] boxTitles = new int[4];
        for (int k = 0; k < 4; k++) {
            boxTitles[k] = s.module(90, 16, 0x905020 + 0x202000 * k);
        }
        int listRow = s.module(160, 25, 0x4A6A90);
        int listRowLit = s.module(160, 25, 0xD0A030);
        int decoration = s.module(200, 40, 0x902020);

        // Frames 0..13 are left empty; the frame numbers in the trailing comments depend on this.
        padFrames(s, 14);
        s.frame(bar, 0, 0, HC | BOTTOM);                        // 14
        for (int k = 0; k < 5; k++) {
            s.frame(labels[k], 0, 2, 0);                        // 15..19
        }
        s.frame(banner, 0, 0, CENTER);                          // 20
        s.frame();                                                // 21
        // With 3 rows, optionsPage adds 8 frames; with 2 rows it adds 7.
        optionsPage(s, 3, page, row, offMark, cursorOn, cursorOff);   // 22..29
        for (int k = 0; k < 4; k++) {
            s.frame(boxTitles[k], 0, 0, CENTER);                // 30..33
        }
        optionsPage(s, 2, page, row, offMark, cursorOn, cursorOff);   // 34..40
        s.frame(banner, 0, 0, CENTER);                          // 41
        // These four frames become 42..45.
        int panel = s.frame(page, 0, -80, HC);
        int rowFrame = s.frame(listRow, 0, 0, HC);
        int rowLitFrame = s.frame(listRowLit, 0, 0, HC);
        int decorationFrame = s.frame(decoration, 0, -120, HC);

        // Drawn at (120, 160). A list with base b draws b..b+3 as its frame; entry i is b+4+3i,
        // selected b+5+3i, on the rows at y 91 + 27i that touch selects.
        for (int base : new int[] {0, 22}) {
            // For base 0 this adds nothing. By base 22 the first list has already made 4 + 3 x 6 =
            // 22 anims, so nothing is added then either.
            while (s.anims.size() < base) {
                s.anim(0, 0, 0, 0, 0);
            }
            // Frame 0 is one of the empty padded frames, so entries that use it draw nothing.
            s.anim(base == 0 ? decorationFrame : 0, 0, 0, 0, 0);
            s.anim(panel, 0, 0, 0, 0);
            s.anim(0, 0, 0, 0, 0);
            s.anim(0, 0, 0, 0, 0);
            for (int i = 0; i < 6; i++) {
                // For i = 0, dy is -69, which puts the row at y 91 when drawn at 160; for i = 5,
                // dy is 66, giving y 226.
                int dy = -69 + 27 * i;
                s.anim(rowFrame, 0, 0, dy, 0);
                s.anim(rowLitFrame, 0, 0, dy, 0);
                s.anim(rowFrame, 0, 0, dy, 0);
            }
        }
        return s;
    }

    /** One options page drawn at (120, 50): its rows, the off marks of rows 0 and 1, the cursors. */
    static void optionsPage(Sheet s, int rows, int page, int row, int offMark, int cursorOn, int cursorOff) {
        // The page record fills slots 0..3 with dx and dy left at 0. Row r takes slots 4 + 4r
        // onward, with only its dy set.
        int[] records = new int[4 + 4 * rows];
        records[0] = page;
        records[3] = HC;
        for (int r = 0; r < rows; r++) {
            records[4 + 4 * r] = row;
            // Rows 0, 1 and 2 sit 10, 55 and 100 pixels below the page's top edge.
            records[6 + 4 * r] = 10 + 45 * r;
            records[7 + 4 * r] = HC;
        }
        s.frame(records);
        // The off marks sit at dy 15 and 60, beside rows 0 and 1, whatever the row count.
        s.frame(offMark, 40, 15, 0);
        s.frame(offMark, 40, 60, 0);
        // Frames are added per row: the on cursor, then an off cursor for rows 0 and 1 only. With
        // 3 rows this gives on0, off0, on1, off1, on2.
        for (int r = 0; r < rows; r++) {
            s.frame(cursorOn, -90, 10 + 45 * r, 0);
            if (r < 2) {
                s.frame(cursorOff, -90, 10 + 45 * r, 0);
            }
        }
    }

    static Sheet hud() {
        Sheet s = new Sheet("interface", 1);
        int arrowH = s.module(16, 10, 0xE0E0E0);
        int arrowHLit = s.module(16, 10, 0xF0D020);
        int arrowV = s.module(10, 16, 0xE0E0E0);
        int arrowVLit = s.module(10, 16, 0xF0D020);
        int bar = s.module(240, 30, 0x303030);
        int cursor = s.module(12, 8, 0xF0D020);
        int cursorLit = s.module(12, 8, 0xF08020);
        // The result is not stored, but the module still takes index 7 and so keeps the later
        // module numbers in place.
        s.module(20, 20, 0xFF4020);                               // 7 the hit mark, drawn by Mole
        int timer = s.module(60, 10, 0x40C040);
        int gauge = s.module(60, 10, 0x4080E0);
        int warning = s.module(60, 10, 0xE04040);
        int box = s.module(90, 20, 0x605040);
        int gold = s.module(12, 12, 0xE0C020);
        // These frames become 0..7.
        int up = s.frame(arrowH, 0, 0, HC | BOTTOM);
        int upLit = s.frame(arrowHLit, 0, 0, HC | BOTTOM);
        int down = s.frame(arrowH, 0, 0, HC);
        int downLit = s.frame(arrowHLit, 0, 0, HC);
        int side = s.frame(arrowV, 0, 0, 0);
        int sideLit = s.frame(arrowVLit, 0, 0, 0);
        int hudBar = s.frame(bar, 0, 0, 0);
        int mapCursor = s.frame(cursor, 0, -24, HC | BOTTOM);
        s.frame(timer, 0, 0, 0);                                // 8
        s.frame(gauge, 0, 0, 0);                                // 9
        int mapCursorLit = s.frame(cursorLit, 0, -24, HC | BOTTOM);
        // Adds empty frames 11..18.
        padFrames(s, 19);
        s.frame(box, 0, 0, CENTER);                             // 19
        s.frame(box, 0, 0, CENTER);                             // 20
        // Adds empty frames 21 and 22.
        padFrames(s, 23);
        s.frame(warning, 0, 0, 0);                              // 23
        s.frame(gold, 0, -6, 0);                                // 24
        // Each arrow blinks with 2 ticks per colour, a 4-tick cycle; the two side animations are
        // identical.
        s.anim(up, 2, 0, 0, 0, upLit, 2, 0, 0, 0);
        s.anim(down, 2, 0, 0, 0, downLit, 2, 0, 0, 0);
        s.anim(side, 2, 0, 0, 0, sideLit, 2, 0, 0, 0);
        s.anim(side, 2, 0, 0, 0, sideLit, 2, 0, 0, 0);
        s.anim(hudBar, 5, 0, 0, 0);
        s.anim(mapCursor, 4, 0, 0, 0, mapCursorLit, 4, 0, 0, 0);
        return s;
    }

    static Sheet level() {
        Sheet s = new Sheet("level", 1);
        int strip = s.module(176, 61, 0x5A4030);
        int cursor = s.module(16, 16, 0xF0F0F0);
        int cursorLit = s.module(16, 16, 0xF0D020);
        int back = s.module(200, 12, 0x505050);
        int fill = s.module(10, 12, 0x40C040);
        int cursorFrame = s.frame(cursor, 0, -22, HC | BOTTOM);
        int cursorLitFrame = s.frame(cursorLit, 0, -22, HC | BOTTOM);
        // Frames 2 and 4 are empty, which puts the strip at frame 3 and the icons at 5..10.
        s.frame();
        s.frame(strip, 0, 0, CENTER);                           // 3
        s.frame();
        int[] iconColours = {0x606060, 0x3060C0, 0x30A030, 0x30A0A0, 0xC03030, 0xE0C020};
        for (int k = 0; k < 6; k++) {
            s.frame(s.module(40, 40, iconColours[k]), 0, 0, CENTER);   // 5..10
        }
        // Holds 21 entries of the form frame, 1, 0, 0, 0, one per fill level.
        int[] loading = new int[5 * 21];
        for (int k = 0; k <= 20; k++) {
            int[] records = new int[4 + 4 * k];
            records[0] = back;
            records[3] = CENTER;
            for (int j = 0; j < k; j++) {
                records[4 + 4 * j] = fill;
                // The 200-wide back is centred, so its left edge is at -100 and, with height 12,
                // its top is at -6. Fill j covers x -100 + 10j to -90 + 10j, so k = 20 fills the
                // bar and k = 0 shows only the back.
                records[5 + 4 * j] = -100 + 10 * j;
                records[6 + 4 * j] = -6;
            }
            loading[5 * k] = s.frame(records);
            loading[5 * k + 1] = 1;
        }
        s.anim(cursorFrame, 4, 0, 0, 0, cursorLitFrame, 4, 0, 0, 0);
        // The loading bar grows one step per tick over 21 ticks, after the cursor blink animation.
        s.anim(loading);
        return s;
    }

    /**
     * Moles for the zombies (three variants) or the bystander. Variant v owns anims 6v..6v+5: rise,
     * up, sink, struck, fall, hidden; 25 ticks up in all. The zombies also hold the spawn dust.
     */
    static Sheet moles(String name, int... colours) {
        Sheet s = new Sheet(name, 1);
        // Rising heights 16, 32, 48 in each variant's colour; a struck one is red until it is gone.
        int[][] frames = new int[colours.length + 1][3];
        // The extra pass where v equals colours.length builds the red struck frames.
        for (int v = 0; v <= colours.length; v++) {
            for (int k = 0; k < 3; k++) {
                int colour = v < colours.length ? colours[v] : 0xE06060;
                // The frame index is 3v + k: zombies get frames 0..11 with hidden at 12, the
                // bystander 0..5 with hidden at 6. HC | BOTTOM with dy -5 puts the bottom edge 5
                // pixels above the point.
                frames[v][k] = s.frame(s.module(30, 16 * (k + 1), colour), 0, -5, HC | BOTTOM);
            }
        }
        int[] struck = frames[colours.length];
        int hidden = s.frame();
        for (int v = 0; v < colours.length; v++) {
            int[] f = frames[v];
            // Rise takes 6 ticks, up 13 and sink 6, which makes the 25 ticks up.
            s.anim(f[0], 2, 0, 0, 0, f[1], 2, 0, 0, 0, f[2], 2, 0, 0, 0);
            s.anim(f[2], 13, 0, 0, 0);
            s.anim(f[1], 2, 0, 0, 0, f[0], 2, 0, 0, 0, hidden, 2, 0, 0, 0);
            // Struck lasts 6 ticks and fall another 6. Hidden has duration 0, so playback holds
            // it.
            s.anim(struck[2], 3, 0, 0, 0, struck[2], 3, 0, 0, 0);
            s.anim(struck[1], 2, 0, 0, 0, struck[0], 2, 0, 0, 0, hidden, 2, 0, 0, 0);
            s.anim(hidden, 0, 0, 0, 0);
        }
        // Only the three-colour zombie call adds the dust, as animation 3 x 6 = 18.
        if (colours.length == 3) {
            int[] dust = new int[5 * 8];
            for (int k = 0; k < 8; k++) {
                // The dust widths run 8, 13 … 43, each shown for 1 tick.
                dust[5 * k] = s.frame(s.module(8 + 5 * k, 6, 0x908070), 0, 0, HC | BOTTOM);
                dust[5 * k + 1] = 1;
            }
            s.anim(dust);                                         // 18
        }
        return s;
    }

    /** Weapon w: frame 4w its picture, 4w+1..4w+3 the swing; anim w the swing. */
    static Sheet weapons() {
        Sheet s = new Sheet("weapon", 1);
        for (int w = 0; w < 14; w++) {
            // The hue steps by w/14. HSBtoRGB sets the alpha byte to 0xFF, and the mask keeps only
            // the RGB part.
            int colour = Color.HSBtoRGB(w / 14f, 0.6f, 0.9f) & 0xFFFFFF;
            int picture = s.module(50, 50, colour);
            int head = s.module(24, 14, colour);
            s.frame(picture, 0, 0, CENTER);
            // Frame 4w + 1 is raised at -70 and 4w + 2 strikes at -40. Frame 4w + 3 at -25 is in
            // no animation.
            int raised = s.frame(head, 0, -70, HC);
            int strike = s.frame(head, 0, -40, HC);
            s.frame(head, 0, -25, HC);
            // Animation w shows the raised frame for 2 ticks, then the strike for 3.
            s.anim(raised, 2, 0, 0, 0, strike, 3, 0, 0, 0);
        }
        return s;
    }

    /** Digits in two colours, signs and labels, and the player's end-of-stage animations. */
    static Sheet font() {
        Sheet s = new Sheet("font", 1);
        s.frame(s.module(8, 19, 0xF0F0F0), 0, 0, 0);           // 0 minus
        for (int d = 0; d < 10; d++) {
            // Digit widths are 8 + d % 5, from 8 to 12, in frames 1..10.
            s.frame(s.module(8 + d % 5, 19, Color.HSBtoRGB(d / 10f, 0.5f, 1f) & 0xFFFFFF), 0, 0, 0);
        }
        s.frame(s.module(10, 19, 0xF0F0F0), 0, 0, 0);          // 11 times
        for (int d = 0; d < 10; d++) {
            // The same widths with darker hues fill frames 12..21.
            s.frame(s.module(8 + d % 5, 19, Color.HSBtoRGB(d / 10f, 0.9f, 0.7f) & 0xFFFFFF), 0, 0, 0);
        }
        s.frame(s.module(12, 19, 0xF0F0F0), 0, 0, 0);          // 22 percent
        s.frame(s.module(40, 19, 0xF08020), 0, 0, 0);          // 23 combo
        int[] banners = new int[5];
        int[] bannerColours = {0xC03030, 0x803030, 0x30A030, 0x308030, 0x806020};
        for (int k = 0; k < 5; k++) {
            banners[k] = s.frame(s.module(160, 40, bannerColours[k]), 0, 0, CENTER);   // 24..28
        }
        s.frame(s.module(100, 19, 0x604020), 0, 0, HC);        // 29 result title
        for (int k = 0; k < 5; k++) {
            s.frame(s.module(60, 19, 0x604020), 0, 0, 0);      // 30..34 result labels
        }
        s.anim(banners[0], 0, 0, 0, 0);
        // Four 5-tick entries give a 20-tick pass of two alternating banners.
        s.anim(banners[0], 5, 0, 0, 0, banners[1], 5, 0, 0, 0, banners[0], 5, 0, 0, 0, banners[1], 5, 0, 0, 0);
        s.anim(banners[2], 5, 0, 0, 0, banners[3], 5, 0, 0, 0, banners[2], 5, 0, 0, 0, banners[3], 5, 0, 0, 0);
        s.anim(banners[4], 5, 0, 0, 0, banners[1], 5, 0, 0, 0, banners[4], 5, 0, 0, 0, banners[1], 5, 0, 0, 0);
        return s;
    }

    /** HUD and item icons: each anim a centred icon, the blinking ones with a second entry. */
    static Sheet icons() {
        Sheet s = new Sheet("interface_icon", 1);
        // Frames 0..3 feed animations 0..3. From animation 4 on, each call adds one frame and one
        // animation, so their indexes match.
        int kill = s.frame(s.module(20, 20, 0x4A7A3A), 0, 0, CENTER);
        int killLit = s.frame(s.module(20, 20, 0xF0F0F0), 0, 0, CENTER);
        int timer = s.frame(s.module(16, 16, 0xE0E0E0), 0, 0, CENTER);
        int timerLit = s.frame(s.module(16, 16, 0xE04040), 0, 0, CENTER);
        s.anim(kill, 0, 0, 0, 0);
        s.anim(kill, 2, 0, 0, 0, killLit, 2, 0, 0, 0);
        s.anim(timer, 0, 0, 0, 0);
        s.anim(timer, 2, 0, 0, 0, timerLit, 2, 0, 0, 0);
        for (int k = 0; k < 10; k++) {                            // 4..13 items
            s.anim(s.frame(s.module(20, 20, Color.HSBtoRGB(k / 10f, 0.8f, 0.9f) & 0xFFFFFF), 0, 0, CENTER), 0, 0, 0, 0);
        }
        s.anim(s.frame(s.module(24, 24, 0xFFD700), 0, 0, CENTER), 0, 0, 0, 0);   // 14 trophy
        for (int k = 0; k < 12; k++) {                            // 15..26 weapon icons
            s.anim(s.frame(s.module(20, 20, Color.HSBtoRGB(k / 12f, 0.4f, 0.8f) & 0xFFFFFF), 0, 0, CENTER), 0, 0, 0, 0);
        }
        s.anim(s.frame(s.module(30, 30, 0x505050), 0, 0, CENTER), 0, 0, 0, 0);   // 27 failed crafting
        return s;
    }
}
