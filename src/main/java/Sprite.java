/*
 * Holds a 16x16 world-space object with a frame index, active and collidable flags, a horizontal
 * image strip, and a byte mask of 32 bytes per frame. overlaps gives a bounding-box test, which
 * collidesWith refines by ANDing mask rows. draw doubles coordinates and clips to one 32x32 screen
 * cell. writeState/readState save five bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int x;
    public int y;
    public int frame;
    public boolean active;
    public boolean collidable;
    public Image image;
    public byte[] mask;
    /**
     * This gives the horizontal pixel offset of each frame in the strip: frame i sits at 32 * i.
     * Only frames 0..7 have entries, so a larger frame would index past the table.
     */
    private static final int[] frameOffsets = new int[8];

    static {
        for (int i = 0; i < frameOffsets.length; i++) {
            frameOffsets[i] = (i * 2) * 8 * 2;
        }
    }

    public void activate() {
        active = true;
        collidable = true;
    }

    public void stop() {
        active = false;
        collidable = false;
    }

    public int writeState(byte[] buf, int off) {
        // x is stored in 8-pixel units
        buf[off++] = (byte) (x / 8);
        buf[off++] = (byte) y;
        buf[off++] = (byte) frame;
        
        if (active) {
            buf[off++] = 1;
        } else {
            buf[off++] = 0;
        }
        
        if (collidable) {
            buf[off++] = 1;
        } else {
            buf[off++] = 0;
        }
        
        return off;
    }

    public int readState(byte[] buf, int off) {
        // x returns as a signed cell count times 8, while y and frame are read unsigned in 0..255.
        x = buf[off++] * 8;
        y = 255 & buf[off++];
        frame = 255 & buf[off++];
        
        if (buf[off++] != 0) {
            active = true;
        } else {
            active = false;
        }
        
        if (buf[off++] != 0) {
            collidable = true;
        } else {
            collidable = false;
        }
        
        return off;
    }

    public void show() {
        active = true;
    }

    public void hide() {
        active = false;
    }

    public final boolean overlaps(Sprite other) {
        return (other.x + 16 > x) && (other.x < x + 16) && (other.y + 16 > y) && other.y < y + 16;
    }

    // Pixel-level test using the per-frame masks (two 16-row byte columns per frame)
    public final boolean collidesWith(Sprite other) {
        // For each frame, the mask holds 16 row bytes for the left 8-pixel column and then 16 for
        // the right one. Whole columns are compared, so a nonzero dx is treated as exactly one
        // column.
        if (!active || !collidable || !overlaps(other)) {
            return false;
        }
        
        byte[] otherMask = other.mask;
        int thisOff = 0;
        int otherOff = 0;
        int thisMaskOff = frame * 2 * 16;
        int otherMaskOff = other.frame * 2 * 16;
        int dx = other.x - x;
        
        // Other is higher by dy, so only its rows dy..15 meet this sprite's rows 0..15-dy. For
        // example, dy 5 compares 11 rows.
        if (other.y < y) {
            int dy = y - other.y;
            int len = 16 - dy;
            
            if (dx <= 0) {
                thisOff = thisMaskOff;
                otherOff = otherMaskOff + dy;
                
                // When other lies one column to the left, this sprite's left column meets other's
                // right column, hence the extra 16.
                if (dx != 0) {
                    otherOff += 16;
                }
                
                for (int i = len; i > 0; i--) {
                    if ((mask[thisOff++] & otherMask[otherOff++]) != 0) {
                        return true;
                    }
                }
            }
            
            if (dx >= 0) {
                thisOff = thisMaskOff + 16;
                otherOff = otherMaskOff + 16 + dy;
                
                // When other lies one column to the right, this sprite's right column meets
                // other's left column.
                if (dx != 0) {
                    otherOff -= 16;
                }
                
                for (int i = len; i > 0; i--) {
                    if ((mask[thisOff++] & otherMask[otherOff++]) != 0) {
                        return true;
                    }
                }
            }
        } else {
            // This mirrors the branch above, but with this sprite higher, so its rows are offset
            // by dy instead.
            int dy = other.y - y;
            int len = 16 - dy;
            
            if (dx <= 0) {
                thisOff = thisMaskOff + dy;
                otherOff = otherMaskOff;
                
                if (dx != 0) {
                    otherOff += 16;
                }
                
                for (int i = len; i > 0; i--) {
                    if ((mask[thisOff++] & otherMask[otherOff++]) != 0) {
                        return true;
                    }
                }
            }
            
            if (dx >= 0) {
                thisOff = thisMaskOff + 16 + dy;
                otherOff = otherMaskOff + 16;
                
                if (dx != 0) {
                    otherOff -= 16;
                }
                
                for (int i = len; i > 0; i--) {
                    if ((mask[thisOff++] & otherMask[otherOff++]) != 0) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    public final void draw(Graphics g, int sx, int sy) {
        if (active) {
            // World units are doubled on screen, so a 16x16 sprite fills the 32x32 clip.
            int px = 2 * (x - sx);
            int py = 2 * (y - sy);
            
            // The clip is one 32x32 cell, so shifting the strip left shows only the current frame.
            g.setClip(px, py, 32, 32);
            // For frame 3 the strip is drawn 96 pixels left of px.
            g.drawImage(image, px - frameOffsets[frame], py, Graphics.TOP | Graphics.LEFT);
        }
    }
}
