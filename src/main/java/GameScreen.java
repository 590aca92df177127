/*
 * Runs a tile-based platform game on a TileCanvas. It loads rooms, items, text and sounds from
 * resource files, steps the player, snakes, guardians and enemies once per frame, and drives the
 * menus, intro and ending screens. update() dispatches on nextState, and the show/start methods
 * set nextState so that the next call runs the matching update method. During play, the game
 * itself sets nextState to request a room change, a checkpoint restart or the intro. Each room
 * switch goes through loadLevel, which rebuilds tiles and actors from that room's bit-packed data.
 * Progress lives in saveState and statsBuffer, which are checked on load by a checksum in byte 0
 * and the length in byte 1.
 */
import java.io.DataInputStream;

public final class GameScreen extends TileCanvas {

	/**
	 * Chooses what the last main-menu entry does: terminate when true, reopen the main menu
	 * otherwise.
	 */
	private final boolean fullVersion;

	// --- Game state ---
	private int levelNumber = 0;
	/**
	 * Room index that a lost life restarts in; set to levelNumber whenever the player stands on a
	 * tile with bit 0x40.
	 */
	private int checkpoint = 0;
	/**
	 * Lives left after the current one; loseLife ends the game when decrementing takes it below
	 * zero. Shown as a single digit, lives % 10.
	 */
	private int lives = 0;

	private final PlayerState player;
	/**
	 * Start room, start offset (in pixels, a multiple of 8) and start frame, read once from the
	 * encoded data and reused by every new game.
	 */
	private final int startPosition;
	private final int startOffset;
	private final int startFrame;

	/**
	 * Rooms entered when the player leaves the current room upward, downward, left or right; read
	 * from each room's data in loadLevel.
	 */
	private int spawnUp;
	private int spawnDown;
	private int spawnLeft;
	private int spawnRight;

	// --- Camera ---
	private int targetScrollX = 0;
	private int targetScrollY = 0;
	/**
	 * scrollX/scrollY is the current camera offset and eases toward targetScrollX/targetScrollY by
	 * scrollVelX/scrollVelY; clampCamera keeps each between the view size minus the map size and
	 * 0, and scrollTo receives them negated.
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	private int scrollVelX = 0;
	private int scrollVelY = 0;

	// --- Level data ---
	private final byte[][] levelRooms;
	/**
	 * Maps the symbols decoded in loadLevel to full tile values; refilled for each room.
	 */
	private final int[] tilePalette = new int[256];
	private final ImageBank sprites;
	/**
	 * Fixed pools reused across rooms; snakeCount, guardianCount and enemyCount say how many
	 * entries the current room uses.
	 */
	private final Snake[] snakes = new Snake[2];
	private int snakeCount = 0;

	// --- Guardians ---
	private final Guardian[] guardians = new Guardian[12];
	private int guardianCount = 0;

	// --- Play state machine ---
	private int playState = 0;
	/**
	 * Frames counted while playState is 3; the ending appears after 61 of them. State 2 keeps it
	 * at zero.
	 */
	private int stateTimer = 0;

	// --- Enemies and items ---
	private final Patrol[] enemies = new Patrol[4];
	private int enemyCount = 0;
	/**
	 * Items per room, indexed like levelRooms; their active flags persist across room loads and
	 * are what saveGame stores.
	 */
	private final Item[][] levelItems;
	private Item[] currentItems;
	private int currentItemCount = 0;
	/**
	 * Items still active over all rooms; when it reaches zero during play, playState becomes 1.
	 */
	private int openItemCount = 0;
	/**
	 * Screen state that update() dispatches on, 1 (main menu) to 16 (language choice); set by the
	 * show/start methods and by gameplay to request room changes, restarts and the intro.
	 */
	private int nextState = 0;

	// --- Menu positioning ---
	private int menuX;
	private int menuY;
	private final int levelStart;
	private final int cursorLeftId;
	private final int cursorRightId;
	private Animation cursorLeft = null;
	private Animation cursorRight = null;
	/**
	 * HUD sprite id lists: element 0 is a label id read from the data, and the rest are digitBase
	 * plus a digit; timeDisplay[3] is fixed at digitBase+10.
	 */
	private final int[] livesDisplay = new int[2];
	private final int[] itemDisplay = new int[3];
	private final int[] timeDisplay = new int[6];
	/**
	 * Id of the glyph for digit 0; digits 0 to 9 use digitBase to digitBase+9.
	 */
	private final int digitBase;
	private final int labelLeftId;
	private final int labelRightId;

	// --- Menu selection ---
	private int menuText = 0;
	/**
	 * Selected entry of whichever menu or page sequence is open; its range depends on that screen.
	 */
	private int menuIndex = 0;
	/**
	 * Frames since the last input or page change; menus ignore keys until it exceeds 2, and text
	 * pages advance when it exceeds 60.
	 */
	private int menuTimer = 0;

	// --- Intro ---
	private final int bonusX;
	private final int bonusY;
	private final int titleX;
	private final int titleY;
	private final int blockSprite;
	private final int fillTile;

	// --- Persistent state ---
	private final byte[] saveState;
	/**
	 * Set when saveState or statsBuffer changes; shutdown stores only dirty records.
	 */
	private boolean stateDirty;
	/**
	 * True when a valid saved game exists; it enables the continue entries in both menus.
	 */
	private boolean canContinue;
	/**
	 * Saves made in the current game, capped at 255.
	 */
	private int saveVersion;
	/**
	 * Stats record: checksum, length, then lives, seconds, minutes, items left and save count.
	 */
	private final byte[] statsBuffer = new byte[7];
	private boolean statsDirty;
	private boolean statsSaved;

	// --- Timer ---
	private int centiseconds;
	/**
	 * The clock runs from 7:00 to 24:00 in minutes and seconds; lastMinutes/lastSeconds cache what
	 * is drawn, so digits are rebuilt only on change.
	 */
	private int minutes;
	private int seconds;
	private int lastMinutes;
	private int lastSeconds;

	/**
	 * HUD visibility, toggled during play by key mask 0x100.
	 */
	private boolean hudVisible = true;
	/**
	 * Cells revealed one by one as the intro's moving guardian passes each tile row.
	 */
	private final Animation[] blockCells = new Animation[13];
	/**
	 * Set for one frame when the jump counter reaches 17; computeCamera then nudges rawX by one
	 * pixel.
	 */
	private boolean flashing = false;
	/**
	 * Extra camera offset from 0 to 32 in steps of 4; it grows while key bit 8 is held on ground
	 * or rope.
	 */
	private int lookDown = 0;

	private final StringTable textTable;
	/**
	 * Null when the property is absent; the info pages then skip their last page.
	 */
	private final char[] distributorText;
	private final char[] versionText;

	/**
	 * Set when menu music should start; the next updateMainMenu handles it and also reveals the
	 * cursors.
	 */
	private boolean needMusic;

	//==========================================================================

