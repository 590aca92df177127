/**
 * Reads bit fields most-significant-first from a byte array and decodes run-length-coded symbols
 * from them. readBits tops up an int buffer one byte at a time and takes its high bits; reset
 * drops buffered bits without moving the byte position. readHeader must run before nextSymbol: it
 * reads the symbol width minus one from 3 bits (so 1 to 8) and makes the all-ones value the run
 * escape, which with a count of 3 returns the following symbol on four successive calls.
 */
public class BitReader {
    private int  bitBuffer  = 0;
    private int  bitCount  = 0;
    private final byte[] data;
    private int  position;
    private int  codeBits;
    private int  codeMask;
    private int  symbol  = 0;
    private int  runLength = -1;

    public BitReader(byte[] data) {
        this.data = data;
        position = 0;
    }

    public int readBits(int count) {
        if (count < 0) throw new IllegalArgumentException("Bits < 0");
        if (count <= 24) {
            while (bitCount < count) {
                bitBuffer <<= 8;
                bitBuffer  |= data[position++] & 0xff;
                bitCount   += 8;
            }
            bitCount -= count;
            return (bitBuffer >> bitCount) & ((1 << count) - 1);
        }
        if (count <= 32) {
            return readBits(count - 32 + 8) << 24 | readBits(24);
        }
        throw new IllegalArgumentException("Bits > 32!");
    }

    public void readBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readBits(8);
        }
    }

    public void reset() {
        bitBuffer = 0;
        bitCount  = 0;
    }

    public void finish() {
    }

    public void readHeader() {
        codeBits = readBits(3) + 1;
        codeMask = (1 << codeBits) - 1;
    }

    // A symbol equal to codeMask introduces a run: an 8-bit repeat count followed by the symbol
    public int nextSymbol() {
        if (runLength <= 0) {
            symbol = readBits(codeBits);
            if (symbol == codeMask) {
                runLength = readBits(8);
                symbol    = readBits(codeBits);
            }
        } else {
            runLength--;
        }
        return symbol;
    }
}
