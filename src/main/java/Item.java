/**
 * Tracks one collectible 8x8 cell placed on an 8-pixel grid. load reads its type, variant count
 * and cell position. attach binds an Animation whose visibility mirrors active. collect clears
 * both when a 16x16 sprite touches the cell. Only the active flag is saved, as one byte.
 */
public final class Item {
    public int type;
    public int variants;
    public int x;
    public int y;
    public boolean active;
    private Animation slot;

    public void load(BitReader reader) {
        type = reader.readBits(10);
        variants = reader.readBits(3);
        x = 8 * reader.readBits(5);
        y = 8 * reader.readBits(4);
        active = true;
    }

    public int writeState(byte[] buf, int off) {
        if (active) {
            buf[off++] = 1;
        } else {
            buf[off++] = 0;
        }
        return off;
    }

    public int readState(byte[] buf, int off) {
        if (buf[off++] != 0) {
            active = true;
        } else {
            active = false;
        }
        return off;
    }

    public void attach(Animation anim, int timing) {
        slot = anim;
        anim.startFrame = type;
        anim.frameCount = variants;
        anim.x = x;
        anim.y = y;
        // The starting frame is spread by timing; for example, timing 10 with variants 3 gives 10
        // % 4 = 2.
        anim.frame = timing % (variants + 1);
        anim.visible = active;
    }

    public final boolean overlaps(Sprite sprite) {
        // A 16x16 sprite is tested against the 8x8 cell with strict comparisons, so edges that
        // only touch do not count.
        return (sprite.x + 16 > x) && (sprite.x < x + 8) && (sprite.y + 16 > y) && sprite.y < y + 8;
    }

    public boolean collect(Sprite sprite) {
        if (active && overlaps(sprite)) {
            active = false;
            // attach must have been called before a successful collect, because the bound
            // animation is hidden here.
            slot.visible = false;
            return true;
        }
        return false;
    }

    public static void loadAll(BitReader reader, Item[] arr) {
        // Items are read from the last index down to the first, reusing existing objects and
        // creating only null slots.
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] == null) {
                arr[i] = new Item();
            }
            arr[i].load(reader);
        }
    }
}