	public GameScreen(int width, int height, Object midlet, boolean fullVersion) throws Exception {
		// Resource parsing below must follow the file layouts exactly; if any readBits width
		// differs from what was written, every later field shifts.
		super(width, height, "/ti.dat", "/ov.dat", midlet);
		this.fullVersion = fullVersion;
		sprites = new ImageBank("/sp.dat");

		String distributor = getProperty("Distributed-By");
		if(distributor != null)
			distributorText = distributor.toCharArray();
		else
			distributorText = null;

		String version = getProperty("MIDlet-Version");
		if(version != null)
			versionText = ("v" + version).toCharArray();
		else
			versionText = null;

		// Pools are filled once here; loadLevel only reconfigures them.
		for(int i = snakes.length-1; i >= 0; --i)
			snakes[i] = new Snake();

		player = new PlayerState();

		for(int i = guardians.length-1; i >= 0; --i)
			guardians[i] = new Guardian();

		for(int i = enemies.length-1; i >= 0; --i)
			enemies[i] = new Patrol();

		// --- Raw room data ---
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/rm.dat"));
		// rm.dat holds a room-count byte, an int-length block that is skipped, one
		// unsigned-short-length byte array per room, then a short-length buffer of bit-packed
		// global data.
		levelRooms = new byte[stream.readUnsignedByte()][];
		stream.skipBytes(stream.readInt());
		for(int i = 0; i < levelRooms.length; i++) {
			levelRooms[i] = new byte[stream.readUnsignedShort()];
			stream.readFully(levelRooms[i]);
		}

		// --- Encoded data ---
		byte[] buffer = new byte[stream.readShort()];
		stream.readFully(buffer);
		stream.close();
		BitReader bits = new BitReader(buffer);

		levelStart = bits.readBits(6);
		cursorLeftId = bits.readBits(10);
		cursorRightId = bits.readBits(10);
		livesDisplay[0] = bits.readBits(10);
		itemDisplay[0] = bits.readBits(10);
		timeDisplay[0] = bits.readBits(10);
		digitBase = bits.readBits(10);
		// The id right after the ten digit ids sits between the minutes and seconds digits.
		timeDisplay[3] = digitBase+10;
		labelLeftId = bits.readBits(10);
		labelRightId = bits.readBits(10);

		startPosition = bits.readBits(6);
		// Stored in 5 bits as a tile count, so the pixel offset is 0 to 248 in steps of 8.
		startOffset = bits.readBits(5) * 8;
		startFrame = bits.readBits(7);

		// Until a checkpoint tile is reached, a lost life restarts at the start room with the
		// state saved here; startNewGame sets both again for each new game.
		checkpoint = startPosition;
		player.saveState();

		bonusX = bits.readBits(8);
		this.bonusY = bits.readBits(3);
		titleX = bits.readBits(8);
		titleY = bits.readBits(3);
		blockSprite = bits.readBits(10);
		fillTile = bits.readBits(10);

		// --- Item definitions ---
		levelItems = new Item[levelRooms.length][];
		for(int j = 0; j < levelItems.length; ++j) {
			// Each room has 0 to 15 items, counted in 4 bits.
			levelItems[j] = new Item[bits.readBits(4)];
			Item.loadAll(bits, levelItems[j]);
		}
		bits.finish();

		// Items are counted before saveState is sized, so the record length depends on the item
		// data; a stored length that differs makes the save invalid.
		countOpenItems();
		loadSounds("/fx.dat");

		// --- Persistent save state ---
		saveState = new byte[200 + openItemCount + 4];
		stateDirty = false;
		loadRecord("state", saveState);
		canContinue = (saveState[0] == checksum(saveState) && saveState[1] == (byte)saveState.length);

		statsDirty = false;
		loadRecord("stats", statsBuffer);
		statsSaved = (statsBuffer[0] == checksum(statsBuffer) && statsBuffer[1] == (byte)statsBuffer.length);

		// --- Text ---
		textTable = new StringTable("/st.dat");
		try {
			// Any failure reading prefs, including a missing record, falls back to sound on,
			// effects off and the page matching the locale.
			byte[] prefs = loadRecord("prefs", null);
			soundOn = (prefs[0] != 0);
			sfxOn = (prefs[1] != 0);
			textTable.loadPage(prefs[2]);
		} catch(Exception ex) {
			soundOn = true;
			sfxOn = false;
			textTable.selectPageByPrefix(getLocale());
		}

		resetMenu();
		// HUD groups along the top: lives at x 0, items centred for a 56-pixel group, time 48
		// pixels from the right edge.
		addMenu(0, 0, livesDisplay);
		addMenu((halfWidth-56)/2, 0, itemDisplay);
		addMenu(halfWidth-48, 0, timeDisplay);
	}

    //==========================================================================

	public void startMenu() {
		// Entry point after construction; the main menu also loads the levelStart room as its
		// backdrop.
		showMainMenu();
    }

	//==========================================================================

	private void countOpenItems() {
		// Counts active items in all rooms and derives playState: 0 while any remain, 1 when none
		// do. Callers run it before loadLevel, which hands playState to each guardian.
		openItemCount = 0;
		for(int j = levelItems.length-1; j >= 0; --j)
			for(int i = levelItems[j].length-1; i >= 0; --i)
				if(levelItems[j][i].active)
					++openItemCount;

		if(openItemCount != 0)
			playState = 0;
		else
			playState = 1;

		updateItemDigits();
	}

	//==========================================================================

	private void updateItemDigits() {
		// Only two digits are shown, so 123 items would display as 23.
		itemDisplay[1] = digitBase + (openItemCount/10)%10;
		itemDisplay[2] = digitBase + (openItemCount%10);
	}

	//==========================================================================

	private void resetClock() {
		// Play starts at 7:00; setting lastSeconds/lastMinutes to -1 forces updateClockDisplay to
		// redraw both fields.
		centiseconds = 0;
		minutes = 7;
		seconds = 0;
		lastSeconds = -1;
		lastMinutes = -1;
		updateClockDisplay();
	}

	//==========================================================================

	private void tickClock() {
		// One clock second passes every 256 calls, because centiseconds runs 0 to 255. At 23:59,
		// 256 more calls make minutes 24 > 23, which wraps minutes to 0 and sends the game to the
		// intro through nextState 11.
		if(++centiseconds > 255) {
			centiseconds = 0;
			if(++seconds > 59){
				seconds = 0;
				if(++minutes > 23){
					minutes = 0;
					nextState = 11;
				}
			}
			updateClockDisplay();
		}
	}

	//==========================================================================

	private void updateClockDisplay() {
		// Digit ids are rebuilt only for fields that changed since the last draw.
		if(minutes != lastMinutes) {
			timeDisplay[1] = digitBase + (minutes/10)%10;
			timeDisplay[2] = digitBase + (minutes%10);
			lastMinutes = minutes;
		}
		if(seconds != lastSeconds) {
			timeDisplay[4] = digitBase + (seconds/10)%10;
			timeDisplay[5] = digitBase + (seconds%10);
			lastSeconds = seconds;
		}
	}

	//==========================================================================

