/*
 * Abstract full-screen canvas that draws a 32x16 tile map at double scale, with animated cells,
 * pixels, sprites, outlined text, menu tiles and hotspots layered on top; positions are kept in
 * half-scale units and doubled when drawn. Tiles are rendered into an off-screen buffer only by
 * reset and scrollTo, and paint copies that buffer before drawing the overlays. Each run call is
 * one frame: the subclass's update, then cell ticks, then a repaint; overlays live in fixed-size
 * slot tables that resetAll and the clear methods empty. Key events become the keyState bit set,
 * and the class also plays MIDI and Nokia sounds, keeps one record per record store and reads
 * properties.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class TileCanvas extends FullCanvas implements CommandListener, Runnable {
    public final int mapCols;
    public final int mapRows;
    public final int halfWidth;
    public final int halfHeight;
    /**
     * Height in pixels of each black band when the screen is taller than 256 pixels; for a
     * 300-pixel screen halfHeight is 150 and each band is 22 pixels, centring the 256-pixel map
     * area.
     */
    private final int letterbox;
    public final int viewCols;
    public final int viewRows;
    private Image frontBuffer;
    private Graphics backGraphics;
    /**
     * True when the whole 32x16 map is rendered once into a 512x256 image; false when two
     * view-sized buffers take turns as front and back.
     */
    private final boolean singleBuffer;
    private final Image bufferA;
    private final Graphics bufferAGraphics;
    private final Image bufferB;
    private final Graphics bufferBGraphics;
    /**
     * True while bufferA is the front buffer, so the next whole-cell scroll copies into bufferB.
     */
    private boolean bufferFlipped;
    /**
     * scrollX and scrollY hold the last target after scrollTo adjusts it, pixelOffset holds the
     * sub-cell remainder, and tileX and tileY hold the map position of the back buffer's top-left
     * corner.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int pixelOffsetX = 0;
    public int pixelOffsetY = 0;
    public int tileX = 0;
    public int tileY = 0;
    private int lastDeltaX = 0;
    private int lastDeltaY = 0;
    /**
     * Held inputs: 1 left, 2 right, 4 up, 8 down, 16 fire, and 32, 64, 128, 256 for GAME_A to
     * GAME_D.
     */
    public int keyState;
    /**
     * Indexed [row][column]; bits 8 to 17 of each value select the tile drawn, and the other bits
     * are kept for callers of getTileMasked.
     */
    private final int[][] tileGrid = new int[16][32];
    private final Image tileSheet;
    private final Image tileSheetAlt;
    private final int tileCount;
    /**
     * Source offsets into the tile sheets, one for each 10-bit tile index.
     */
    private final short[] tileOffsetX = new short[1024];
    private final short[] tileOffsetY = new short[1024];
    private int spriteCount = 0;
    private final Sprite[] sprites = new Sprite[16];
    private int cellCount = 0;
    /**
     * 97 cells so that cells[cellCount] stays in bounds when cellCount reaches its limit of 96.
     */
    private final Animation[] cells = new Animation[97];
    private int pixelCount = 0;
    /**
     * Stored as bytes and read back with & 0xff, so pixel coordinates wrap into 0 to 255; 300 is
     * kept as 44.
     */
    private final byte[] pixelX = new byte[64];
    private final byte[] pixelY = new byte[64];
    private int pixelColor = -1;
    private int textCount = 0;
    private final char[][] textChars = new char[7][32];
    private final int[] textLengths = new int[7];
    private final int[] textX = new int[7];
    private final int[] textY = new int[7];
    private int menuCount = 0;
    private final int[][] menuItems = new int[4][];
    private final int[] menuX = new int[4];
    private final int[] menuY = new int[4];
    private final int[] menuLengths = new int[4];
    private boolean menuVisible = true;
    private int[] hotX = new int[2];
    private int[] hotY = new int[2];
    private int[] hotTile = new int[2];
    private int hotCount = 0;
    private Command[] commands = new Command[2];
    private final Font font;
    public final int fontAdjust;
    public boolean soundOn    = false;
    public boolean sfxOn      = false;
    private String midiName  = null;
    private Player player    = null;
    private Sound[] sounds   = null;
    private final MIDlet midlet;
    private boolean running   = true;

    public TileCanvas(int width, int height, String tileSheetName, String tileSheetAltName, Object midletObj) throws IOException {
        // Widths below 96 or heights below 54 fall back to the canvas size; halves round up, so a
        // 175-pixel width gives halfWidth 88.
        if (width < 96)  width  = getWidth();
        if (height < 54) height = getHeight();
        if (width % 2 != 0)  halfWidth  = width  / 2 + 1;
        else                  halfWidth  = width  / 2;
        if (height % 2 != 0) halfHeight = height / 2 + 1;
        else                  halfHeight = height / 2;
        if (halfHeight > 128) letterbox = halfHeight - 128;
        else                  letterbox = 0;
        // colCount is the number of 8-unit cells covering halfWidth, rounded up; below 32 the
        // buffer gets two spare columns for scrolling. For width 176: halfWidth 88, 11 visible
        // columns, mapCols 13.
        int colCount = halfWidth / 8;
        if (halfWidth % 8 != 0) colCount++;
        if (colCount < 32) {
            mapCols = colCount + 2;
            viewCols = colCount;
        } else {
            mapCols = 32;
            viewCols = 32;
        }
        int rowCount = halfHeight / 8;
        if (halfHeight % 8 != 0) rowCount++;
        if (rowCount < 16) {
            mapRows = rowCount + 2;
            viewRows = rowCount;
        } else {
            mapRows = 16;
            viewRows = 16;
        }
        // Large maps use one fixed-size buffer; small ones scroll by copying between two buffers
        if (mapCols * mapRows * 2 >= 512) {
            // For a 240x320 screen, mapCols 17 and mapRows 16 give 544, so the whole map is drawn
            // at 16 pixels per cell; 176x208 gives 13x15, 390, and two 208x240 buffers.
            singleBuffer = true;
            bufferA = Image.createImage(512, 256);
            bufferB = null;
            bufferBGraphics = null;
        } else {
            singleBuffer = false;
            bufferA = Image.createImage(mapCols * 8 * 2, mapRows * 8 * 2);
            bufferB = Image.createImage(mapCols * 8 * 2, mapRows * 8 * 2);
            bufferBGraphics = bufferB.getGraphics();
        }
        bufferAGraphics = bufferA.getGraphics();
        frontBuffer = bufferA;
        backGraphics = bufferAGraphics;
        bufferFlipped = true;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Image image = null;
        try { image = Image.createImage(tileSheetName); } catch (Exception ex) {}
        tileSheet = image;
        // If the second sheet fails to load, image still holds the first sheet, so both fields
        // refer to the same image.
        try { image = Image.createImage(tileSheetAltName); } catch (Exception ex) {}
        tileSheetAlt = image;
        // Sheet tiles are 16 pixels square; each index maps to its column and row in a grid
        // tilesPerRow wide, so with a 128-pixel sheet index 10 sits at offset (32, 16).
        int tilesPerRow = tileSheet.getWidth() / 16;
        tileCount = tileSheet.getHeight() / 16 * tilesPerRow;
        int tileIndex = 0;
        for (int t = 0; t < tileOffsetX.length; t++) {
            // With two distinct sheets, numbering restarts at tileCount so higher indices address
            // the alternate sheet from its top-left, laid out with the first sheet's row width.
            if (t == tileCount && tileSheet != tileSheetAlt) tileIndex = 0;
            tileOffsetX[t] = (short)(tileIndex % tilesPerRow * 8 * 2);
            tileOffsetY[t] = (short)(tileIndex / tilesPerRow * 8 * 2);
            tileIndex++;
        }
        for (int t = 0; t < cells.length; t++) cells[t] = new Animation();
        midlet = (MIDlet) midletObj;
        int adjust = 0;
        // A missing or non-numeric Font-Adjust property leaves the line-height adjustment at 0.
        try { adjust = Integer.parseInt(getProperty("Font-Adjust")); } catch (Exception ex) {}
        fontAdjust = adjust;
    }

    public final void setTile(int x, int y, int value) {
        // Writes outside the 32x16 grid are ignored; a change shows on screen only after reset or
        // when a scroll redraws that cell.
        if (x >= 0 && x < 32 && y >= 0 && y < 16) tileGrid[y][x] = value;
    }

    public final int getTile(int x, int y) {
        return getTileMasked(x, y, -1);
    }

    public final int getTileMasked(int x, int y, int mask) {
        // Out-of-grid reads return 0; getTile passes -1 to keep every bit.
        if (x >= 0 && x < 32 && y >= 0 && y < 16) return tileGrid[y][x] & mask;
        return 0;
    }

    /**
     * This unpacks bits 8-17 as startFrame, 3-4 as playMode, 18-20 as frameCount and 21-23 as
     * frameDelay. For example, 0x200500 gives startFrame 5, playMode 0, frameCount 0 and
     * frameDelay 1.
     */
    public final Animation spriteAt(int x, int y, int packed) {
        // playMode keeps its bit position, so it arrives as 0, 8, 16 or 24, the same form as the 8
        // that newCell passes.
        return newCellAt(x, y, (packed & 0x3ff00) >> 8, 0, packed & 0x18,
                                                          (packed & 0x1c0000) >> 18, (packed & 0xe00000) >> 21);
    }

    public final Animation newCell() {
        return newCellAt(0, 0, 0, 0, 8, 0, 0);
    }

    /**
     * Cells come from the pool built in the constructor. cellCount counts those started since
     * resetAll, and only those are ticked and drawn. Past 96 the spare last cell comes back
     * unstarted.
     */
    public final Animation newCellAt(int x, int y, int startFrame, int frame, int playMode, int frameCount, int frameDelay) {
        Animation cell = cells[cellCount];
        if (cellCount < 96) {
            cell.start(x, y, startFrame, frame, playMode, frameCount, frameDelay);
            cellCount++;
        }
        return cell;
    }

    private final void updateCells() {
        // Only cells started since resetAll are ticked, newest first.
        for (int i = cellCount - 1; i >= 0; i--) cells[i].tick();
    }

    /**
     * Clears all scroll state and redraws the back buffer from tileGrid: the full 32x16 map in
     * single-buffer mode, otherwise mapCols by mapRows cells from the origin.
     */
    public final void reset() {
        scrollX = 0;
        scrollY = 0;
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        tileX = 0;
        tileY = 0;
        if (singleBuffer) drawTiles(0, 0, 32, 16);
        else drawTiles(0, 0, mapCols, mapRows);
    }

    private final void drawTiles(int startX, int startY, int countX, int countY) {
        // Cell coordinates become buffer pixels relative to tileX and tileY; with startX 3 and
        // tileX 16, drawing starts at (24 - 16) * 2 = 16. Each cell is clipped to 16x16 so only
        // one sheet tile shows, and indices at or above tileCount come from the alternate sheet.
        int px = (startX * 8 - tileX) * 2;
        int py = (startY * 8 - tileY) * 2;
        for (int r = startY; r < startY + countY; r++) {
            int x = px;
            for (int c = startX; c < startX + countX; c++) {
                int tile = (getTileMasked(c, r, -1) >> 8) & 0x3ff;
                backGraphics.setClip(x, py, 16, 16);
                backGraphics.drawImage(tile < tileCount ? tileSheet : tileSheetAlt,
                                        x - tileOffsetX[tile], py - tileOffsetY[tile],
                                        Graphics.TOP | Graphics.LEFT);
                x += 16;
            }
            py += 16;
        }
    }

    public final void scrollTo(int dx, int dy) {
        lastDeltaX = dx;
        lastDeltaY = dy;
        // Zero and negative targets are treated as 0. In single-buffer mode the negated target
        // becomes the image offset; in two-buffer mode 8 is subtracted, and paint takes the same 8
        // off again whenever the last target was positive.
        if (dx > 0) {
            if (singleBuffer) dx = -dx;
            else              dx -= 8;
        } else dx = 0;
        if (dy > 0) {
            if (singleBuffer) dy = -dy;
            else              dy -= 8;
        } else dy = 0;
        if (singleBuffer) {
            pixelOffsetX = dx;
            pixelOffsetY = dy;
        } else {
            // Trace from reset with scrollTo(10, 0): dx becomes 2, pixelOffsetX -2 and (0 - 2) / 8
            // is 0, so nothing is redrawn. A following scrollTo(17, 0) gives dx 9, pixelOffsetX
            // (-2 - 7) % 8 = -1 and tileDeltaX -1, so tileX becomes 8, one column is redrawn and
            // paint places the origin at 17.
            int ddx = scrollX - dx;
            if (ddx != 0) pixelOffsetX = (pixelOffsetX + ddx) % 8;
            int ddy = scrollY - dy;
            if (ddy != 0) pixelOffsetY = (pixelOffsetY + ddy) % 8;
            int tileDeltaX = (tileX - dx) / 8;
            int tileDeltaY = (tileY - dy) / 8;
            // Division truncates toward zero, so the buffer is shifted only once the target has
            // moved a whole 8-unit cell from tileX.
            if (tileDeltaX != 0 || tileDeltaY != 0) {
                tileX = dx + pixelOffsetX;
                tileY = dy + pixelOffsetY;
                // Copy the shifted contents into the other buffer, then redraw only the exposed edges
                if (bufferFlipped) {
                    // The clip is reset first because drawTiles leaves a 16x16 clip on the target
                    // Graphics; the old front image is copied in shifted 16 pixels per cell moved,
                    // negative when the view moves right or down.
                    bufferBGraphics.setClip(0, 0, mapCols * 8 * 2, mapRows * 8 * 2);
                    bufferBGraphics.drawImage(bufferA, tileDeltaX * 8 * 2, tileDeltaY * 8 * 2, Graphics.TOP | Graphics.LEFT);
                    frontBuffer = bufferB;
                    backGraphics = bufferBGraphics;
                } else {
                    bufferAGraphics.setClip(0, 0, mapCols * 8 * 2, mapRows * 8 * 2);
                    bufferAGraphics.drawImage(bufferB, tileDeltaX * 8 * 2, tileDeltaY * 8 * 2, Graphics.TOP | Graphics.LEFT);
                    frontBuffer = bufferA;
                    backGraphics = bufferAGraphics;
                }
                bufferFlipped = !bufferFlipped;
                int col = tileX / 8;
                int row = tileY / 8;
                // Only newly exposed strips are redrawn. After a horizontal step tileDeltaX holds
                // the number of columns moved and col is past any left strip, so the row strips
                // span mapCols - tileDeltaX columns and skip the corner already drawn.
                if (tileDeltaX < 0) {
                    tileDeltaX = -tileDeltaX;
                    drawTiles(col + mapCols - tileDeltaX, row, tileDeltaX, mapRows);
                } else if (tileDeltaX > 0) {
                    drawTiles(col, row, tileDeltaX, mapRows);
                    col += tileDeltaX;
                }
                if (tileDeltaY < 0) {
                    drawTiles(col, row + mapRows + tileDeltaY, mapCols - tileDeltaX, -tileDeltaY);
                } else if (tileDeltaY > 0) {
                    drawTiles(col, row, mapCols - tileDeltaX, tileDeltaY);
                }
            }
            // Storing the adjusted target lets the next call measure its movement from this one.
            scrollX = dx;
            scrollY = dy;
        }
    }

    public final void addSprite(Sprite sprite) {
        // Beyond 16 sprites further additions are dropped until resetAll.
        if (spriteCount < 16) sprites[spriteCount++] = sprite;
    }

    public final void clearPixels() {
        pixelCount = 0;
    }

    public final void setPixelColor(int color) {
        // The top byte is forced to all ones; the lower 24 bits carry the RGB colour.
        pixelColor = 0xff000000 | color;
    }

    public final void addPixel(int x, int y) {
        // Beyond 64 points further ones are dropped; clearPixels or resetAll empty the list.
        if (pixelCount < 64) {
            pixelX[pixelCount] = (byte) x;
            pixelY[pixelCount] = (byte) y;
            pixelCount++;
        }
    }

    public final void clearText() {
        textCount = 0;
    }

    public final void clearTextLength(int slot) {
        textLengths[slot] = 0;
    }

    public final int addText(char[] chars, int x, int y) {
        return addTextAt(chars, 0, chars.length, x, y);
    }

    public final int addTextAt(char[] chars, int start, int count, int x, int y) {
        int slot = textCount;
        // Up to 7 slots are handed out in order; once full, each further call overwrites slot 6.
        // The returned slot can be passed to setTextAt or clearTextLength.
        if (textCount < 7) textCount++;
        else slot = 6;
        setTextAt(slot, chars, start, count, x, y);
        return slot;
    }

    public final void setTextAt(int slot, char[] chars, int start, int count, int x, int y) {
        // Runs of 32 or more characters are ignored, leaving the slot's old contents. '|'
        // characters are skipped and shorten the stored line; positions are doubled to pixels and
        // y moves down half a font height because text is drawn bottom-anchored.
        if (count < 32) {
            int len = 0;
            for (int j = start; j < start + count; j++) {
                if (chars[j] != '|') { textChars[slot][len] = chars[j]; len++; }
            }
            textLengths[slot] = len;
            textX[slot] = x * 2;
            textY[slot] = y * 2 + font.getHeight() / 2;
        }
    }

    public final void setTextLine(int slot, char[] chars, int x, int y) {
        setTextAt(slot, chars, 0, chars.length, x, y);
    }

    public final int textHeight(char[] chars) {
        // The characters are not measured; the result is the same line step wrapTextTo uses.
        return font.getHeight() / 2 + fontAdjust;
    }

    public final int textWidth(char[] chars, int start, int count) {
        // Font widths are in pixels, halved here to the half-scale units used for positions.
        return font.charsWidth(chars, start, count) / 2;
    }

    public final int maxTextWidth(char[][] lines) {
        int max = 0;
        for (int i = 0; i < lines.length; i++) {
            int w = textWidth(lines[i], 0, lines[i].length);
            if (w > max) max = w;
        }
        return max;
    }

    public final int wrapText(char[] chars, int x, int y) {
        return wrapTextTo(chars, x, y, halfWidth);
    }

    public final int wrapTextTo(char[] chars, int x, int y, int maxWidth) {
        int length   = chars.length;
        int lineStart = 0;
        int lastBreak = 0;
        int wordStart = 0;
        // Words end at a space or '|'. When the line from lineStart through the current word
        // reaches maxWidth or 32 characters, text up to the previous word's end is emitted and the
        // current word starts a new line; for "ab cd" where only "ab" fits, "ab" goes at y, "cd"
        // one line lower, and that lower y is returned.
        while (wordStart < length) {
            int wordEnd = wordStart;
            while (wordEnd < length && chars[wordEnd] != ' ' && chars[wordEnd] != '|') wordEnd++;
            if (textWidth(chars, lineStart, wordEnd - lineStart) >= maxWidth ||
                wordEnd - lineStart >= 32) {
                addTextAt(chars, lineStart, lastBreak - lineStart, x, y);
                y += font.getHeight() / 2 + fontAdjust;
                lineStart = wordStart;
            }
            if (wordEnd == length) {
                addTextAt(chars, lineStart, wordEnd - lineStart, x, y);
            }
            wordStart = wordEnd + 1;
            lastBreak = wordEnd;
        }
        return y;
    }

    public void resetAll() {
        // Empties the per-frame lists of sprites, pixels, cells and text; menus and hotspots are
        // kept and have their own clears.
        spriteCount = 0;
        pixelCount  = 0;
        cellCount   = 0;
        textCount   = 0;
    }

    public final void resetMenu() {
        menuCount = 0;
    }

    public final int addMenu(int x, int y, int[] items) {
        int slot = menuCount;
        // Four menu slots; once full, slot 3 is overwritten.
        if (menuCount < 4) menuCount++;
        else slot = 3;
        setMenu(slot, x, y, items);
        return slot;
    }

    public final void setMenu(int slot, int x, int y, int[] items) {
        // The caller's array itself is stored, so changes to it show on the next paint. menuX is
        // the left edge of the last item and paint steps left 16 pixels per item, so with x 10 and
        // three items they land at 52, 36 and 20, item 0 at x * 2.
        menuItems[slot] = items;
        menuLengths[slot] = items.length;
        menuX[slot] = (x + menuLengths[slot] * 8 - 8) * 2;
        menuY[slot] = y * 2;
    }

    public final void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    public final void addHotspot(int x, int y, int tile, String label) {
        // Only two hotspots are kept, and the label is not stored.
        if (hotCount < 2) {
            hotX[hotCount] = x * 2;
            hotY[hotCount] = y * 2;
            hotTile[hotCount] = tile;
            hotCount++;
        }
    }

    public final void clearHotspots() {
        hotCount = 0;
    }

    public final void paint(Graphics graphics) {
        // Shifting by the band height centres the 256-pixel map area; it is undone before the
        // bands, menus and hotspots are drawn.
        if (letterbox > 0) graphics.translate(0, letterbox);
        int offsetX = pixelOffsetX;
        int offsetY = pixelOffsetY;
        if (!singleBuffer) {
            // In two-buffer mode the buffer starts one spare cell before the view, so a positive
            // scroll pulls the image back a further 8 units. originX and originY are then the map
            // coordinates of the screen's top-left, used to place cells, pixels, sprites and text.
            if (lastDeltaX > 0) offsetX -= 8;
            if (lastDeltaY > 0) offsetY -= 8;
        }
        graphics.drawImage(frontBuffer, offsetX * 2, offsetY * 2, Graphics.TOP | Graphics.LEFT);
        int originX = tileX - offsetX;
        int originY = tileY - offsetY;
        // Drawing runs from the last entry to the first, so entry 0 ends on top, here and for
        // pixels, sprites, menus, hotspots and text.
        for (int idx = cellCount - 1; idx >= 0; idx--) {
            Animation cell = cells[idx];
            if (cell.visible) {
                int sx = (cell.x - originX) * 2;
                int sy = (cell.y - originY) * 2;
                int tile = (cell.startFrame + cell.frame) & 0x3ff;
                graphics.setClip(sx, sy, 16, 16);
                graphics.drawImage(tile < tileCount ? tileSheet : tileSheetAlt,
                                    sx - tileOffsetX[tile], sy - tileOffsetY[tile],
                                    Graphics.TOP | Graphics.LEFT);
            }
        }
        if (pixelCount > 0) {
            // The clip is widened again because each cell drawn above left a 16x16 clip.
            graphics.setClip(0, 0, mapCols * 8 * 2, mapRows * 8 * 2);
            graphics.setColor(pixelColor);
            for (int idx = pixelCount - 1; idx >= 0; idx--) {
                graphics.fillRect(((pixelX[idx] & 0xff) - originX) * 2,
                                   ((pixelY[idx] & 0xff) - originY) * 2, 2, 2);
            }
        }
        for (int idx = spriteCount - 1; idx >= 0; idx--) {
            sprites[idx].draw(graphics, originX, originY);
        }
        // Bands are drawn in screen coordinates: one from the top down letterbox pixels and one
        // below the 256-pixel map area.
        if (letterbox > 0) {
            graphics.translate(0, -letterbox);
            graphics.setClip(0, 0, halfWidth * 2, halfHeight * 2);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, halfWidth * 2, letterbox);
            graphics.fillRect(0, 256 + letterbox, halfWidth * 2, letterbox);
        }
        if (menuVisible) {
            for (int m = menuCount - 1; m >= 0; m--) {
                // Menu and hotspot tiles always come from the alternate sheet and are placed in
                // screen coordinates, so they do not scroll with the map.
                int mx = menuX[m];
                int my = menuY[m];
                int[] items = menuItems[m];
                for (int itemIndex = menuLengths[m] - 1; itemIndex >= 0; itemIndex--) {
                    int tile = items[itemIndex] & 0x3ff;
                    graphics.setClip(mx, my, 16, 16);
                    graphics.drawImage(tileSheetAlt, mx - tileOffsetX[tile], my - tileOffsetY[tile],
                                        Graphics.TOP | Graphics.LEFT);
                    mx -= 16;
                }
            }
        }
        for (int h = hotCount - 1; h >= 0; h--) {
            int hx = hotX[h];
            int hy = hotY[h];
            int tile = hotTile[h];
            graphics.setClip(hx, hy, 16, 16);
            graphics.drawImage(tileSheetAlt, hx - tileOffsetX[tile], hy - tileOffsetY[tile],
                                Graphics.TOP | Graphics.LEFT);
        }
        if (textCount > 0) {
            // Text goes back into map space: the band shift is reapplied and the origin
            // subtracted, so labels scroll with the map.
            if (letterbox > 0) graphics.translate(0, letterbox);
            graphics.setClip(0, 0, halfWidth * 2, halfHeight * 2);
            graphics.setFont(font);
            for (int t = textCount - 1; t >= 0; t--) {
                drawOutlinedText(graphics, textChars[t], textLengths[t],
                                  textX[t] - originX * 2, textY[t] - originY * 2);
            }
        }
    }

    private final void drawOutlinedText(Graphics graphics, char[] chars, int count, int x, int y) {
        // A slot emptied by clearTextLength has count 0 and draws nothing; text is centred
        // horizontally on x with its bottom at y.
        if (count > 0) {
            // Black outline drawn at four offsets, then the red text on top
            graphics.setColor(0);
            graphics.drawChars(chars, 0, count, x, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawChars(chars, 0, count, x, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawChars(chars, 0, count, x - 1, y, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawChars(chars, 0, count, x + 1, y, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0x00ff0000);
            graphics.drawChars(chars, 0, count, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void keyPressed(int key) {
        handleKey(key, true);
    }

    public final void keyReleased(int key) {
        handleKey(key, false);
    }

    // Maps game actions and keypad keys to bits in keyState
    private final boolean handleKey(int key, boolean down) {
        int gameAction = 0;
        // Game actions take precedence; a key with no game action leaves gameAction 0 and falls
        // through to the keypad table.
        try { gameAction = getGameAction(key); } catch (IllegalArgumentException ex) {}
        int mask;
        switch (gameAction) {
            case UP:        mask = 4;   break;
            case LEFT:      mask = 1;   break;
            case RIGHT:     mask = 2;   break;
            case DOWN:      mask = 8;   break;
            case FIRE:      mask = 16;  break;
            case GAME_A:    mask = 32;  break;
            case GAME_B:    mask = 64;  break;
            case GAME_C:    mask = 128; break;
            case GAME_D:    mask = 256; break;
            default:
                switch (key) {
                    case '2':  mask = 4;   break;
                    case '6':  mask = 2;   break;
                    case '8':  mask = 8;   break;
                    case '4':  mask = 1;   break;
                    case '5':  mask = 16;  break;
                    case '#':  mask = 256; break;
                    case '1':  mask = 32;  break;
                    case '3':  mask = 64;  break;
                    case '*':  mask = 128; break;
                    case -6:   mask = 128; break;
                    case 6:    mask = 128; break;
                    case -7:   mask = 256; break;
                    case 7:    mask = 256; break;
                    default:   return false;
                }
        }
        // Keys mapped to the same bit share it, so releasing either clears the bit even while the
        // other is held. Unmapped keys return false and leave keyState untouched.
        if (down) keyState |= mask;
        else      keyState &= ~mask;
        return true;
    }

    public void hideNotify() {
        // Hiding the canvas sets bit 128, the GAME_C bit, as if that key were pressed; it stays
        // set until a key mapped to 128 is released.
        keyState |= 128;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the first hotCount commands are checked; a match on slot 0 sets bit 128 and on slot
        // 1 bit 256, the same bits as GAME_C and GAME_D.
        for (int i = hotCount - 1; i >= 0; i--) {
            if (commands[i] == command) {
                switch (i) {
                    case 0: keyState |= 128; break;
                    case 1: keyState |= 256; break;
                }
            }
        }
    }

    public void playMidi(String midi) {
        // A new player is made only when none exists or the name changes, and the old one is then
        // closed. A failed load keeps the old player and name.
        if (soundOn && (player == null || !midi.equals(midiName))) {
            try {
                Player next = Manager.createPlayer(getClass().getResourceAsStream(midi), "audio/midi");
                next.prefetch();
                if (player != null) player.close();
                player = next;
                midiName = midi;
            } catch (Exception ex) {}
        }
        // resumeMidi runs even when the name is unchanged, so asking for the current tune restarts
        // it from the beginning.
        resumeMidi();
    }

    public final void resumeMidi() {
        if (soundOn && player != null) {
            try {
                // Rewinding and starting are tried separately, so a failed rewind still lets
                // playback start.
                if (player.getMediaTime() != 0L) player.setMediaTime(0L);
            } catch (Exception ex) {}
            try { player.start(); } catch (Exception ex) {}
        }
    }

    public final void stopMidi(boolean rewind) {
        if (player != null) {
            // Stops and rewinds regardless of soundOn.
            try { player.stop(); } catch (Exception ex) {}
            try { player.setMediaTime(0L); } catch (Exception ex) {}
        }
    }

    public final void loadSounds(String name) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            // Layout: a count byte, an int giving the length of a block that is skipped, then each
            // sound as an int length and its bytes, the same leading layout ImageBank reads. A
            // failure stops loading and leaves later entries null; playSound and stopSound swallow
            // the resulting exceptions.
            sounds = new Sound[stream.readUnsignedByte()];
            stream.skipBytes(stream.readInt());
            for (int i = 0; i < sounds.length; i++) {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                sounds[i] = new Sound(data, 1);
            }
            stream.close();
        } catch (Exception ex) {}
    }

    public final void playSound(int index) {
        if (sfxOn) {
            // Does nothing while sfxOn is false; a bad index or missing sound is swallowed by the
            // catch.
            try {
                if (sounds[index].getState() != 1) sounds[index].stop();
                sounds[index].play(1);
            } catch (Exception ex) {}
        }
    }

    public final void stopSound(int index) {
        try { sounds[index].stop(); } catch (Exception ex) {}
    }

    public void update() {}

    public final void run() {
        // One frame: the subclass update, then cell animation, then a repaint request.
        update();
        updateCells();
        repaint();
    }

    public final void onStart() {}

    public final void saveRecord(String name, byte[] data) {
        try {
            // The store holds one record, id 1: the first save adds it and later saves overwrite
            // it. The store is closed even when writing fails, and any error is dropped.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else                            store.setRecord(1, data, 0, data.length);
            } finally { store.closeRecordStore(); }
        } catch (Exception ex) {}
    }

    public final byte[] loadRecord(String name, byte[] data) {
        try {
            // The store is opened without creating it, so a missing store returns data unchanged,
            // null if null was passed; a null buffer is sized to the record, a supplied one is
            // filled from index 0.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (data == null) data = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
            } finally { store.closeRecordStore(); }
        } catch (Exception ex) {}
        return data;
    }

    public final String getProperty(String key) {
        // System properties take precedence over the MIDlet's application properties.
        String property = System.getProperty(key);
        if (property == null) property = midlet.getAppProperty(key);
        return property;
    }

    public final char[] getLocale() {
        // Falls back from Default-Locale to microedition.locale to "en_UK", then lowercases, so
        // the default yields "en_uk".
        String locale = getProperty("Default-Locale");
        if (locale == null) {
            locale = getProperty("microedition.locale");
            if (locale == null) locale = "en_UK";
        }
        return locale.toLowerCase().toCharArray();
    }

    public final void terminate() {
        // Only clears the flag read by isRunning; run does not check it.
        running = false;
    }

    public void shutdown() {
        // Stops music and every loaded sound; with no sounds loaded only the music is stopped.
        stopMidi(true);
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) stopSound(i);
        }
    }

    public final boolean isRunning() {
        return running;
    }
}
