/**
 * Drives one enemy-like sprite whose behaviour is chosen by kind. Kind 0 walks left and right
 * between its bounds in 8-pixel steps. Kind 1 bounces vertically by velocity. Kind 2 shows only in
 * playState 0 and picks its pose from the player's vertical distance. Kind 3 can turn playState 2
 * into 3. load unpacks every field from a BitReader, while setup builds a kind 4 directly. update
 * advances one tick and returns the possibly changed playState. Every path ends by recomputing
 * frame as (animation & animationMask) | flags, and writeState/readState add eight bytes after the
 * Sprite's own.
 */
public final class Guardian extends Sprite {
    public int kind;
    public int velocity;
    public int minBound;
    public int maxBound;
    public int animation;
    public int toggle;
    public int animationMask;
    public int flags;

    /**
     * Always kind 4. Because animationMask is 0, the frame is just extraFlags.
     */
    public void setup(ImageBank bank, int frameKey, int extraFlags, int px, int py) {
        bank.loadFrame(this, frameKey, 15);
        kind = 4;
        x = px;
        y = py;
        animation = 0;
        animationMask = 0;
        flags = extraFlags;
        frame = (animation & animationMask) | flags;
    }

    public void load(ImageBank bank, BitReader reader, int playState) {
        bank.loadFrame(this, reader.readBits(8), reader.readBits(4));
        kind = reader.readBits(3);
        // x comes as a 5-bit cell index, so it is a multiple of 8 from 0 to 248; this is what lets
        // kind 0 compare it exactly with its scaled bounds.
        x = reader.readBits(5) * 8;
        y = reader.readBits(7);
        velocity = reader.readBits(4);
        
        // 4-bit signed value
        if (velocity > 7) {
            velocity -= 16;
        }
        
        // Bounds are raw 7-bit values; kind 0 rescales them below to pixel x, while kind 1 uses
        // them unchanged as y limits.
        minBound = reader.readBits(7);
        maxBound = reader.readBits(7);
        animation = reader.readBits(3);
        toggle = reader.readBits(2);
        animationMask = reader.readBits(3);
        flags = reader.readBits(3);
        
        // Kinds 3 and 4 are made non-collidable here; the other kinds keep whatever collidable
        // value the sprite already had.
        switch (kind) {
            case 0:
                minBound *= 8;
                maxBound *= 8;
                break;
            case 2:
                // Kind 2 is visible only in playState 0.
                if (playState == 0) {
                    active = true;
                } else {
                    active = false;
                }
                break;
            case 3:
                collidable = false;
                break;
            case 4:
                collidable = false;
        }
        
        // For example, animation 5, animationMask 3 and flags 4 give frame 1|4 = 5.
        frame = (animation & animationMask) | flags;
    }

    public int writeState(byte[] buf, int off) {
        int offset = super.writeState(buf, off);
        // These eight bytes follow the sprite's own, in the order readState reads them back; a
        // negative velocity is stored as its two's-complement byte.
        buf[offset++] = (byte) kind;
        buf[offset++] = (byte) velocity;
        buf[offset++] = (byte) minBound;
        buf[offset++] = (byte) maxBound;
        buf[offset++] = (byte) animation;
        buf[offset++] = (byte) toggle;
        buf[offset++] = (byte) animationMask;
        buf[offset++] = (byte) flags;
        return offset;
    }

    public int readState(byte[] buf, int off) {
        int offset = super.readState(buf, off);
        kind = buf[offset++];
        // velocity is read sign-extended, so a stored -3 returns as -3, whereas the bounds are
        // masked back to 0..255.
        velocity = buf[offset++];
        minBound = 255 & buf[offset++];
        maxBound = 255 & buf[offset++];
        animation = buf[offset++];
        toggle = buf[offset++];
        animationMask = buf[offset++];
        flags = buf[offset++];
        return offset;
    }

    public int update(Sprite player, int playState) {
        switch (kind) {
            case 0:
                // Values 0..3 mean moving left. Each tick counts down with wrap-around, so 0
                // becomes 3, and only at that wrap does x move or the direction flip. The guardian
                // therefore steps once every four ticks.
                if (animation < 4) {
                    animation = 3 & (animation - 1);
                    
                    if (animation == 3) {
                        if (x == minBound) {
                            animation = 4;
                        } else {
                            x -= 8;
                        }
                    }
                } else {
                    // Moving right counts 4..7 upward; 7 gives 4 | (8 & 3) = 4, which is the step
                    // point. At maxBound it switches to 3, so the next tick starts the leftward
                    // cycle.
                    animation = 4 | ((animation + 1) & 3);
                    
                    if (animation == 4) {
                        if (x == maxBound) {
                            animation = 3;
                        } else {
                            x += 8;
                        }
                    }
                }
                break;
            case 1:
                // toggle flips every tick, so the 0..7 animation advances only on every other
                // tick.
                toggle ^= 1;
                if (toggle != 0) {
                    animation = 7 & (animation + 1);
                }
                
                y += velocity;
                
                // At the top the velocity only reverses, but at the bottom y is also clamped. For
                // example, y 100 with velocity 3 and maxBound 102 becomes 103, then reverses to
                // -3.
                if (y >= maxBound) {
                    velocity = -velocity;
                } else if (y <= minBound) {
                    y = minBound;
                    velocity = -velocity;
                }
                break;
            case 2:
                if (playState == 0) {
                    active = true;
                } else {
                    active = false;
                }
                
                // The subtraction binds before the arithmetic shift, giving 8-pixel bands. A
                // player 10 pixels above gives -10 >> 3 = -2, so animation 2. Offsets -8..7 give
                // animation 3.
                switch (player.y - y >> 3) {
                    case -2:
                    case 1:
                        animation = 2;
                        break;
                    case -1:
                    case 0:
                        animation = 3;
                        break;
                    // Outside the -16..15 range the guardian blinks between animation 0 and 1
                    // every other tick.
                    default:
                        toggle ^= 1;
                        if (toggle != 0) {
                            animation++;
                            animation &= 1;
                        }
                }
                
                frame = (animation & animationMask) | flags;
                return playState;
            case 3:
                toggle ^= 1;
                if (toggle != 0) {
                    animation++;
                    animation &= 1;
                }
                
                // playState 2 becomes 3 only when the player sits exactly on the guardian. The new
                // playState is returned to the caller.
                if (playState == 2 && player.x == x && player.y == y) {
                    playState = 3;
                }
                
                // Flag bit 2 is kept in step with playState on every tick, so the frame changes
                // while playState is 3.
                if (playState == 3) {
                    flags |= 2;
                } else {
                    flags &= ~2;
                }
                break;
            default:
                break;
        }
        
        frame = (animation & animationMask) | flags;
        return playState;
    }
}