	public synchronized void loadLevel(int level) {
		// Everything is cleared first, so the cursor and item cells are created anew for each
		// room.
		resetAll();

		cursorLeft = newCellAt(0, 0, cursorLeftId, 0, 8, 1, 2);
		cursorLeft.hide();
		cursorRight = newCellAt(0, 0, cursorRightId, 0, 8, 1, 2);
		cursorRight.hide();

		// Indices wrap with %, so any level number selects some room. Only still-active items get
		// a cell, so collected items stay gone when a room is entered again.
		currentItems = levelItems[level % levelItems.length];
		currentItemCount = currentItems.length;
		for(int i = 0; i < currentItemCount; ++i)
			if(currentItems[i].active)
				currentItems[i].attach(newCell(), i);

		BitReader bits = new BitReader(levelRooms[level % levelRooms.length]);
		// Skips a leading block whose length is stored in 8 bits.
		bits.readBytes(new byte[bits.readBits(8)]);

		int paletteSize = bits.readBits(8);
		for(int i = 0; i < paletteSize; i++)
			tilePalette[i] = bits.readBits(32);
		// The 32 by 16 tile grid follows as symbols decoded after readHeader; each symbol is an
		// index into tilePalette.
		bits.readHeader();

		for(int row = 0; row < 16; ++row)
			for(int col = 0; col < 32; ++col) {
				int tile = tilePalette[bits.nextSymbol()];
				setTile(col, row, tile);
				// A tile with any of the bits 0x1C0000 also places a sprite.
				if((tile & 0x1C0000) != 0)
					spriteAt(col, row, tile);
			}

		bits.reset();

		// Exits are 6-bit room indices, 0 to 63.
		spawnUp = bits.readBits(6);
		spawnDown = bits.readBits(6);
		spawnLeft = bits.readBits(6);
		spawnRight = bits.readBits(6);

		setPixelColor(bits.readBits(24));

		snakeCount = bits.readBits(2);
		for(int i = 0; i < snakeCount; i++) {
			snakes[i].readFrom(bits);
			snakes[i].draw(this);
		}

		player.readFrom(bits, sprites);

		guardianCount = bits.readBits(4);
		for(int i = 0; i < guardianCount; i++) {
			// Guardians receive the current playState, so it must already hold this room's value
			// when loadLevel is called.
			guardians[i].load(sprites, bits, playState);
			addSprite(guardians[i]);
		}
		// The player is added after the guardians, so it follows them in the sprite list.
		addSprite(player);

		enemyCount = bits.readBits(3);
		for(int i = 0; i < enemyCount; i++) {
			enemies[i].readFrom(bits);
			enemies[i].attach(newCell());
		}

		bits.finish();

		levelNumber = level;
		lookDown = 0;

		// reset() runs only after all cells and sprites exist; refreshCamera then snaps the view
		// to the player with no easing.
		reset();
		refreshCamera();
    }

	//==========================================================================

	public void resetAll() {
		// Releases sprite images and forgets the room's actors; enemies are detached before
		// enemyCount is zeroed, because the loop uses the old count.
		super.resetAll();
		sprites.release();
		currentItemCount = 0;
		snakeCount = 0;
		guardianCount = 0;
		for(int i = enemyCount-1; i >= 0; i--)
			enemies[i].detach();
		enemyCount = 0;
		Runtime.getRuntime().gc();
    }

	//==========================================================================

	public void updatePlayer(int keys) {
		// Dispatches on the player's situation: on a rope (ropeSegment > 0) it applies collision
		// with the two tiles below, non-jump modes go to updateAir, and mode 1 follows the jump
		// arc.
		flashing = false;

		if(player.ropeSegment > 0) {
			int col = player.x / 8;
			int row = player.top / 8 + 2;
			handleCollision(keys, getTile(col, row), getTile(col+1, row));
		} else if(player.mode != 1) {
			updateAir(keys);
		} else {
			// Vertical step from the jump counter, in pairs: counter 0 or 1 moves up 4, 2 or 3 up
			// 3, 8 or 9 by 0, and 16 or 17 down 4.
			int dy = ((player.counter&0xFE) - 8) / 2;
			player.top += dy;

			int col = player.x / 8;
			int row = player.top / 8;

			// A tile with low bits 2 in the head row of either column stops the jump: top snaps to
			// the next tile row down, the player starts falling in mode 2, and the moving bit
			// clears.
			if(getTileMasked(col, row, 3) != 2 && getTileMasked(col+1, row, 3) != 2) {
				player.counter++;
				if(player.counter == 10)
					playSound(1);
				if(player.counter == 17)
					flashing = true;
				// The arc ends at step 18, where mode 6 hands over to updateAir's fall count.
				// Steps 13 and 16 check for landing through updateAir; the other steps only move
				// sideways.
				if(player.counter == 18)
					player.mode = 6;
				else if(player.counter == 16 || player.counter == 13)
					updateAir(keys);
				else
					updateWalk();
			} else {
				player.top = (player.top + 8) & 0xFFF8;
				player.mode = 2;
				player.state &= ~2;
				stopSound(0);
			}
		}

		// height is recomputed every frame because computeCamera uses it.
		updateGround();

		// Checks the 2 by 3 tile block at the player's tile, which the post-increments visit as
		// (c,r), (c+1,r), (c,r+1), (c+1,r+1), (c,r+2), (c+1,r+2). Any tile with bit 0x20 costs a
		// life.
		int col = player.x / 8;
		int row = player.top / 8;
		int tiles = getTile(col++, row)
				  | getTile(col--, row++)
				  | getTile(col++, row)
				  | getTile(col--, row++)
				  | getTile(col++, row)
				  | getTile(col, row);
		if((tiles & 0x20) != 0)
			loseLife();
	}

	//==========================================================================

	private void updateGround() {
		// Adds a lift of 0 to 6 pixels while standing in mode 0, where low bits 3 mark a slope and
		// bit 4 its direction. A slope without bit 4 under the left column gives phase*2.
		// Otherwise a slope with bit 4 under the right column gives (3-phase)*2, so phase 1 gives
		// 2 or 4.
		player.height = 0;

		if(player.mode == 0) {
			int col = player.x / 8;
			int row = player.top / 8;
			int tile = getTile(col, row + 2);
			if((tile&3) != 3) {
				int tile2 = getTile(col+1, row + 2);
				if((tile2&3) == 3 && (tile2&4) == 4)
					player.height = (3 - player.phase) * 2;
			} else if((tile&4) == 0)
				player.height = player.phase * 2;
		}
    }

	//==========================================================================

	private boolean loseLife() {
		// Hits are ignored while player.timer is nonzero; the checkpoint restart sets it to 24.
		// Returns true when a life was taken, so callers stop processing the frame. Going below
		// zero lives leads to the intro (state 11); otherwise state 3 restarts at the checkpoint.
		if(player.timer == 0) {
			playSound(2);
			onStart();

			if(--lives >= 0) {
				livesDisplay[1] = digitBase + (lives%10);
				nextState = 3;
			} else
				nextState = 11;

			return true;
		}
		return false;
	}

	//==========================================================================

