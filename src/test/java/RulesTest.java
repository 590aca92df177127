/*
 * Checks single parts of the game apart from play, each on small inputs built by hand with bits
 * and sprite: bit decoding, the string table, mask collisions, the steps of guardians, arrows,
 * ropes and animations, and round trips of saved state. GameScreen's cell limit, key bits,
 * scrolling and text wrapping are called directly on a game from Phone. The later tests go back to
 * playing through Phone to pin down rules the scenes in JobsTest rest on, such as conveyors,
 * falls, the room above and loading a save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    static final int LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, UP = Phone.UP;

    /**
     * Packs a string of 0s and 1s into bytes, first character in the top bit, rounding up to whole
     * bytes filled with zeros; "101" gives one byte 0xA0, as bits 0x80 and 0x20 are set.
     */
    static byte[] bits(String ones) {
        byte[] bytes = new byte[(ones.length() + 7) / 8];
        for (int i = 0; i < ones.length(); i++)
            if (ones.charAt(i) == '1') bytes[i / 8] |= 0x80 >> (i % 8);
        return bytes;
    }

    /**
     * Sets the first 16 of the 256 mask bytes to leftColumn and leaves the rest zero, then
     * activates the sprite so that it can collide.
     */
    static Sprite sprite(int x, int y, int leftColumn) {
        Sprite sprite = new Sprite();
        sprite.x = x;
        sprite.y = y;
        sprite.mask = new byte[256];
        for (int row = 0; row < 16; row++) sprite.mask[row] = (byte) leftColumn;
        sprite.activate();
        return sprite;
    }

    @Test
    public void bitReaderExpandsRunsAndReadsWideValues() {
        // 3-bit codes: 5, then the escape 7 with a count of 3 and the code 2, then 1
        BitReader reader = new BitReader(bits("010" + "101" + "111" + "00000011" + "010" + "001" + "0"
                + Integer.toBinaryString(0xDEADBEEF)));
        // The bits before the first code, 010, are what readHeader takes; with the codes and the
        // 8-bit count that makes 23 bits, and one 0 fills the third byte.
        reader.readHeader();
        int[] symbols = new int[6];
        // The escape's count of 3 yields its code four times, so the six reads are 5, four 2s,
        // then 1.
        for (int i = 0; i < symbols.length; i++) symbols[i] = reader.nextSymbol();
        assertArrayEquals(new int[] {5, 2, 2, 2, 2, 1}, symbols);
        reader.reset();
        // toBinaryString gives all 32 digits of 0xDEADBEEF because its top bit is set, and
        // readBits returns them as one negative int.
        assertEquals(0xDEADBEEF, reader.readBits(32));
    }

    @Test
    public void stringTableChoosesPagesByLocaleAndPagesReplaceSharedEntries() throws Exception {
        StringTable table = new StringTable("/st.dat");
        // st.dat is a test resource; de-at picks page 1, and an unknown locale falls back to page
        // 0.
        table.selectPage("de-at");
        assertEquals(1, table.getCurrentPage());
        table.selectPage("xx_xx");
        assertEquals(0, table.getCurrentPage());
        // selectPageByPrefix finds the same page from "__-de"; label -1 is the page's own name.
        table.selectPageByPrefix("__-de".toCharArray());
        assertEquals(1, table.getCurrentPage());
        assertEquals("Deutsch", new String(table.getLabel(-1)));

        // Writes shared.dat beside JSW.jad, in the directory that resource came from, so the table
        // can load it as /shared.dat.
        File file = new File(new File(getClass().getResource("/JSW.jad").toURI()).getParentFile(), "shared.dat");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(11);
        out.write(new byte[] {2, 1});
        out.writeUTF("One");
        out.writeUTF("xx");
        out.write(new byte[] {2, 0});
        out.writeUTF("shared 0");
        out.writeByte(1);
        out.writeUTF("shared 1");
        out.write(new byte[] {0, 0, 0, 0, 1, 1});
        out.writeUTF("page 1");
        out.close();
        table = new StringTable("/shared.dat");
        // After loadPage(0), entry 0 keeps its shared text while the page's own text replaces
        // shared entry 1.
        table.loadPage(0);
        assertEquals("shared 0", table.getEntry(0));
        assertEquals("page 1", table.getEntry(1));
    }

    @Test
    public void spritesCollideOnlyWhereTheirMasksMeet() {
        // Masks are compared bit by bit where sprites overlap: 0x0f and 0x01 share a bit, 0x0f and
        // 0xf0 share none, and a sprite 8 pixels to the right does not meet; once stopped, a
        // sprite collides with nothing.
        Sprite left = sprite(0, 0, 0x0f);
        assertFalse(left.collidesWith(sprite(8, 0, 0x0f)));
        assertTrue(left.collidesWith(sprite(0, 5, 0x01)));
        assertFalse(left.collidesWith(sprite(0, 5, 0xf0)));
        left.stop();
        assertFalse(left.collidesWith(sprite(0, 5, 0x01)));
    }

    @Test
    public void guardianKindsMoveTurnAndWatchThePlayer() {
        // Kind 0 moves sideways between minBound and maxBound: the first update sets animation 4,
        // and after five updates x has gone from 40 to 48.
        Guardian across = new Guardian();
        across.x = across.minBound = 40;
        across.maxBound = 80;
        across.update(null, 0);
        assertEquals(4, across.animation);
        for (int i = 0; i < 4; i++) across.update(null, 0);
        assertEquals(48, across.x);

        // Kind 1 moves up and down: from y 12 a velocity of -4 would reach 8, past minBound 10, so
        // y stops at 10 and the velocity turns to 4.
        Guardian upDown = new Guardian();
        upDown.kind = 1;
        upDown.y = 12;
        upDown.velocity = -4;
        upDown.minBound = 10;
        upDown.maxBound = 100;
        upDown.update(null, 0);
        assertEquals(10, upDown.y);
        assertEquals(4, upDown.velocity);

        // Kind 2 shows only when the second argument is 0, then at frame 3, with animationMask 3.
        Guardian keeper = new Guardian();
        keeper.kind = 2;
        keeper.animationMask = 3;
        keeper.update(sprite(0, 0, 0), 1);
        assertFalse(keeper.active);
        keeper.update(sprite(0, 0, 0), 0);
        assertTrue(keeper.active);
        assertEquals(3, keeper.frame);

        // Kind 3 at x 200 returns 2 for a player at x 192 and 3 for one at its own x, setting bit
        // 2 of flags.
        Guardian end = new Guardian();
        end.kind = 3;
        end.x = 200;
        end.y = 104;
        assertEquals(2, end.update(sprite(192, 104, 0), 2));
        assertEquals(3, end.update(sprite(200, 104, 0), 2));
        assertEquals(2, end.flags & 2);
    }

    @Test
    public void arrowsWrapRoundSoundAtLaunchAndHitOnTheirRow() {
        Patrol arrow = new Patrol();
        // position steps by 8 and wraps within 0 to 0x7ff: step reports true at 45 × 8 = 360; from
        // 0 the default direction goes to -8, wrapped to 0x7f8 = 2040, and hides the cell; with
        // direction 1, 2040 + 8 = 2048 wraps to 0 and shows it again.
        arrow.position = 45 * 8;
        arrow.y = 10;
        Animation cell = new Animation();
        arrow.attach(cell);
        assertTrue(arrow.step());
        arrow.position = 0;
        assertFalse(arrow.step());
        assertEquals(0x7f8, arrow.position);
        assertFalse(cell.visible);
        arrow.direction = 1;
        arrow.step();
        assertEquals(0, arrow.position);
        assertTrue(cell.visible);
        // hitsSolid looks at the arrow's row, y 10: a sprite at y 0 is hit, one at y 11, below
        // that row, is not even with a full mask byte.
        assertTrue(arrow.hitsSolid(sprite(0, 0, 0x01)));
        assertFalse(arrow.hitsSolid(sprite(0, 11, 0xff)));
    }

    @Test
    public void aRopeLetsGoAtItsEndAndHoldsBelowSegmentTwelveWhenWrapped() {
        Snake rope = new Snake();
        // With 20 segments, a player on segment 19 in state 2 lets go, ropeSegment -16; with wrap
        // set, one on segment 12 in state 3 stays held at 12.
        rope.segmentCount = 20;
        rope.recompute();
        PlayerState player = new PlayerState();
        player.mask = new byte[256];
        player.ropeSegment = 19;
        player.state = 2;
        rope.hit = true;
        rope.checkCollision(player);
        assertEquals(-16, player.ropeSegment);
        rope.hit = true;
        rope.wrap = true;
        player.ropeSegment = 12;
        player.state = 3;
        rope.checkCollision(player);
        assertEquals(12, player.ropeSegment);
    }

    @Test
    public void animationsShowFrameCountPlusOneFramesEitherWay() {
        Animation forward = new Animation();
        // The fifth argument picks the direction, 8 forward and 0x10 backward; with 2 as the frame
        // count three frames cycle, from frame 0 forward 1, 2, 0, 1 and backward 2, 1, 0, 2.
        forward.start(0, 0, 10, 0, 8, 2, 0);
        Animation backward = new Animation();
        backward.start(0, 0, 10, 0, 0x10, 2, 0);
        int[] ahead = new int[4], back = new int[4];
        for (int i = 0; i < 4; i++) {
            forward.tick();
            backward.tick();
            ahead[i] = forward.frame;
            back[i] = backward.frame;
        }
        assertArrayEquals(new int[] {1, 2, 0, 1}, ahead);
        assertArrayEquals(new int[] {2, 1, 0, 2}, back);
    }

    @Test
    public void savedStateReadsBackWithItsSignedFields() {
        // A negative rope segment and height must read back negative; writeState returns the
        // offset after its last byte, and readState must return the same offset.
        PlayerState player = new PlayerState();
        player.x = 120;
        player.top = 104;
        player.ropeSegment = -16;
        player.height = -4;
        byte[] record = new byte[40];
        int end = player.writeState(record, 0);
        PlayerState back = new PlayerState();
        assertEquals(end, back.readState(record, 0));
        assertEquals(120, back.x);
        assertEquals(104, back.top);
        assertEquals(-16, back.ropeSegment);
        assertEquals(-4, back.height);
        // A guardian's negative velocity and a maxBound of 200, above a signed byte's 127, also
        // round-trip.
        Guardian guardian = new Guardian();
        guardian.velocity = -3;
        guardian.maxBound = 200;
        guardian.writeState(record, 0);
        Guardian again = new Guardian();
        again.readState(record, 0);
        assertEquals(-3, again.velocity);
        assertEquals(200, again.maxBound);
        Patrol arrow = new Patrol();
        // An arrow position of 243 × 8 = 1944, too large for one byte, survives write and read.
        arrow.position = 243 * 8;
        arrow.write(record, 0);
        arrow.read(record, 0);
        assertEquals(243 * 8, arrow.position);
    }

    @Test
    public void aScreenStartsNoMoreThanNinetySixCells() throws Exception {
        GameScreen game = Phone.newGame();
        game.resetAll();
        // After resetAll, 97 calls to newCell leave cellCount at 96, the cap.
        for (int i = 0; i < 97; i++) game.newCell();
        assertEquals(96, Phone.num(game, "cellCount"));
    }

    @Test
    public void keysSetTheirBitsWhileHeld() throws Exception {
        GameScreen game = Phone.newGame();
        // FIRE sets 16, the left soft key 128 and '#' 256; '0' sets no bit, and releasing FIRE
        // clears only its own bit.
        game.keyPressed(Phone.FIRE);
        game.keyPressed(Phone.SOFT_LEFT);
        game.keyPressed('#');
        assertEquals(16 | 128 | 256, game.keyState);
        game.keyPressed('0');
        game.keyReleased(Phone.FIRE);
        assertEquals(128 | 256, game.keyState);
    }

    @Test
    public void scrollingAndTextWrappingFollowTheView() throws Exception {
        GameScreen game = Phone.newGame();
        game.reset();
        game.scrollTo(20, 0);
        assertEquals(8, game.tileX);
        assertEquals(-4, game.pixelOffsetX);

        game.clearText();
        char[] text = "one two three four".toCharArray();
        // The limit is the width of the first 13 characters, "one two three", yet the first line
        // ends after "two"; a '|' in wrapText's input is dropped from the shown line.
        game.wrapTextTo(text, 0, 0, game.textWidth(text, 0, 13));
        assertEquals("one two\nthree four\n", Phone.texts(game));
        game.clearText();
        game.wrapText("one|two".toCharArray(), 0, 0);
        assertEquals("onetwo\n", Phone.texts(game));
    }

    @Test
    public void theCameraEasesAfterThePlayerAndStaysInTheRoom() throws Exception {
        GameScreen game = Phone.play();
        int last = Phone.num(game, "scrollX");
        game.keyPressed(RIGHT);
        // Over 200 ticks of walking right the camera moves at most 6 pixels a tick and scrollX
        // stays between halfWidth - 256 and 0.
        for (int i = 0; i < 200; i++) {
            game.run();
            int scroll = Phone.num(game, "scrollX");
            assertTrue(Math.abs(scroll - last) <= 6);
            assertTrue(scroll <= 0 && scroll >= game.halfWidth - 256);
            last = scroll;
        }
    }

    @Test
    public void conveyorsPushStairsLeadDownAndALowCeilingStopsAJump() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.player(game);
        int lowest = player.top;
        // From the start spot a jump peaks at top 96, 8 pixels up, and is back at 104 within 20
        // ticks.
        Phone.hold(game, UP, 1);
        // run sits in the for update, so each top is read before the next tick.
        for (int i = 0; i < 20; i++, game.run()) lowest = Math.min(lowest, player.top);
        assertEquals(96, lowest);
        assertEquals(104, player.top);

        // At column 10 of room 1 the player passes x 80 within 8 ticks with no key held, carried
        // by the conveyor.
        Phone.place(game, 1, 10, 104);
        Phone.tick(game, 8);
        assertTrue(player.x > 80);
        // From top 72 at column 20, walking right to column 26 brings the player down to the floor
        // at 104.
        Phone.place(game, 1, 20, 72);
        game.keyPressed(RIGHT);
        for (int i = 0; i < 40 && player.x < 26 * 8; i++) game.run();
        assertEquals(104, player.top);
    }

    /** Walks left from a place in a room until a life is lost. */
    static GameScreen walkLeftToALostLife(int room, int column, int top, int most) throws Exception {
        GameScreen game = Phone.play();
        Phone.place(game, room, column, top);
        game.keyPressed(LEFT);
        // LEFT stays pressed; the helper returns once nextState is 3, the lost-life state, and
        // fails after most ticks.
        JobsTest.until(game, "nextState", 3, most);
        return game;
    }

    @Test
    public void aLongFallCostsALife() throws Exception {
        // From top 16 in room 4 the walk left ends in a fall that costs a life within 60 ticks.
        GameScreen game = walkLeftToALostLife(4, 25, 16, 60);
        assertEquals("6", Phone.shown(game, "livesDisplay"));
    }

    @Test
    public void jumpingOutOfTheTopLoadsTheRoomAboveUnlessItIsTheSameRoom() throws Exception {
        GameScreen game = Phone.play();
        // A jump at the top of room 4 leaves through the top edge into room 1 within 10 ticks, and
        // two ticks later the player is at top 104.
        PlayerState player = Phone.place(game, 4, 29, 16);
        Phone.hold(game, UP, 1);
        JobsTest.until(game, "levelNumber", 1, 10);
        Phone.tick(game, 2);
        assertEquals(104, player.top);

        // In room 3 the jump rises above the top, highest below 0, yet the room stays 3.
        Phone.place(game, 3, 12, 8);
        Phone.hold(game, UP, 1);
        int highest = player.top;
        for (int i = 0; i < 20; i++, game.run()) highest = Math.min(highest, player.top);
        assertTrue(highest < 0);
        assertEquals(3, Phone.num(game, "levelNumber"));

        // With no key held, column 28 of room 1 leads into room 4 within 10 ticks.
        Phone.place(game, 1, 28, 104);
        JobsTest.until(game, "levelNumber", 4, 10);
    }

    @Test
    public void theKeeperOfTheLastRoomKillsWhileItemsRemain() throws Exception {
        // In room 35 with items left, the walk left meets the keeper, costs a life and leaves
        // playState at 0.
        GameScreen game = walkLeftToALostLife(35, 7, 104, 40);
        assertEquals(0, Phone.num(game, "playState"));
    }

    @Test
    public void jumpingLeavesARope() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.place(game, 2, 16, 104);
        // Once the rope has caught the player, a jump lets go: ropeSegment -16 and mode 1.
        for (int i = 0; i < 100 && player.ropeSegment <= 0; i++) game.run();
        Phone.hold(game, UP, 1);
        assertEquals(-16, player.ropeSegment);
        assertEquals(1, player.mode);
    }

    @Test
    public void loadingTheSavedGameTakesThePlayerBack() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.player(game);
        // The walk right ends at x 48, where the game is saved; after walking left, Load game, two
        // DOWN taps from Resume, puts the player back at x 48.
        Phone.hold(game, RIGHT, 40);
        Phone.hold(game, Phone.SOFT_LEFT, 1);
        Phone.tap(game, Phone.DOWN);
        Phone.tap(game, Phone.FIRE);
        Phone.tick(game, 1);
        Phone.hold(game, LEFT, 12);
        assertTrue(player.x < 48);
        Phone.hold(game, Phone.SOFT_LEFT, 1);
        JobsTest.taps(game, Phone.DOWN, 2);
        Phone.tap(game, Phone.FIRE);
        Phone.tick(game, 1);
        assertEquals(48, player.x);
    }
}
