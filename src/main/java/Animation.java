/**
 * Tracks the pixel position, visibility and looping frame counter of one animated object; start
 * places it on an 8-pixel grid and resets timing, then each tick may step the frame.
 */
public final class Animation {
	public int x = 0;
	public int y = 0;
	public int frame = 0;
	public boolean visible = false;
	public int startFrame = 0;
	public int playMode = 8;
	public int frameCount = 0;
	public int frameDelay = 0;
	public int delayCounter = 0;

	public final void start(
			int tx,
			int ty,
			int startFrame,
			int frameIndex,
			int playMode,
			int frameCount,
			int frameDelay) {
		// Tile 3 becomes pixel 24.
		x = tx * 8;
		y = ty * 8;

		if (frameCount > 0) {
			// A frameCount of zero or less skips the modulo, which avoids dividing by zero.
			frame = frameIndex % frameCount;
		} else {
			frame = 0;
		}

		this.startFrame = startFrame;
		this.playMode = playMode;
		this.frameCount = frameCount;
		this.frameDelay = frameDelay;
		delayCounter = 0;
		visible = true;
	}

	public void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
		visible = true;
	}

	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
	}

	public void tick() {
		// Because start zeroes the counter, the first tick steps at once; after that a step comes
		// every frameDelay + 1 ticks.
		delayCounter--;

		if (delayCounter < 0) {
			delayCounter = frameDelay;

			// Bit 0x10 of the play mode runs the frames backwards
			if ((playMode & 0x10) == 0) {
				// Forward play reaches frameCount itself before wrapping, so 4 gives 0, 1, 2, 3,
				// 4, 0.
				if (frame < frameCount) {
					frame++;
				} else {
					frame = 0;
				}
			} else {
				if (frame > 0) {
					frame--;
				} else {
					frame = frameCount;
				}
			}
		}
	}
}