	private void handleCollision(int keys, int leftTile, int rightTile) {
		// Handles standing on ground or on a rope. facing collects a direction request: 4 or 8
		// from a slope underfoot, then from key masks 0x21 or 0x42, with both together giving 12.
		int facing = 0;

		if(player.ropeSegment <= 0) {
			// updateAir only reaches modes 12 to 15 after a long fall, so landing from them costs
			// a life.
			if(player.mode >= 12) {
				if(loseLife())
					return;
			}
			player.mode = 0;

			if((leftTile & 0x18) != 0 || (rightTile & 0x18) != 0) {
				int slope = (leftTile & 0x18) | (rightTile & 0x18);
				if(slope == 8)
					facing |= 4;
				else if(slope == 0x10)
					facing |= 8;
			}
		}

		if((keys & 0x21) != 0)
			facing |= 4;
		if((keys & 0x42) != 0)
			facing |= 8;

		// moveTable maps state (bit 0 facing left, bit 1 moving) plus facing to the next state.
		// Facing 0 stops, a request toward the faced side sets moving, and a request the other way
		// only turns. For example, state 0 with facing 4 gives 1 (turned), and the next frame's
		// index 5 gives 3 (moving); facing 12 leaves the state unchanged.
		player.state = moveTable[player.state + facing];

		if((keys & 8) != 0) {
			// Holding key bit 8 moves the camera offset by 4 pixels per frame up to 32; releasing
			// it eases the offset back to 0.
			lookDown += 4;
			if(lookDown > 0x20)
				lookDown = 0x20;
		} else {
			lookDown -= 4;
			if(lookDown < 0)
				lookDown = 0;
		}

		// Standing on a tile with bit 0x40 records this room and the player state as the restart
		// point.
		if(((leftTile | rightTile) & 0x40) != 0 && player.ropeSegment <= 0) {
			checkpoint = levelNumber;
			player.saveState();
		}

		// Any key in mask 0x74 starts a jump (mode 1, counter 0); jumping from a rope also sets
		// the moving bit.
		if((keys & 0x74) != 0) {
			player.counter = 0;
			player.mode = 1;
			stopSound(1);
			playSound(0);

			if(player.ropeSegment <= 0)
				updateWalk();
			else {
				player.state |= 2;
				// Leaving the rope sets a negative ropeSegment and aligns top to a tile row so the
				// arc starts from a fixed height.
				player.ropeSegment = -2*8;
				player.top &= 0xFFF8;
			}
		} else
			updateWalk();
	}

	//==========================================================================

	private void updateAir(int keys) {
		// Landing and hazard checks run only when top lies on a tile boundary, since the tiles
		// underfoot are read at row+2.
		if((player.top & ~0xFFF8) == 0) {
			int col = player.x / 8;
			int row = player.top / 8;
			int leftTile = getTile(  col, row+2);
			int rightTile = getTile(col+1, row+2);
			if(((leftTile | rightTile)&0x20) != 0) {
				if(loseLife())
					return;
			}

			if(((leftTile | rightTile)&3) != 0) {
				handleCollision(keys, leftTile, rightTile);
				return;
			}
		}

		// Falling: the first call switches mode 0 to 2 and plays the fall sound without moving.
		// Each later call moves down 4 pixels and raises mode, wrapping 16 to 12, so mode stays
		// within 12 to 15 once reached. From mode 2 that takes 10 calls, or 40 pixels.
		if(player.mode == 1)
			updateWalk();
		else {
			player.state &= ~2;

			if(player.mode == 0) {
				player.mode = 2;
				playSound(1);
			} else {
				++player.mode;

				if(player.mode == 16)
					player.mode = 12;
				player.top += 4;
			}
		}
	}

	//==========================================================================

	private void updateWalk() {
		// state bit 1: moving, bit 0: facing left
		if((player.state & 2) != 0) {
			// Moves only while the moving bit is set and the player is not on a rope. Movement is
			// per tile: phase runs 0 to 3 within a tile, and only the step past the end moves x by
			// 8 and puts phase at the other end.
			if(player.ropeSegment > 0)
				return;

			int col = player.x / 8;
			int row = player.top / 8;
			// Leftward: on ground, a slope tile ahead shifts the rows entered by one (offset -1 or
			// 1). At column 0 during play, the step requests the room to the left instead of
			// moving.
			if((player.state&1) != 0) {
				if(player.phase != 0)
					player.phase--;
				else{
					int offset = 0;
					if(player.mode == 0){
						int tile = getTile(col+1, row+2);
						if((tile&3) == 3 && (tile&4) == 4)
							offset = 1;
						else{
							int tile2 = getTile(col-1, row+1);
							if((tile2&3) == 3 && (tile2&4) == 0)
								offset = -1;
						}
					}

					if(col == 0 && nextState == 2) {
						nextState = 7;
						return;
					}
					col--;

					// Blocked if either of the two rows entered holds a wall tile (low bits 2),
					// plus a third row when top lies between tile rows.
					if(getTileMasked(col, row+offset, 3) == 2 || getTileMasked(col, row+offset+1, 3) == 2)
						return;
					if((player.top & ~0xFFF8) != 0 && getTileMasked(col, row+offset+2, 3) == 2)
						return;

					player.x -= 8;
					player.phase = 3;
					player.top += offset*8;
				}
			} else{
				if(player.phase != 3)
					player.phase++;
				else{
					// Rightward checks column col+2 because the player is two columns wide; col+2
					// being a multiple of 32 marks the right edge and requests the room to the
					// right.
					int offset = 0;
					if(player.mode == 0){
						int tile = getTile(col+2, row+1);
						if((tile&3) == 3 && (tile&4) == 4)
							offset = -1;
						else{
							int tile2 = getTile(col, row+2);
							if((tile2&3) == 3 && (tile2&4) == 0)
								offset = 1;
						}
					}
					row += offset;
					col += 2;
					if((col % 32) == 0 && nextState == 2)
						nextState = 8;
					else if(getTileMasked(col, row+1, 3) != 2 && getTileMasked(col, row, 3) != 2 && ((player.top & ~0xFFF8) == 0 || getTileMasked(col, row+2, 3) != 2)) {
						player.x += 8;
						player.phase = 0;
						player.top += offset*8;
					}
				}
			}
		}
	}

	//==========================================================================

	private void refreshCamera() {
        // Snaps the camera to the player. The first computeCamera sets the target, scroll then
        // jumps to it with zero velocity, and the second call applies the bounds.
        computeCamera();
		scrollVelX = 0;
		scrollVelY = 0;
		scrollX = targetScrollX;
		scrollY = targetScrollY;
		computeCamera();
		scrollTo(-scrollX, -scrollY);
    }

	//==========================================================================

	private void centerCamera(int x, int y) {
		// Same snap as refreshCamera, but aimed at a fixed raw point instead of the player.
		clampCamera(x, y);
		scrollVelX = 0;
		scrollVelY = 0;
		scrollX = targetScrollX;
		scrollY = targetScrollY;
		clampCamera(x, y);
		scrollTo(-scrollX, -scrollY);
    }

	//==========================================================================

	private void computeCamera() {
		// Raw X keeps the player 24 pixels from the left, counting phase*2 for the sub-tile
		// position. Facing left shifts it by halfWidth-56, so the player sits toward the right
		// side instead.
		int rawX = 24 - (player.x + player.phase*2);
		if((player.state & 1) != 0) {
			rawX += halfWidth-56;
			if(flashing && scrollX != rawX && (player.state&2) != 0)
				--rawX;
		} else if(flashing && scrollX != rawX && (player.state&2) != 0)
			++rawX;
		clampCamera(rawX, halfHeight - (player.top + player.height) - 32 - lookDown);
    }

	//==========================================================================

