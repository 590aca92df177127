/**
 * Models a swinging chain of points. recompute lays out segmentCount points from x = speed * 8 and
 * y = 0 by summing steps looked up through angle. advance swings angle and then recomputes.
 * checkCollision tests the points against the player's mask, attaches the player to a segment and
 * moves it along the chain. readFrom, read and advance all end in recompute, so xs and ys are
 * rebuilt rather than saved.
 */
public final class Snake {
	public byte speed;
	public byte mode;
	public byte angle;
	public byte segmentCount;
	public byte target;
	public boolean wrap;
	public boolean hit;
	public final int[] xs = new int[63];
	public final int[] ys = new int[63];

	public static final byte[] stepTable = new byte[128];
	public static final byte[] widthTable = new byte[128];

	static {
		// Indices below 32 and above 85 stay 0 and add no horizontal step.
		for (int i = 32; i <= 43; i++)
			stepTable[i] = 1;

		for (int i = 44; i <= 65; i++)
			stepTable[i] = 2;

		stepTable[66] = 1;
		stepTable[67] = 2;
		stepTable[68] = 2;
		stepTable[69] = 1;
		stepTable[70] = 1;
		stepTable[71] = 2;
		stepTable[72] = 1;
		stepTable[73] = 1;
		stepTable[74] = 2;
		stepTable[75] = 2;
		stepTable[76] = 3;
		stepTable[77] = 2;
		stepTable[78] = 3;
		stepTable[79] = 2;
		stepTable[80] = 3;

		stepTable[81] = 3;
		stepTable[82] = 3;
		stepTable[83] = 3;
		stepTable[84] = 3;
		stepTable[85] = 3;

		// Entries from 86 onward stay 0 and add no vertical distance.
		for (int i = 0; i < 48; i++)
			widthTable[i] = 6;

		widthTable[48] = 4;
		widthTable[49] = 6;
		widthTable[50] = 6;
		widthTable[51] = 4;
		widthTable[52] = 6;
		widthTable[53] = 4;
		widthTable[54] = 6;
		widthTable[55] = 4;
		widthTable[56] = 6;
		widthTable[57] = 4;
		widthTable[58] = 4;
		widthTable[59] = 4;
		widthTable[60] = 6;
		widthTable[61] = 4;
		widthTable[62] = 4;
		widthTable[63] = 4;
		widthTable[64] = 4;

		for (int i = 65; i < 86; i++)
			widthTable[i] = 4;
	}

	public void readFrom(BitReader r) {
		speed = (byte) r.readBits(5);
		mode = (byte) r.readBits(1);
		angle = (byte) r.readBits(8);
		segmentCount = (byte) r.readBits(6);
		target = (byte) r.readBits(8);
		wrap = r.readBits(1) == 1;
		hit = false;
		recompute();
	}

	/**
	 * Writes seven bytes in the order read expects; the point arrays are left out because read
	 * rebuilds them.
	 */
	public int write(byte[] a, int p) {
		a[p++] = speed;
		a[p++] = mode;
		a[p++] = angle;
		a[p++] = segmentCount;
		a[p++] = target;

		if (wrap)
			a[p++] = 1;
		else
			a[p++] = 0;

		if (hit)
			a[p++] = 1;
		else
			a[p++] = 0;

		return p;
	}

	public int read(byte[] a, int p) {
		speed = a[p++];
		mode = a[p++];
		angle = a[p++];
		segmentCount = a[p++];
		target = a[p++];

		if (a[p++] != 0)
			wrap = true;
		else
			wrap = false;

		if (a[p++] != 0)
			hit = true;
		else
			hit = false;

		recompute();
		return p;
	}

