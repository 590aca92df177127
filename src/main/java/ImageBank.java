import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageBank {
    private final int    count;
    private final Image[] images;
    private final byte[][] masks;

    /**
     * The layout is an unsigned byte count, an int length of a block to skip, then the entries.
     */
    public ImageBank(String name) throws IOException {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
        count  = stream.readUnsignedByte();
        images = new Image[count];
        masks  = new byte[count][256];
        stream.skipBytes(stream.readInt());
        byte[] buffer = new byte[4096];
        for (int i = 0; i < count; i++) {
            // Each entry: image bytes followed by a 256-byte mask; the stored length covers both
            int length = stream.readUnsignedShort() - 256;
            // Each image's bytes must fit the 4096-byte buffer.
            stream.readFully(buffer, 0, length);
            // A failed decode leaves images[i] null, but the mask is still read so later entries
            // stay aligned.
            try {
                images[i] = Image.createImage(buffer, 0, length);
            } catch (Exception ex) {
            }
            stream.readFully(masks[i]);
        }
        stream.close();
    }

    public void loadFrame(Sprite sprite, int index, int unused) {
        // Indices at or above count fall back to entry 0. The sprite receives the bank's own mask
        // array.
        if (index >= count) index = 0;
        sprite.image = images[index];
        sprite.mask  = masks[index];
        sprite.activate();
    }

    public void release() {
    }
}