	private void clampCamera(int rawX, int rawY) {
		// --- Horizontal ---
        if(halfWidth < 256){
            // Applies only when the view is narrower than the 256-pixel map. Velocity grows by 1
            // per call up to 6 toward the target, resets to 0 when the direction reverses, and is
            // cut to land exactly on the target. For example, from 0 toward -20 the positions are
            // -1, -3, -6, -10, -15, then -20 with a step of 5 instead of 6.
            targetScrollX = rawX;

			if(scrollX > targetScrollX) {
                if(scrollVelX > 0)
                    scrollVelX = 0;
                scrollVelX-=1;
                if(scrollVelX < -6)
                    scrollVelX = -6;
                if(scrollX + scrollVelX <= targetScrollX)
                    scrollVelX = targetScrollX - scrollX;
            } else if(scrollX < targetScrollX ){
                if(scrollVelX < 0)
                    scrollVelX = 0;
                scrollVelX+=1;
                if(scrollVelX > 6)
                    scrollVelX = 6;
                if(scrollX + scrollVelX >= targetScrollX)
                    scrollVelX = targetScrollX - scrollX;
            } else
                scrollVelX=0;

            scrollX += scrollVelX;
            if(scrollX > 0)
                scrollX = 0;
            else if(scrollX < halfWidth-256)
                scrollX = halfWidth-256;
        }

		// --- Vertical ---
        if(halfHeight < 128) {
            // Same easing vertically, for views shorter than the 128-pixel map, bounded by
            // halfHeight-128 and 0.
            targetScrollY = rawY;

            if(scrollY > targetScrollY) {
                if(scrollVelY > 0)
                    scrollVelY = 0;
                scrollVelY-=1;
                if(scrollVelY < -6)
                    scrollVelY = -6;
                if(scrollY + scrollVelY <= targetScrollY)
                    scrollVelY = targetScrollY - scrollY;
            } else if(scrollY < targetScrollY){
                if(scrollVelY < 0)
                    scrollVelY = 0;
                scrollVelY+=1;
                if(scrollVelY > 6)
                    scrollVelY = 6;
                if(scrollY + scrollVelY >= targetScrollY)
                    scrollVelY = targetScrollY - scrollY;
            } else
                scrollVelY=0;

            scrollY += scrollVelY;
            if(scrollY > 0)
                scrollY = 0;
            else if(scrollY < halfHeight - 128)
                scrollY = halfHeight - 128;
        }
    }

	//==========================================================================

	private void updateGame() {
		// One gameplay frame. The player moves first; guardians, enemies and items then test
		// against the new position, and the camera follows last.
		for(int i = snakeCount-1; i >= 0; i--)
			snakes[i].checkCollision(player);

		// States 0 and 1 run the clock and the player from keyState; state 1 switches to 2 when
		// the player is left of x 48 in room 35. State 2 drives the player with a fixed key mask
		// 2, which handleCollision reads as facing 8. State 3 deactivates the player and shows the
		// ending after 61 frames.
		switch(playState) {
			case 0 :
				tickClock();
				updatePlayer(keyState);
				break;
			case 1 :
				tickClock();
				updatePlayer(keyState);
				if(levelNumber == 35 && player.x < 48)
					playState = 2;
				break;
			case 2 :
				updatePlayer(2);
				stateTimer = 0;
				break;
			case 3 :
				player.active = false;
				if(stateTimer > 60) {
					showEnding();
				}
				++stateTimer;
				break;
		}

		player.refresh();

		for(int i = guardianCount-1; i >= 0; --i) {
			// Guardians can change the play state.
			playState = guardians[i].update(player, playState);
			if(guardians[i].collidesWith(player))
				loseLife();
		}

		int leftMarkerY = -1;
		int rightMarkerY = -1;
		for(int i = enemyCount-1; i >= 0; i--) {
			if(enemies[i].step())
				playSound(3);
			// An enemy whose position has none of the bits 0x700 set shows a marker at its origin
			// height; direction 0 marks the right view edge, any other direction the left.
			if((enemies[i].position & 0x700) == 0) {
				if(enemies[i].direction == 0)
					leftMarkerY = enemies[i].origin;
				else
					rightMarkerY = enemies[i].origin;
			}
			if(enemies[i].hitsSolid(player))
				loseLife();
		}

		clearPixels();
		for(int i = snakeCount-1; i >= 0; i--) {
			snakes[i].advance();
			snakes[i].draw(this);
		}

		// Each collected item lowers the total, and the last one sets playState 1.
		for(int i = currentItemCount-1; i >= 0; --i) {
			if(currentItems[i].collect(player)) {
				--openItemCount;
				playSound(4);
				updateItemDigits();
				if(openItemCount == 0)
					playState = 1;
			}
		}

		// Vertical exits are tested only while still in state 2, so a horizontal exit or lost life
		// from earlier in the frame wins. Leaving upward also needs spawnUp to differ from this
		// room.
		if(nextState == 2) {
			if(player.top < 0 && levelNumber != spawnUp) {
				stopSound(0);
				nextState = 5;
			} else if(player.top > 112) {
				stopSound(1);
				nextState = 6;
			}
		}

		computeCamera();
		scrollTo(-scrollX, -scrollY);
		// Markers subtract scrollX so they stay at the view edges as the camera moves.
		if(leftMarkerY >= 0)
			cursorLeft.setPosition(halfWidth-4 - scrollX, leftMarkerY);
		else
			cursorLeft.hide();

		if(rightMarkerY >= 0)
			cursorRight.setPosition(-4 - scrollX, rightMarkerY);
		else
			cursorRight.hide();
    }

	//==========================================================================

	private void startNewGame() {
        // Reactivates every item before countOpenItems, so playState is 0 when loadLevel hands it
        // to the guardians.
        for(int i = levelItems.length-1; i >= 0; --i)
            for(int j = levelItems[i].length-1; j >= 0; --j)
                levelItems[i][j].active = true;
        countOpenItems();

		// The player is reset before loadLevel, which then reads the room's player data.
		player.reset(startOffset, startFrame);
		loadLevel(startPosition);
		checkpoint = startPosition;

		// Seven lives and a fresh clock; saveVersion restarts at 0 for the ending's save count.
		lives = 7;
		livesDisplay[1] = digitBase + (lives%10);
		resetClock();

        saveVersion = 0;
        hudVisible = true;
        setMenuVisible(true);
		clearHotspots();
		// Two on-screen hotspots in the bottom corners, labelled with text entries 32 and 33.
		addHotspot(          8, halfHeight-8, labelLeftId,  textTable.getEntry(32));
		addHotspot(halfWidth-16, halfHeight-8, labelRightId, textTable.getEntry(33));
		keyState = 0;
        nextState = 2;
    }

	//==========================================================================

	private void saveGame(){
		// Counts saves, capped at 255 so the byte never wraps. More than 2 adds a line to the
		// ending text.
		if(saveVersion < 0xFF)
			saveVersion++;

        // Byte 0 is left for the checksum written in shutdown and byte 1 holds the length. Then
        // come every item's state, eight single-byte counters and the full snake, player, guardian
        // and enemy pools. loadGame reads the same fields in the same order from byte 2, so the
        // two must change together.
        int pos = 1;
		saveState[pos++] = (byte)saveState.length;
		for(int i = levelItems.length-1; i >= 0; --i)
			for(int j = levelItems[i].length-1; j >= 0; --j)
				pos = levelItems[i][j].writeState(saveState, pos);

		// Each value takes one byte; on load, playState, lives, seconds and minutes are read back
		// signed, the others masked to 0-255.
		saveState[pos++] = (byte)levelNumber;
		saveState[pos++] = (byte)checkpoint;
		saveState[pos++] = (byte)playState;
		saveState[pos++] = (byte)lives;
		saveState[pos++] = (byte)centiseconds;
		saveState[pos++] = (byte)seconds;
		saveState[pos++] = (byte)minutes;
		saveState[pos++] = (byte)saveVersion;

		for(int i = 0; i < snakes.length; ++i)
			pos = snakes[i].write(saveState, pos);

		pos = player.writeState(saveState, pos);
		for(int i = 0; i < guardians.length; ++i)
			pos = guardians[i].writeState(saveState, pos);

		for(int i = 0; i < enemies.length; ++i)
			pos = enemies[i].write(saveState, pos);

		// Nothing reaches storage until shutdown; this only marks the record dirty.
		stateDirty = true;
		canContinue = true;
    }