	public boolean checkCollision(PlayerState ps) {
		for (int i = 0; i < segmentCount; i++) {
			int dx;
			int dy;

			// Collision is only scanned while ropeSegment is 0; once hit it holds the caught segment
			// index, and a negative value counts up to 0 one call at a time.
			if (ps.ropeSegment == 0) {
				// The segment's 8-pixel column is taken, so x 21 gives 16; dx and dy must fall
				// inside the player's 16x16 box.
				dx = (xs[i] & 0xfff8) - ps.x;
				dy = ys[i] - ps.y;

				if ((dx >= 0) && (dx < 16) && (dy >= 0) && (dy < 16)) {
					// Each frame has 32 mask bytes: 16 rows for the left 8-pixel column, then 16
					// for the right. bitMasks picks the pixel within a byte.
					int maskOffset = 2 * (16 * ps.frame);
					maskOffset = maskOffset + dy;

					if (dx != 0) {
						maskOffset += 16;
					}

					if ((ps.mask[maskOffset] &
							bitMasks[xs[i] & 7]) != 0) {
						ps.ropeSegment = i;
						hit = true;
					}
				}
			}
		}

		if (ps.ropeSegment >= 0) {
			if (hit) {
				// Snap the player to the segment's 8-pixel column
				ps.x = xs[ps.ropeSegment] & 0xfff8;

				// Parsed as (x >> 1) & 3. For x 13 this gives 2, so phase 0 and x 8; for x 3 it
				// gives 1, so phase 3 and x -8.
				switch (xs[ps.ropeSegment] >> 1 & 3) {
					case 0:
						ps.phase = 2;
						ps.x -= 8;
						break;
					case 1:
						ps.phase = 3;
						ps.x -= 8;
						break;
					case 2:
						ps.phase = 0;
						break;
					case 3:
						ps.phase = 1;
						break;
				}

				ps.top = ys[ps.ropeSegment] - 8;

				// With state bit 1 set, the player moves one segment per call, in a direction
				// chosen by state bit 0 and the sign of angle.
				if ((ps.state & 2) != 0) {
					if ((ps.state & 1) != 0) {
						
						if (angle < 0)
							ps.ropeSegment++;
						else
							ps.ropeSegment--;
					} else if (angle < 0) {
						ps.ropeSegment--;
					} else {
						ps.ropeSegment++;
					}

					if ((wrap) && (ps.ropeSegment < 12)) {
						
						ps.ropeSegment = 12;
					}

					if (ps.ropeSegment >= segmentCount) {
						// Past the last segment the player lets go. The value -16 makes the next
						// 16 calls count back up before scanning resumes, and top is rounded down
						// to a multiple of 4.
						ps.ropeSegment = -16;
						ps.top &= 0xfffc;
						ps.mode = 0;
					}
				}
			}
		} else {
			ps.ropeSegment++;
			hit = false;
		}

		return hit;
	}

	public final void draw(TileCanvas tc) {
		for (int i = 0; i < segmentCount; i++) {
			tc.addPixel(xs[i], ys[i]);
		}
	}

	public void advance() {
		if (mode == 1) {
			if (angle < 0) {
				// The step is 2, or 4 near the ends of the range; for example -124 goes to -126,
				// then -128, and is reset to 0.
				angle -= 2;

				if (angle < -108) {
					angle -= 2;
				}

				if (angle == -128) {
					angle = 0;
				}
			} else {
				angle += 2;

				if (angle < 18) {
					angle += 2;
				}
			}
		} else {
			if (angle < 0) {
				angle += 2;

				if (angle < -112) {
					angle += 2;
				}

			} else {
				angle -= 2;

				if (angle < 20) {
					angle -= 2;
				}

				if (angle == 0) {
					angle = -128;
				}
			}
		}

		// Reversal happens when the low 7 bits of angle equal target.
		if (target == (angle & 0x7F))
			mode = (byte) (1 ^ mode);

		recompute();

	}

	public void recompute() {
		int xSum = speed * 8;
		int ySum = 0;

		// For speed 2 and angle 32 the points are (16,0), (17,3), (18,6): indices 32 and 33 each
		// add 1 to x and 6 to ySum, which is halved.
		for (int i = 0; i < segmentCount; i++) {
			xs[i] = xSum;
			ys[i] = ySum / 2;

			// Evaluated as (i + angle) & 0x7F, so angle -96 reads from index 32, while the
			// negative sign steps x leftward.
			int index = i + angle & 0x7F;

			if (angle < 0)
				xSum = xSum - stepTable[index];
			else
				xSum = xSum + stepTable[index];

			ySum += widthTable[index];
		}
	}
	public static final byte[] bitMasks = new byte[8];

	static {
		for (int i = 0; i < bitMasks.length; i++) {
			// Bit i is set, so pixel column x & 7 = 0 tests the lowest bit of a mask byte.
			bitMasks[i] = (byte) (1 << i);
		}
	}
}
