public final class Patrol {
	public int startFrame;
	public int frameCount;
	public int position;
	public int origin;
	public int y;
	public int direction;
	private Animation animation;

	public void readFrom(BitReader r) {
		startFrame = r.readBits(10);
		frameCount = r.readBits(3);
		position = 8 * r.readBits(8);
		origin = 8 * r.readBits(4);
		// Position and origin are in 8-pixel tiles, while y adds 0..7 unscaled pixels to the
		// origin.
		y = r.readBits(3) + origin;
		direction = r.readBits(1);
	}

	public int write(byte[] a, int p) {
		// Stored as a tile index in a single byte.
		a[p++] = (byte) (position / 8);
		return p;
	}

	public int read(byte[] a, int p) {
		position = (a[p++] & 0xFF) * 8;

		if (null != animation)
			applyToAnimation();

		return p;
	}

	public void attach(Animation a) {
		animation = a;

		animation.startFrame = startFrame;
		animation.frameCount = frameCount;
		animation.y = y - 3;
		applyToAnimation();
	}

	public void detach() {
		animation = null;
	}

	public boolean step() {
		if (direction == 0) {
			position -= 8;

			// The end tiles return before masking or updating the animation.
			if (position == 44 * 8) {
				return true;
			}
		} else {
			position += 8;

			if (position == 244 * 8) {
				return true;
			}
		}

		// The mask keeps the position on a tile boundary within 256 tiles.
		position &= 0x7f8;
		applyToAnimation();
		return false;
	}

	private void applyToAnimation() {
		// Only tile columns 0..31, positions below 256, are shown.
		animation.visible = (0 == (position & 0x700));
		animation.x = position;
	}

	public final boolean overlaps(Sprite s) {
		// Tests a 16x16 sprite against an 8-wide, one-pixel-tall strip at row y.
		return (((s.x + 16) > position) &&
				(s.x < position + 8)) &&
				(((s.y + 16) > y) &&
				(s.y < y + 1));
	}

	public boolean hitsSolid(Sprite s) {
		if (animation.visible &&
				overlaps(s)) {
			// The mask has 32 bytes per frame; the row is y - s.y, and an unaligned column
			// uses the second 16 bytes.
			int i = (2 * 16) * s.frame;
			i = i + (y - s.y);

			if (position != s.x) {
				i += 16;
			}

			if (s.mask[i] != 0) {
				return true;
			}
		}

		return false;
	}
}