	//==========================================================================

	private void loadGame() {
        // Item states come first, so countOpenItems and loadLevel see which items remain; the
        // playState set by countOpenItems is then replaced by the saved one.
        int pos = 2;
        for(int i = levelItems.length-1; i >= 0; --i)
            for(int j = levelItems[i].length-1; j >= 0; --j)
                pos = levelItems[i][j].readState(saveState, pos);
        countOpenItems();

		loadLevel(saveState[pos++] & 0xFF);
		checkpoint = saveState[pos++] & 0xFF;
		playState = saveState[pos++];
		lives = saveState[pos++];
		livesDisplay[1] = digitBase + (lives%10);

		centiseconds = saveState[pos++] & 0xFF;
        seconds = saveState[pos++];
        minutes = saveState[pos++];
		updateClockDisplay();

		saveVersion = saveState[pos++] & 0xFF;

		for(int i = 0; i < snakes.length; ++i)
			pos = snakes[i].read(saveState, pos);

		pos = player.readState(saveState, pos);
		for(int i = 0; i < guardians.length; ++i)
			pos = guardians[i].readState(saveState, pos);

		for(int i = 0; i < enemies.length; ++i)
			pos = enemies[i].read(saveState, pos);

		refreshCamera();
    }

	//==========================================================================

	private void saveStats() {
		// Fills the stats record after byte 0, which shutdown sets to the checksum.
		int pos = 1;
		statsBuffer[pos++] = (byte)statsBuffer.length;
		statsBuffer[pos++] = (byte)lives;
		statsBuffer[pos++] = (byte)seconds;
		statsBuffer[pos++] = (byte)minutes;
		statsBuffer[pos++] = (byte)openItemCount;
		statsBuffer[pos++] = (byte)saveVersion;
		statsDirty = true;
		statsSaved = true;
	}

	//==========================================================================

	private void layoutChoices() {
        // Cursors are spaced by the widest of the first 14 text entries, which cover every choice
        // of the main and game menus, so they stay put when the text changes.
        char[][] choices = new char[14][];
		for(int i = 0; i < choices.length; i++)
            choices[i] = textTable.getEntryChars(i);

        layoutCursors(maxTextWidth(choices));
	}

	//==========================================================================

    private void layoutCursors(int slotWidth) {
        // Positions subtract scrollX/scrollY, keeping the menu at half the view width and two
        // thirds of its height.
        menuX = halfWidth/2 - scrollX;
		menuY = halfHeight/3*2 - scrollY;
		cursorLeft.setPosition(menuX-slotWidth/2 - 8, menuY);
		cursorRight.setPosition(menuX+slotWidth/2, menuY);
		// Text sits 4 pixels below the cursor row.
		menuY += 4;

		clearText();

		menuIndex = 0;
		menuTimer = 0;
		keyState = 0;
    }

	//==========================================================================

	private void layoutMenu() {
		// Pushes the start up so that 7 text lines fit above the view bottom; text pages hide the
		// cursors.
		menuX = halfWidth/2 - scrollX;
		menuY = halfHeight/2 - scrollY;
		int maxY = textHeight(StringTable.SEPARATOR) * 7;

		if(menuY + scrollY + maxY > halfHeight)
			menuY = halfHeight - maxY - scrollY;

		cursorLeft.hide();
		cursorRight.hide();

		menuIndex = 0;
		menuTimer = 0;
		keyState = 0;
	}

	//==========================================================================

	private void showMainMenu() {
		// Uses the levelStart room as the menu backdrop: loads it, stops the player and places the
		// camera at a fixed point. The first 8 guardians are then offset relative to the view
		// size.
		setMenuVisible(false);
		clearHotspots();
		loadLevel(levelStart);

        playState = 0;
        player.reset(0, 0);
        player.stop();
        centerCamera(halfWidth/2-88, halfHeight/2-90);

		int offsetX = halfWidth/2 - 32 - scrollX;
		int offsetY = halfHeight/4 - 14 - scrollY;
		for(int i = 0; i < 8; ++i) {
			guardians[i].x += offsetX;
			guardians[i].y += offsetY;
		}

		layoutChoices();
        // With sound on, the text starts blank and the cursors hidden; updateMainMenu fills them
        // in once it starts the music.
        if(soundOn) {
			menuText = addText(StringTable.EMPTY_CHARS, menuX, menuY);
			cursorLeft.hide();
			cursorRight.hide();
        } else
			menuText = addText(textTable.getEntryChars(0), menuX, menuY);

		needMusic = true;
		nextState = 1;
    }

	//==========================================================================

	private void updateMainMenu() {
		// guardians[8] keeps animating in the menu with playState 0.
		++menuTimer;
		guardians[8].update(player, 0);

		// Keys are read only after 3 frames since the last change. Mask 0xA steps forward and mask
		// 5 steps back, wrapping over 0 to 7; entry 1 (continue) is skipped when there is no save.
		if(menuTimer > 2) {
			if((keyState & 0xA) != 0) {
				++menuIndex;

				if(menuIndex == 1 && !canContinue) ++menuIndex;

				if(menuIndex > 7)
					menuIndex = 0;

				menuTimer = 0;
			}

			if((keyState & 5) != 0) {
				--menuIndex;

				if(menuIndex == 1 && !canContinue) --menuIndex;

				if(menuIndex < 0)
					menuIndex = 7;

				menuTimer = 0;
			}
			drawMenuItem();

			if((keyState&0x10) != 0) {
				switch(menuIndex) {
				case 0 :
					stopMidi(true);
					startNewGame();
					break;
				// Continue starts a new game and then overwrites it from saveState, so anything
				// loadGame does not read keeps its new-game value.
				case 1 :
					stopMidi(true);
					startNewGame();
					loadGame();
					break;
				case 2 :
					stopMidi(false);
					showAbout();
					break;
				case 3 :
					soundOn = !soundOn;
					drawMenuItem();
					if(soundOn)
						needMusic = true;
					else
						stopMidi(true);
					break;
				case 4 :
					sfxOn = !sfxOn;
					drawMenuItem();
					break;
				case 5 :
					stopMidi(false);
					showInfo();
					break;
				case 6 :
					stopMidi(false);
					showLanguage();
					break;
				case 7 :
					if(fullVersion)
						terminate();
					else
						showMainMenu();
					break;
				}
				keyState = 0;
			}
		}

		// Starts the music and reveals the choice once; showMainMenu and switching sound on both
		// set the flag.
		if(needMusic) {
			playMidi("/mu.dat");
			cursorLeft.show();
			cursorRight.show();
			drawMenuItem();
			needMusic = false;
		}

		if((keyState&0x80) != 0)
			stopMidi(false);
	}

