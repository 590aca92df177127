/*
 * Generates the game's data files: a bit-packed room file, two PNG tile sheets, a sprite bank of
 * PNG strips with collision masks, a two-language string table, sound effect records and a MIDI
 * tune. main creates the output directory and then calls each writer in turn. The writers share
 * only the tile-index constants and save, which puts each file under OUT. Rooms take the longest
 * path: rooms() builds Room objects from character rows, encodeRoom packs each one through Bits as
 * a palette, a run-length grid and a block of fields, and writeRooms frames those records and
 * appends a table of global values and every room's items.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into src/main/resources, each in the layout that its reader in
 * src/main/java expects. Run from the project's root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * This is a relative path, so it resolves against the working directory; main creates it
     * before any writer runs.
     */
    static final String OUT = "src/main/resources/";

    // --- Tile indices: the first sheet (/ti.dat) holds 24, the second (/ov.dat) counts on ---
    static final int T_EMPTY = 0, T_FILL = 1, T_FLOOR = 2, T_WALL = 3, T_STAIR_R = 4, T_STAIR_L = 5,
            T_CONVEYOR = 6, T_DEADLY = 8, T_CHECK = 9, T_TORCH = 10, T_ITEM = 12, T_ARROW = 14,
            T_BLOCK = 15, T_CURSOR_L = 16, T_CURSOR_R = 18;
    /**
     * A sheet of 24 tiles is three rows of eight, so sheet(TILE_COUNT) yields a 128 by 48 image.
     */
    static final int TILE_COUNT = 24;
    /**
     * Each O_ constant minus TILE_COUNT is a tile's place on the overlay sheet: digits 0 to 9 sit
     * at 0 to 9, and the colon at 10 has no constant. Lives follow at 11 and so on, up to the
     * pillar at 16, the last of the 17 tiles that writeTiles draws there.
     */
    static final int O_DIGITS = TILE_COUNT, O_LIVES = TILE_COUNT + 11, O_ITEMS = TILE_COUNT + 12,
            O_CLOCK = TILE_COUNT + 13, O_SOFT_L = TILE_COUNT + 14, O_SOFT_R = TILE_COUNT + 15,
            O_PILLAR = TILE_COUNT + 16;

    // Grid values: tile index in bits 8-17, flags below, animation frame count and delay above
    static int cell(int tile, int flags) {
        // Flags must stay below 256 and tile below 1024 to keep the fields apart; for example,
        // cell(T_WALL, 2) is 3 << 8 | 2 = 770.
        return tile << 8 | flags;
    }

    static int animated(int tile, int flags, int frames, int delay) {
        // Frames take bits 18 to 20 and delay takes bits 21 and up; the '>' conveyor, animated(6,
        // 0x11, 1, 1), gives 1536 + 17 + 262144 + 2097152 = 2360849.
        return tile << 8 | flags | frames << 18 | delay << 21;
    }

    /**
     * Conveyors differ from floor only by flag 0x10 or 0x08, '/' adds 4 to the '\\' stair's flags,
     * and the pillar uses overlay tile 40 with the wall's flags.
     */
    static int legend(char c) {
        switch (c) {
            case ' ': return cell(T_EMPTY, 0);
            case '.': return cell(T_FILL, 0);
            case '=': return cell(T_FLOOR, 1);
            case '#': return cell(T_WALL, 2);
            case 'P': return cell(O_PILLAR, 2);
            case '/': return cell(T_STAIR_R, 3 | 4);
            case '\\': return cell(T_STAIR_L, 3);
            case '>': return animated(T_CONVEYOR, 1 | 0x10, 1, 1);
            case '<': return animated(T_CONVEYOR, 1 | 0x08, 1, 1);
            case '^': return cell(T_DEADLY, 1 | 0x20);
            case 'C': return cell(T_CHECK, 1 | 0x40);
            case '*': return animated(T_TORCH, 0, 1, 3);
        }
        // Any other character, such as a typo in a row, ends the run inside writeRooms before
        // rm.dat or any later file is written.
        throw new IllegalArgumentException("legend " + c);
    }

    /**
     * A room is one screen of 16 rows of up to 32 characters, and absent rows and columns read as
     * spaces. Links are room indices packed into 6 bits each, so they must stay below 64, and
     * color is 24-bit RGB. Items go into writeRooms' table rather than the room's own record.
     */
    static final class Room {
        String[] rows;
        int up, down, left, right;
        int color;
        List<int[]> ropes = new ArrayList<>();     // speed, mode, angle, segments, target, wrap
        List<int[]> guardians = new ArrayList<>(); // image, kind, x/8, y, velocity, min, max, animation, animationMask, flags
        List<int[]> arrows = new ArrayList<>();    // tile, frames, position/8, origin/8, y, direction
        List<int[]> items = new ArrayList<>();     // x/8, y/8

        Room(int up, int down, int left, int right, int color, String... rows) {
            this.up = up; this.down = down; this.left = left; this.right = right;
            this.color = color;
            this.rows = rows;
        }
    }

    static final String FLOOR = "================================";

    /**
     * A room's place in this list is its index, which the links and the table's room numbers refer
     * to; rows given as "" become all-empty rows.
     */
    static List<Room> rooms() {
        List<Room> rooms = new ArrayList<>();
        // 0: the title room behind the main menu
        rooms.add(new Room(0, 0, 0, 0, 0xffffff,
                "PPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP", "................................",
                "...*..........*.........*.......", "................................",
                "................................", "................................",
                "................................", "................................",
                "................................", "................................",
                "................................", "................................",
                "................................", "................................",
                "................................", FLOOR));
        // 1: the start room
        Room start = new Room(3, 4, 35, 2, 0xffffff,
                "PPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP", "   *       *        *       *   ",
                "", "", "", "", "", "", "", "", "",
                " ####            /====\\         ",
                "                /      \\        ",
                "               /        \\       ",
                "        #     /          \\      ",
                "======CC==>>==============<<  ==");
        // Column 19 of row 10 lies just above the platform on row 11, whose '/====\\' spans
        // columns 16 to 21. Item x is limited to 5 bits and y to 4.
        start.items.add(new int[] {19, 10});
        // Column 31 of row 14 sits over the floor's last '=', past the two-column gap at 28 and
        // 29.
        start.items.add(new int[] {31, 14});
        rooms.add(start);
        // 2: a rope, a guardian going up and down, a deadly tile
        Room rope = new Room(2, 4, 1, 3, 0xffff00,
                "PPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP", "  *                          * ",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "===========================^====");
        // Speed is packed in 5 bits, segments in 6 and target in 8, so 16, 38 and 36 all fit.
        rope.ropes.add(new int[] {16, 1, 0, 38, 36, 1});
        // The y, min and max fields are 7 bits each, so 24 and 104 stay under the limit of 127.
        rope.guardians.add(new int[] {2, 1, 7, 24, 2, 24, 104, 0, 3, 0});
        rope.items.add(new int[] {3, 14});
        rope.items.add(new int[] {30, 14});
        rooms.add(rope);
        // 3: arrows both ways, platforms up to the top and stairs down; its up link is itself
        Room arrows = new Room(3, 1, 2, 4, 0xffffff,
                "", "", "",
                "            ====\\               ", "                 \\              ",
                "            ====  \\             ", "                   \\            ",
                "            ====    \\           ", "                     \\          ",
                "            ====      \\         ", "                       \\        ",
                "            ====        \\       ", "                         \\      ",
                "            ====          \\     ", "                           \\    ",
                FLOOR);
        // Origin gets only 4 bits and y only 3, so 13 and 6 are close to their limits of 15 and 7,
        // while position has 8 bits for its 100.
        arrows.arrows.add(new int[] {T_ARROW, 0, 100, 13, 6, 0});
        arrows.arrows.add(new int[] {T_ARROW, 0, 10, 7, 4, 1});
        // Column 14 of row 2 lies over the top '====' platform, which covers columns 12 to 15 of
        // row 3.
        arrows.items.add(new int[] {14, 2});
        rooms.add(arrows);
        // 4: below the start room's gap: a ledge over a drop long enough to kill, a guardian
        // walking across a platform, a checkpoint on the ledge
        Room drop = new Room(1, 1, 3, 1, 0xffffff,
                "", "", "                               #",
                "                               #",
                "                        ====CC= ",
                "", "", "", "", "", "", "", "",
                "          ===========           ", "",
                FLOOR);
        // The x of 14 lies between min 10 and max 18, inside the platform's columns 10 to 20 on
        // row 13. A y of 88 plus a frame's 16 logical pixels reaches 104, which is row 13 times 8.
        drop.guardians.add(new int[] {1, 0, 14, 88, 0, 10, 18, 0, 7, 0});
        drop.items.add(new int[] {4, 14});
        rooms.add(drop);
        // 5 (level 35 is taken modulo 6): the last room
        Room last = new Room(35, 35, 1, 1, 0xffffff,
                "PPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP", "      *                  *      ",
                "", "", "", "", "", "", "", "", "", "", "", "", "", FLOOR);
        // Both guardians have y 104, so a 16-pixel frame reaches 120, the top of floor row 15;
        // velocity, min and max are all 0.
        last.guardians.add(new int[] {3, 2, 3, 104, 0, 0, 0, 0, 3, 0});
        last.guardians.add(new int[] {4, 3, 25, 104, 0, 0, 0, 0, 1, 0});
        rooms.add(last);
        return rooms;
    }

    /** Writes bits most significant first, as BitReader reads them. */
    static final class Bits {
        /**
         * out holds the finished bytes; acc keeps up to seven pending bits and count says how
         * many.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        /**
         * Only the low bits of value are written, so put(300, 8) writes 44. For example, put(5, 3)
         * then put(1, 5) sends 101 and 00001 and flushes one byte, 0xA1. A width of 0 writes
         * nothing.
         */
        Bits put(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                acc = acc << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits align() {
            while (count != 0) put(0, 1);
            return this;
        }

        byte[] bytes() {
            // Aligning first pads the last partial byte with zeros instead of losing it.
            return align().out.toByteArray();
        }
    }

    /**
     * Packs one room: a 512-cell grid coded against a palette of its distinct cell values, then
     * the links, color, ropes, player image, guardians and arrows, in the bit widths below.
     */
    static byte[] encodeRoom(Room room) {
        int[] grid = new int[512];
        List<Integer> palette = new ArrayList<>();
        for (int row = 0; row < 16; row++) {
            String line = row < room.rows.length ? room.rows[row] : "";
            for (int col = 0; col < 32; col++) {
                int value = legend(col < line.length() ? line.charAt(col) : ' ');
                // The palette keeps first-seen order, so the top-left cell's value always gets
                // index 0.
                if (!palette.contains(value)) palette.add(value);
                grid[row * 32 + col] = palette.indexOf(value);
            }
        }
        // The all-ones code escapes a run, so it must lie past the palette
        int codeBits = 1;
        while ((1 << codeBits) - 1 < palette.size()) codeBits++;
        // With 3 palette entries, codeBits stays 2 and escape is 3; with 4 entries it grows to 3
        // and escape is 7, since 3 would then be a palette index.
        int escape = (1 << codeBits) - 1;

        // The header is a zero byte, then the palette size in 8 bits and each value in 32 bits.
        Bits bits = new Bits().put(0, 8).put(palette.size(), 8);
        for (int value : palette) bits.put(value, 32);
        // codeBits is stored minus one in 3 bits, so it ranges from 1 to 8.
        bits.put(codeBits - 1, 3);
        // The grid is scanned as one flat sequence of 512 cells, so a run can carry from one row's
        // end into the next row.
        for (int i = 0; i < 512;) {
            int run = 1;
            while (i + run < 512 && run < 256 && grid[i + run] == grid[i]) run++;
            // A run of three or more costs the escape, 8 bits of length minus one, and the code;
            // with codeBits 2, a row of 32 '.' takes 12 bits rather than 64. Runs cap at 256 so
            // that run - 1 fits in 8 bits. Runs of one or two go out literally, since the escape
            // form would be longer.
            if (run > 2) bits.put(escape, codeBits).put(run - 1, 8).put(grid[i], codeBits);
            else for (int k = 0; k < run; k++) bits.put(grid[i], codeBits);
            i += run;
        }
        bits.align();

        // Six bits per link allow room numbers up to 63, so the start room's left link of 35 fits.
        bits.put(room.up, 6).put(room.down, 6).put(room.left, 6).put(room.right, 6);
        bits.put(room.color, 24);
        // Two bits limit a room to three ropes; the guardian count below allows 15 and the arrow
        // count 7.
        bits.put(room.ropes.size(), 2);
        for (int[] r : room.ropes)
            bits.put(r[0], 5).put(r[1], 1).put(r[2], 8).put(r[3], 6).put(r[4], 8).put(r[5], 1);
        bits.put(0, 8); // the player's image in the sprite bank
        bits.put(room.guardians.size(), 4);
        for (int[] g : room.guardians)
            bits.put(g[0], 8).put(15, 4).put(g[1], 3).put(g[2], 5).put(g[3], 7).put(g[4], 4)
                    .put(g[5], 7).put(g[6], 7).put(g[7], 3).put(0, 2).put(g[8], 3).put(g[9], 3);
        bits.put(room.arrows.size(), 3);
        for (int[] a : room.arrows)
            bits.put(a[0], 10).put(a[1], 3).put(a[2], 8).put(a[3], 4).put(a[4], 3).put(a[5], 1);
        return bits.bytes();
    }

    /**
     * rm.dat holds a room-count byte, four zero bytes, each room as a 16-bit length and its bytes,
     * then the table framed the same way.
     */
    static void writeRooms() throws IOException {
        List<Room> rooms = rooms();
        Bits table = new Bits();
        table.put(0, 6);                                 // levelStart: the title room
        // Tile indices take 10 bits, up to 1023, so overlay indices such as O_SOFT_R, 39, fit.
        table.put(T_CURSOR_L, 10).put(T_CURSOR_R, 10);
        table.put(O_LIVES, 10).put(O_ITEMS, 10).put(O_CLOCK, 10).put(O_DIGITS, 10);
        table.put(O_SOFT_L, 10).put(O_SOFT_R, 10);
        // A top of 104 plus the player's 16-pixel frame reaches 120, the top of the start room's
        // floor row, and column 2 of that row is '='.
        table.put(1, 6).put(2, 5).put(104, 7);           // start room, column, top
        // Each 5 points at sprite bank entry 5, where writeSprites draws the drop as frame 1 and
        // the stand as frame 0.
        table.put(5, 8).put(1, 3).put(5, 8).put(0, 3);   // closing scene: the drop and the stand
        // cell(T_FILL, 0) is 256, which fits the 10-bit field.
        table.put(T_BLOCK, 10).put(cell(T_FILL, 0), 10);
        for (Room room : rooms) {
            // Items are listed in room order, each room's group prefixed by its count in 4 bits,
            // so a room holds at most 15.
            table.put(room.items.size(), 4);
            for (int[] item : room.items)
                table.put(T_ITEM, 10).put(1, 3).put(item[0], 5).put(item[1], 4);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A single byte allows up to 255 rooms; here there are six.
        out.writeByte(rooms.size());
        out.writeInt(0);
        for (Room room : rooms) {
            byte[] data = encodeRoom(room);
            // DataOutputStream writes the length big-endian in two bytes, so a record can be at
            // most 65535 bytes.
            out.writeShort(data.length);
            out.write(data);
        }
        byte[] data = table.bytes();
        out.writeShort(data.length);
        out.write(data);
        save("rm.dat", bytes.toByteArray());
    }

    // --- Art: flat-colour placeholders, 8x8 logical pixels a tile drawn at 2x ---

    static BufferedImage sheet(int tiles) {
        // The width of 128 pixels is eight tiles of 16. The height rounds the count up to whole
        // rows, so 17 tiles give three rows and 48 pixels.
        return new BufferedImage(128, (tiles + 7) / 8 * 16, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Coordinates and sizes are in a tile's 8x8 logical pixels and are doubled. Tile 9 starts at
     * (16, 16), so rect(ti, 9, c, 0, 0, 8, 3) fills 16 by 6 pixels there.
     */
    static void rect(BufferedImage sheet, int tile, int rgb, int x, int y, int w, int h) {
        Graphics2D g = sheet.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(tile % 8 * 16 + x * 2, tile / 8 * 16 + y * 2, w * 2, h * 2);
        g.dispose();
    }

    static void glyph(BufferedImage sheet, int tile, String text) {
        // The glyph gets a black background first, then white text with its baseline 13 pixels
        // down the tile.
        rect(sheet, tile, 0, 0, 0, 8, 8);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 15));
        g.drawString(text, tile % 8 * 16 + 3, tile / 8 * 16 + 13);
        g.dispose();
    }

    static void writeTiles() throws IOException {
        BufferedImage ti = sheet(TILE_COUNT);
        // Tiles 0 to 11 start opaque black, so the empty tile is black; tiles from 12 on stay
        // transparent wherever nothing is drawn.
        for (int t = 0; t < 12; t++) rect(ti, t, 0, 0, 0, 8, 8);
        rect(ti, T_FILL, 0x000050, 0, 0, 8, 8);
        rect(ti, T_FLOOR, 0x00c000, 0, 0, 8, 3);
        rect(ti, T_WALL, 0xc03000, 0, 0, 8, 8);
        rect(ti, T_WALL, 0x601800, 0, 3, 8, 1);
        rect(ti, T_WALL, 0x601800, 0, 7, 8, 1);
        // Each stair is four 2x2 steps: T_STAIR_R climbs from (0, 6) to (6, 0), and T_STAIR_L
        // mirrors it from (6, 6) to (0, 0).
        for (int s = 0; s < 4; s++) {
            rect(ti, T_STAIR_R, 0xffa000, s * 2, 6 - s * 2, 2, 2);
            rect(ti, T_STAIR_L, 0xffa000, 6 - s * 2, 6 - s * 2, 2, 2);
        }
        // The two conveyor frames are tiles 6 and 7. Dark stripes sit at x 0 and 4 in the first
        // frame and at 2 and 6 in the second, a shift of two between frames.
        for (int f = 0; f < 2; f++) {
            rect(ti, T_CONVEYOR + f, 0x808080, 0, 0, 8, 3);
            for (int s = f * 2; s < 8; s += 4) rect(ti, T_CONVEYOR + f, 0x303030, s, 0, 2, 3);
        }
        rect(ti, T_DEADLY, 0xffff00, 1, 2, 2, 6);
        rect(ti, T_DEADLY, 0xffff00, 5, 2, 2, 6);
        rect(ti, T_CHECK, 0x4060ff, 0, 0, 8, 3);
        rect(ti, T_TORCH, 0xff6000, 3, 2, 2, 5);
        rect(ti, T_TORCH + 1, 0xffe000, 3, 1, 2, 5);
        rect(ti, T_ITEM, 0xffffff, 2, 2, 4, 4);
        rect(ti, T_ITEM + 1, 0x00ffff, 2, 2, 4, 4);
        rect(ti, T_ARROW, 0xffffff, 0, 3, 8, 1);
        rect(ti, T_ARROW, 0xffffff, 0, 2, 2, 3);
        rect(ti, T_BLOCK, 0xa0a0a0, 0, 0, 8, 8);
        // Cursor frames shift one pixel apart, the left cursor rightward and the right one
        // leftward, across tiles 16 to 19.
        for (int f = 0; f < 2; f++) {
            rect(ti, T_CURSOR_L + f, 0xffff00, 1 + f, 2, 4, 4);
            rect(ti, T_CURSOR_R + f, 0xffff00, 3 - f, 2, 4, 4);
        }
        save("ti.dat", png(ti));

        // The 17 tiles, indices 0 to 16, each match an O_ constant minus TILE_COUNT.
        BufferedImage ov = sheet(17);
        for (int d = 0; d < 10; d++) glyph(ov, d, String.valueOf(d));
        glyph(ov, 10, ":");
        // Tile 11 is O_LIVES; tiles 12 to 16 below follow as O_ITEMS, O_CLOCK, O_SOFT_L, O_SOFT_R
        // and O_PILLAR.
        rect(ov, 11, 0xffffff, 3, 1, 2, 6);
        rect(ov, 12, 0x00ffff, 2, 2, 4, 4);
        rect(ov, 13, 0xffff00, 1, 1, 6, 6);
        rect(ov, 14, 0x4060ff, 0, 0, 8, 8);
        rect(ov, 15, 0x00c000, 0, 0, 8, 8);
        rect(ov, 16, 0x8000c0, 0, 0, 8, 8);
        save("ov.dat", png(ov));
    }

    // Each bank entry: 8 frames of 16x16 logical pixels in one strip, and their collision map
    static void writeSprites() throws IOException {
        // Entries 1 to 4 take colors[entry]; entries 0 and 5 are drawn by their own branches.
        int[] colors = {0xffffff, 0xff00ff, 0x00ffff, 0xff0000, 0x00ff00};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // sp.dat starts with the entry count in a byte and four zero bytes. Each entry then
        // follows as a 16-bit length, a PNG strip and its 256-byte mask.
        out.writeByte(6);
        out.writeInt(0);
        for (int entry = 0; entry < 6; entry++) {
            // Eight frames sit side by side, each scaled 2x into a 32 by 32 cell at x f * 32.
            BufferedImage strip = new BufferedImage(256, 32, BufferedImage.TYPE_INT_ARGB);
            for (int f = 0; f < 8; f++) {
                BufferedImage frame = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                if (entry == 0) {
                    // The player: head, body and legs; frames 4-7 face right, the phase moves the legs
                    fill(frame, 0xffffff, 6, 0, 4, 4);
                    fill(frame, 0xffffff, 4, 4, 8, 7);
                    // Frame bit 0 moves the left leg from x 5 to 6, and bit 1 moves the right leg
                    // from 9 to 8, so frames 0 to 3 cover all four leg pairings.
                    fill(frame, 0xffffff, 5 + (f & 1), 11, 2, 5);
                    fill(frame, 0xffffff, 9 - (f & 2) / 2, 11, 2, 5);
                    fill(frame, 0xff0000, (f & 4) != 0 ? 9 : 6, 1, 1, 1);
                } else if (entry == 5) {
                    // The closing scene: frame 0 the stand, frame 1 the drop
                    if (f == 0) fill(frame, 0xa0a0a0, 0, 8, 16, 8);
                    else fill(frame, 0xa06020, 2, 0, 12, 16);
                } else {
                    // The 1x2 black mark moves one pixel right per frame, from x 4 in frame 0 to
                    // 11 in frame 7.
                    fill(frame, colors[entry], 3, 1, 10, 15);
                    fill(frame, 0x000000, 4 + f, 3, 1, 2);
                }
                Graphics2D g = strip.createGraphics();
                g.drawImage(frame, f * 32, 0, 32, 32, null);
                g.dispose();
            }
            byte[] image = png(strip);
            // The length counts both the PNG and the 256 mask bytes written after it.
            out.writeShort(image.length + 256);
            out.write(image);
            out.write(mask(strip));
        }
        save("sp.dat", bytes.toByteArray());
    }

    static void fill(BufferedImage frame, int rgb, int x, int y, int w, int h) {
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    // 32 bytes a frame: 16 rows of the left 8-pixel column, then 16 of the right; bit n is pixel n
    static byte[] mask(BufferedImage strip) {
        byte[] mask = new byte[256];
        for (int f = 0; f < 8; f++)
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    if ((strip.getRGB(f * 32 + x * 2, y * 2) >>> 24) != 0)
                        mask[f * 32 + (x < 8 ? 0 : 16) + y] |= 1 << (x & 7);
        return mask;
    }

    // --- Text: two pages, each with every entry ---

    static final String[] ENGLISH = {
        "New game", "Continue", "About", "Music: on", "Music: off", "Effects: on", "Effects: off",
        "Info", "Language", "Exit",
        "Resume", "Save game", "Load game", "Quit to title",
        "Find every item in the house before the clock strikes midnight.",
        "Walk with left and right, jump with up or fire. Ropes are climbed with left and right.",
        "The left soft key opens the game menu, the right one hides the status bar.",
        "Version", "A platform game", "Made for MIDP 2.0 phones.",
        "Moving", "Walls stop you, stairs carry you up and down, conveyors push you along.",
        "Danger", "Guardians, arrows and bright tiles cost a life, and so does a long fall.",
        "Checkpoints", "A blue floor tile marks the place where you start again.",
        "Saving", "The game menu saves one game; Continue brings it back.",
        "Code: JSW project", "Art: placeholder", "Sound: placeholder",
        "Distributed by",
        "Menu", "Status",
        "Game over",
        "Well done!",
        "You saved more than twice.",
        "A platform game",
    };

    /**
     * Entries pair with ENGLISH by position, 38 in each. writeStrings writes ENGLISH.length as the
     * entry count and numbers each page's entries by position, so both arrays must keep the same
     * order and length.
     */
    static final String[] GERMAN = {
        "Neues Spiel", "Weiterspielen", "Über", "Musik: an", "Musik: aus", "Effekte: an",
        "Effekte: aus", "Info", "Sprache", "Beenden",
        "Weiter", "Spiel sichern", "Spiel laden", "Zum Titel",
        "Finde jeden Gegenstand im Haus, bevor die Uhr Mitternacht schlägt.",
        "Gehen mit links und rechts, springen mit oben oder Feuer. Seile klettert man mit links und rechts.",
        "Die linke Softtaste öffnet das Spielmenü, die rechte blendet die Anzeige aus.",
        "Version", "Ein Plattformspiel", "Für MIDP-2.0-Telefone gemacht.",
        "Bewegen", "Mauern halten dich auf, Treppen tragen dich, Bänder schieben dich.",
        "Gefahr", "Wächter, Pfeile und helle Felder kosten ein Leben, ein tiefer Sturz auch.",
        "Kontrollpunkte", "Ein blaues Bodenfeld markiert den Ort, an dem du neu beginnst.",
        "Sichern", "Das Spielmenü sichert ein Spiel; Weiterspielen holt es zurück.",
        "Code: JSW-Projekt", "Grafik: Platzhalter", "Ton: Platzhalter",
        "Vertrieben von",
        "Menü", "Anzeige",
        "Spiel vorbei",
        "Geschafft!",
        "Du hast öfter als zweimal gesichert.",
        "Ein Plattformspiel",
    };

    /**
     * st.dat holds a 16-bit header size, the header, a zero byte, one 16-bit offset word per page,
     * then the pages. Each page is a count byte and then, per entry, an id byte and a writeUTF
     * string.
     */
    static void writeStrings() throws IOException {
        String[][] pages = {ENGLISH, GERMAN};
        String[][] names = {{"English", "en_uk"}, {"Deutsch", "de_de"}};
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeByte(ENGLISH.length);
        h.writeByte(pages.length);
        for (String[] name : names) {
            // writeUTF puts a 2-byte length before modified UTF-8, in which each umlaut on the
            // German page takes two bytes.
            h.writeUTF(name[0]);
            h.writeUTF(name[1]);
        }
        byte[][] data = new byte[pages.length][];
        for (int p = 0; p < pages.length; p++) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(page);
            d.writeByte(pages[p].length);
            for (int id = 0; id < pages[p].length; id++) {
                d.writeByte(id);
                d.writeUTF(pages[p][id]);
            }
            data[p] = page.toByteArray();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(header.size());
        out.write(header.toByteArray());
        out.writeByte(0); // no shared entries
        // StringTable.loadPage lands 4 bytes past page p's word plus the word's value
        int words = out.size();
        // start is where the first page's data will begin, right after the page words.
        int start = words + 2 * pages.length;
        for (int p = 0; p < pages.length; p++) {
            // Here the header is 34 bytes, so words is 37 and start is 41. Page 0's word is 41 -
            // 41 = 0, and page 1's is (41 + page 0's length) - 43, which is page 0's length minus
            // 2.
            out.writeShort(start - (words + 2 * p + 4));
            start += data[p].length;
        }
        for (byte[] page : data) out.write(page);
        save("st.dat", bytes.toByteArray());
    }

    // --- Sound: five short placeholder effects and a short MIDI tune ---

    static void writeSounds() throws IOException {
        // fx.dat holds a count byte, four zero bytes, then five records, each a 4-byte length and
        // that many data bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(5);
        out.writeInt(0);
        for (int i = 0; i < 5; i++) {
            out.writeInt(4);
            // The records share their first three bytes; only the last differs, taking the values
            // 64, 72, 80, 88 and 96.
            out.write(new byte[] {2, 74, 58, (byte) (64 + i * 8)});
        }
        save("fx.dat", bytes.toByteArray());
    }

    static void writeMusic() throws Exception {
        // Four ticks per quarter note make each note's two ticks an eighth note.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        int[] notes = {60, 64, 67, 72, 67, 64, 60, 55};
        for (int i = 0; i < notes.length; i++) {
            // Note i sounds from tick i * 2 until tick i * 2 + 2, where the next note starts, so
            // the eight notes play back to back over 16 ticks on channel 0 at velocity 90.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // File type 0 is the single-track Standard MIDI File layout, which matches the one track
        // built here.
        MidiSystem.write(sequence, 0, bytes);
        save("mu.dat", bytes.toByteArray());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        // save overwrites any existing file, and try-with-resources closes the stream even when
        // the write throws.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws Exception {
        // The result of mkdirs is not checked, so a directory that cannot be made surfaces as an
        // exception from the first save.
        new java.io.File(OUT).mkdirs();
        // The writers run in this order, and an exception stops the rest while leaving files
        // already written in place.
        writeRooms();
        writeTiles();
        writeSprites();
        writeStrings();
        writeSounds();
        writeMusic();
    }
}
