/**
 * Extends the sprite with the player's movement fields and one saved snapshot of them. saveState
 * copies the current values, and restoreState puts them back with counter and ropeSegment cleared.
 * Both reset and restoreState end in refresh, which derives frame and y from phase, state, top and
 * height. writeState and readState store these fields as one byte each after the sprite's own
 * bytes, in a fixed order that both must keep.
 */
public final class PlayerState extends Sprite {
	public int state = 0;
	public int mode = 0;
	public int phase = 0;
	public int counter = 0;
	public int ropeSegment = 0;
	public int top;
	public int height;
	private int savedState = 0;
	private int savedMode = 0;
	private int savedPhase = 0;
	private int savedX = 0;
	private int savedTop = 0;
	private int savedHeight = 0;
	public int timer = 0;

	public void readFrom(BitReader r, ImageBank bank) {
		int image = r.readBits(8);
		bank.loadFrame(this, image, 15);
		ropeSegment = 0;
	}

	public void reset(int newX, int newTop) {
		x = newX;
		top = newTop;
		height = 0;
		state = 0;
		mode = 0;
		phase = 0;
		counter = 0;
		ropeSegment = 0;
		timer = 0;
		// The snapshot is taken after clearing, so a later restoreState returns to this starting
		// point.
		saveState();
		show();
		refresh();
	}

	public int writeState(byte[] a, int p) {
		p = super.writeState(a, p);
		// Each value keeps only its low 8 bits, so 300 is stored as 44.
		a[p++] = (byte) state;
		a[p++] = (byte) mode;
		a[p++] = (byte) phase;
		a[p++] = (byte) counter;
		a[p++] = (byte) ropeSegment;
		a[p++] = (byte) top;
		a[p++] = (byte) height;
		a[p++] = (byte) savedState;
		a[p++] = (byte) savedMode;
		a[p++] = (byte) savedPhase;
		a[p++] = (byte) savedTop;
		a[p++] = (byte) savedHeight;
		a[p++] = (byte) savedX;
		a[p++] = (byte) timer;
		return p;
	}

	public int readState(byte[] a, int p) {
		p = super.readState(a, p);
		state = a[p++] & 255;
		mode = a[p++] & 255;
		phase = a[p++] & 255;
		counter = a[p++] & 255;
		// ropeSegment, height and savedHeight are read back signed, so negative values such as the
		// -16 ropeSegment set by Snake survive a save; the other fields come back as 0..255.
		ropeSegment = a[p++];
		top = a[p++] & 255;
		height = a[p++];
		savedState = a[p++] & 255;
		savedMode = a[p++] & 255;
		savedPhase = a[p++] & 255;
		savedTop = a[p++] & 255;
		savedHeight = a[p++];
		savedX = a[p++] & 255;
		timer = a[p++] & 255;
		return p;
	}

	public void saveState() {
		savedState = state;
		savedMode = mode;
		savedPhase = phase;
		savedX = x;
		savedTop = top;
		savedHeight = height;
	}

	public void restoreState() {
		state = savedState;
		mode = savedMode;
		phase = savedPhase;
		counter = 0;
		ropeSegment = 0;
		x = savedX;
		top = savedTop;
		height = savedHeight;
		refresh();
	}

	public void refresh() {
		// When state bit 0 is clear the frame gains 4, so phase 2 gives frame 6.
		frame = phase;
		
		if ((state & 1) == 0)
			frame = frame | 4;

		y = top + height;

		// While the timer runs the sprite blinks, then ends up visible
		if (timer > 0) {
			// Each refresh flips active until the timer reaches zero; timer 3 gives flip, flip,
			// then active set to true.
			timer--;

			if (timer != 0) {
				active = !active;
			} else {
				active = true;
			}
		}
	}
}