	//==========================================================================

	private void drawMenuItem() {
		// Entries 3 and 4 show one of two texts depending on the current sound or effects setting.
		switch(menuIndex) {
			case 0 : setTextLine(menuText, textTable.getEntryChars(0), menuX, menuY); break;
			case 1 : setTextLine(menuText, textTable.getEntryChars(1), menuX, menuY); break;
			case 2 : setTextLine(menuText, textTable.getEntryChars(2), menuX, menuY); break;
			case 3 : setTextLine(menuText, soundOn?textTable.getEntryChars(3):textTable.getEntryChars(4), menuX, menuY); break;
			case 4 : setTextLine(menuText, sfxOn?  textTable.getEntryChars(5):textTable.getEntryChars(6), menuX, menuY); break;
			case 5 : setTextLine(menuText, textTable.getEntryChars(7), menuX, menuY); break;
			case 6 : setTextLine(menuText, textTable.getEntryChars(8), menuX, menuY); break;
			case 7 : setTextLine(menuText, textTable.getEntryChars(9), menuX, menuY); break;
		}
	}

	//==========================================================================

	private void showLanguage(){
		// Opens the language list at the current page; here menuIndex is a page number.
		layoutChoices();
		menuIndex = textTable.getCurrentPage();
		menuText = addText(textTable.getLabel(menuIndex), menuX, menuY);
		nextState = 16;
	}

	//==========================================================================

	private void updateLanguage(){
		++menuTimer;

		if(menuTimer > 2){
			if((keyState & 0xA) != 0) {
				++menuIndex;
				menuTimer = 0;
			}
			if((keyState & 5) != 0) {
				--menuIndex;
				menuTimer = 0;
			}

			// menuTimer is 0 only right after a step, so the label is redrawn once per step.
			if(menuTimer == 0) {
				setTextLine(menuText, textTable.getLabel(menuIndex), menuX, menuY);
				keyState = 0;
			}

			// Selecting loads the page and rebuilds the main menu in the new language.
			if((keyState & 0x10) != 0){
				textTable.loadPage(menuIndex);
				showMainMenu();
			}
		}
	}

	//==========================================================================

	private void showGameMenu() {
        // In-game menu of 4 entries, in which entry 2 is skipped when there is no save.
        layoutChoices();
		menuText = addText(textTable.getEntryChars(10), menuX, menuY);
        nextState = 4;
    }

	//==========================================================================

	private void updateGameMenu() {
		++menuTimer;

		if(menuTimer > 2) {
			if((keyState & 0xA) != 0) {
				++menuIndex;

				if(menuIndex == 2 && !canContinue)	++menuIndex;
				if(menuIndex > 3) menuIndex = 0;

				menuTimer = 0;
			}

			if((keyState & 5) != 0) {
				--menuIndex;

				if(menuIndex == 2 && !canContinue) --menuIndex;
				if(menuIndex < 0) menuIndex = 3;

				menuTimer = 0;
			}

			switch(menuIndex) {
				case 0 : setTextLine(menuText, textTable.getEntryChars(10), menuX, menuY); break;
				case 1 : setTextLine(menuText, textTable.getEntryChars(11), menuX, menuY); break;
				case 2 : setTextLine(menuText, textTable.getEntryChars(12), menuX, menuY); break;
				case 3 : setTextLine(menuText, textTable.getEntryChars(13), menuX, menuY); break;
			}

			// Selection clears the text and cursors and picks the next state: entry 0 resumes (2),
			// 1 saves (9), 2 loads (10), 3 returns to the main menu.
			if((keyState & 0x10) != 0) {
				clearTextLength(menuText);
				cursorLeft.hide();
				cursorRight.hide();
				nextState = 2;

				switch(menuIndex) {
					case 0 : nextState = 2;  break;
					case 1 : nextState = 9;  break;
					case 2 : nextState = 10; break;
					case 3 : showMainMenu(); break;
				}

				keyState = 0;
			}
		}
	}

	//==========================================================================

	private void showAbout() {
		layoutMenu();
		drawAboutLines();
		nextState = 15;
	}

	//==========================================================================

	private void updateAbout() {
		// Advances through pages 0 to 2 after 61 frames or on any key, then returns to the main
		// menu.
		++menuTimer;

		if(menuTimer > 60 || keyState != 0) {
			menuTimer = 0;

			if(menuIndex < 2) {
				++menuIndex;
				drawAboutLines();
			} else
				showMainMenu();

			keyState = 0;
		}
	}

	//==========================================================================

	private void drawAboutLines() {
		clearText();

		switch(menuIndex) {
			case 0 : wrapText(textTable.getEntryChars(14), menuX, menuY); break;
			case 1 : wrapText(textTable.getEntryChars(15), menuX, menuY); break;
			case 2 : wrapText(textTable.getEntryChars(16), menuX, menuY); break;
		}
	}

	//==========================================================================

	private void showInfo() {
		layoutMenu();
		drawInfo();
		nextState = 14;
	}

	//==========================================================================

	private void updateInfo() {
		// Pages 0 to 6; page 6 shows the distributor text and is skipped when there is none.
		++menuTimer;

		if(menuTimer > 60 || keyState != 0) {
			menuTimer = 0;

			if(menuIndex < 6) {
				++menuIndex;
				if(menuIndex == 6 && distributorText == null)
					showMainMenu();
				else
					drawInfo();
			} else
				showMainMenu();

			keyState = 0;
		}
	}

	//==========================================================================

	private void drawInfo() {
		clearText();

		// Lines are spaced by the height of the separator text, and y advances before each later
		// line.
		int lineHeight = textHeight(StringTable.SEPARATOR);
		int y = menuY;

		switch(menuIndex) {
			case 0 :
				addText(textTable.getEntryChars(17), menuX, y);
				if(versionText != null)
					addText(versionText, menuX, y += lineHeight);
				addText(textTable.getEntryChars(18), menuX, y += lineHeight);
				wrapText(textTable.getEntryChars(19), menuX, y += lineHeight);
				break;
			case 1 :
				addText(textTable.getEntryChars(20), menuX, menuY);
				wrapText(textTable.getEntryChars(21), menuX, y += lineHeight);
				break;
			case 2 :
				addText(textTable.getEntryChars(22),  menuX, y);
				wrapText(textTable.getEntryChars(23), menuX, y += lineHeight);
				break;
			case 3 :
				addText(textTable.getEntryChars(24),  menuX, y);
				wrapText(textTable.getEntryChars(25), menuX, y += lineHeight);
				break;
			case 4 :
				addText(textTable.getEntryChars(26),  menuX, y);
				wrapText(textTable.getEntryChars(27), menuX, y += lineHeight);
				break;
			case 5 :
				addText(textTable.getEntryChars(28), menuX, y);
				addText(textTable.getEntryChars(29), menuX, y += lineHeight);
				addText(textTable.getEntryChars(30), menuX, y += lineHeight);
				break;
			case 6 :
				addText(textTable.getEntryChars(31), menuX, y);
				wrapText(distributorText,            menuX, y += lineHeight);
				break;
		}
	}

	//==========================================================================

    private void startIntro() {
        // Fills the whole 32 by 16 grid with fillTile and sets up three guardians to form the
        // intro picture.
        resetAll();
        setMenuVisible(false);
		clearHotspots();

		for(int row = 15; row >= 0; row--)
			for(int col = 31; col >= 0; col--)
				setTile(col, row, fillTile);

		guardianCount = 3;
        guardians[0].setup(sprites, titleX, titleY, 120, 112);  addSprite(guardians[0]);
        // A view 100 pixels high starts this guardian at y 28; views 128 or taller start it at 0.
        int y = 128-halfHeight;
        if(y < 0) y = 0;
        guardians[1].setup(sprites, bonusX, bonusY, 121, y);    addSprite(guardians[1]);
        guardians[2].setup(sprites, 0, 6, 119, 96);             addSprite(guardians[2]);

		// Thirteen block cells, one per tile row 0 to 12, all at x 124 and hidden until
		// updateIntro reveals them.
		for(int i = 0; i < blockCells.length; ++i) {
			blockCells[i] = newCellAt(0, i, blockSprite, 0, 8, 0, 0);
			blockCells[i].x = 124;
			blockCells[i].visible=false;
		}

		menuTimer = 0;

		reset();
        centerCamera((halfWidth-256)/2, halfHeight-128);
		addText(textTable.getEntryChars(34), halfWidth/2 - scrollX, halfHeight/2 - scrollY - 4);

        // Game over and the clock running out both reach the intro through state 11, so stats are
        // recorded here.
        saveStats();
		nextState = 12;
    }

	//==========================================================================

	private void updateIntro() {
		Guardian p = guardians[1];
		// Moves 2 pixels per frame down to y 96, showing one block cell per tile row passed.
		// Indices reach at most 96 / 8 = 12, which fits the 13 cells.
		p.y += 2;

		if(p.y > 96) {
			p.y = 96;
			++menuTimer;
		} else
			blockCells[p.y/8].visible = true;

		// After the guardian stops, 31 more frames pass before the main menu.
		if(menuTimer > 30) {
			showMainMenu();
		}
	}

	//==========================================================================

	private void showEnding() {
        // Records stats when the ending appears.
        layoutMenu();
        addText(textTable.getEntryChars(35), menuX, menuY);
		if(saveVersion > 2)
			wrapText(textTable.getEntryChars(36), menuX, menuY + textHeight(StringTable.SEPARATOR));

        saveStats();
        nextState = 13;
    }

	//==========================================================================

	private void updateEnding() {
		// Returns to the main menu after 61 frames or on any key.
		++menuTimer;

		if(menuTimer > 60) {
			menuTimer = 0;
			showMainMenu();
		} else if(keyState != 0)
			showMainMenu();
	}

	//==========================================================================

	public void shutdown() {
		// Checksums are computed only here, just before each dirty record is stored; prefs are
		// stored on every shutdown.
		if(stateDirty) {
			saveState[0] = checksum(saveState);
			saveRecord("state", saveState);
			stateDirty = false;
		}

		if(statsDirty) {
			statsBuffer[0] = checksum(statsBuffer);
			saveRecord("stats", statsBuffer);
			statsDirty = false;
		}

		saveRecord("prefs", new byte[] { (byte)(soundOn?1:0), (byte)(sfxOn?1:0), (byte)textTable.getCurrentPage() });

		super.shutdown();
	}

	//==========================================================================

	public void update() {
        // Called once per frame; many branches change nextState, which takes effect on the next
        // call.
        switch(nextState) {
            case 1 :
                updateMainMenu();
                break;
            case 2 :
				updateGame();

				// Menu and HUD keys are handled only if this frame did not already switch state.
				if(nextState == 2) {
					if((keyState&0x80) != 0)
						showGameMenu();
					if((keyState&0x100) != 0){
						hudVisible = !hudVisible;
						setMenuVisible(hudVisible);
						keyState = 0;
					}
				}
				break;
            case 3 :
				// Restart level from last checkpoint
                player.restoreState();
                player.mode = 0;
				// loseLife does nothing while timer is nonzero, so the restarted player cannot be
				// hit at once.
				player.timer = 24;
                loadLevel(checkpoint);
				nextState = 2;
                break;
            case 4 :
                updateGameMenu();
                break;
            case 5 :
				// Load level above
                loadLevel(spawnUp);
                player.mode = 0;
                // Top 104 is tile row 13, which puts the three-row player on rows 13 to 15 at the
                // bottom of the room above.
                player.top = 104;
				updateGround();
				player.refresh();
                refreshCamera();
                nextState = 2;
                break;
            case 6 :
				// Load level below
                loadLevel(spawnDown);
				// Falls below mode 11 restart their count at 2; longer falls keep theirs, so a
				// fall already near 12 stays fatal in the next room.
				if(player.mode < 11)
                    player.mode = 2;
                player.top = 0;
				updateGround();
				player.refresh();
                refreshCamera();
				nextState = 2;
                break;
            case 7 :
				// Load level to the left
				loadLevel(spawnLeft);
                // x 240 is column 30, the rightmost spot for a two-column player in a 32-column
                // room.
                player.x = 240;
				updateGround();
				player.refresh();
                refreshCamera();
				nextState = 2;
                break;
            case 8 :
				// Load level to the right
				loadLevel(spawnRight);
                player.x = 0;
				updateGround();
				player.refresh();
                refreshCamera();
				nextState = 2;
                break;
            case 9 :
                saveGame();
				nextState = 2;
                break;
            case 10 :
                loadGame();
				nextState = 2;
                break;
            case 11 :
                startIntro();
                break;
            case 12 :
				updateIntro();
                break;

            case 13 :
				updateEnding();
				break;

			case 14 :
				updateInfo();
				break;

			case 15 :
				updateAbout();
				break;

			case 16 :
				updateLanguage();
				break;
        }
    }

	//==========================================================================

	private final static int[] moveTable;
	private final static byte[] crcTable;
	static{
		// --- Movement state transition lookup table ---
		moveTable = new int[16];
		// Index is state (0 to 3) plus facing (0, 4, 8 or 12); entries left unset are 0.
		moveTable[0x1] = 1;
		moveTable[0x3] = 1;
		moveTable[0x4] = 1;
		moveTable[0x5] = 3;
		moveTable[0x6] = 1;
		moveTable[0x7] = 3;
		moveTable[0x8] = 2;
		moveTable[0xA] = 2;
		moveTable[0xD] = 1;
		moveTable[0xE] = 2;
		moveTable[0xF] = 3;

		// --- Checksum lookup table ---
		crcTable = new byte[256];
		// Each entry keeps only the low 8 bits of i^8 + i^2 + i + 1, so 1 gives 4 and 2 gives 263,
		// stored as 7.
		for(int i = 0; i < 256; i++)
			crcTable[i] = (byte)((i*i*i*i*i*i*i*i) + (i*i) + (i) + 1);
	}

	//==========================================================================

	private static byte checksum(byte[] data) {
		// Starts at 0xFF and folds in each byte from the last down to index 1 as byte XOR
		// table[crc]. Byte 0 is skipped because it holds the stored checksum, so the result is the
		// same before and after byte 0 is written.
		int crc = 0xFF;
		for(int i = data.length-1; i > 0; i--)
			crc = (data[i]&0xFF) ^ (crcTable[crc]&0xFF);
		return (byte)crc;
	}
}
