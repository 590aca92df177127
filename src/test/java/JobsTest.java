/*
 * Plays the game through whole scenes and checks what the player would see. Most tests build a
 * fresh GameScreen with Phone, which deletes the record stores first, then drive it by pressing
 * and releasing keys and calling run once per tick, reading private fields by reflection for
 * rooms, lives, clock, items and menu text. A key must be pressed before the ticks that should see
 * it, and menus act only on a key held for several ticks, hence tap and taps. Records carry over
 * only where a test shuts a game down and calls Phone.restart, which builds a new game on what was
 * written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of the game, played through GameScreen as JSW runs it. */
public class JobsTest {
    static final int LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, UP = Phone.UP, DOWN = Phone.DOWN,
            FIRE = Phone.FIRE;

    /**
     * Each tap holds the key for three ticks, so each one counts as one menu step.
     */
    static void taps(GameScreen game, int key, int count) {
        for (int i = 0; i < count; i++) Phone.tap(game, key);
    }

    /**
     * Runs ticks until the named field reaches value, at most most ticks, then fails with the
     * field's name if it never did. The field check comes first and short-circuits, so the count
     * returned is the ticks actually run: with the value reached after 5 ticks it returns 5; when
     * the limit is hit the post-increment leaves ticks at most + 1, but the assertion fails before
     * that is returned.
     */
    static int until(GameScreen game, String field, int value, int most) throws Exception {
        int ticks = 0;
        while (Phone.num(game, field) != value && ticks++ < most) game.run();
        assertEquals(field, value, Phone.num(game, field));
        return ticks;
    }

    @Test
    public void startShowsTheSplashThenTheMenuOverTheTitleRoom() throws Exception {
        // Uses JSW's own running game rather than one built by the test, so the text is polled
        // while its thread ticks.
        Phone.start("JSW.jad");
        GameScreen game = (GameScreen) Phone.current();
        assertEquals("New game\n", Phone.showing(game, "New game"));
        // On the main menu the title room is loaded, so the level number is still the start level.
        assertEquals(Phone.num(game, "levelStart"), Phone.num(game, "levelNumber"));
        // The screen field of a newly built JSW holds the splash, read here for its two lines.
        Object splash = Phone.get(new JSW(), "screen");
        assertEquals("A platform game", Phone.get(splash, "subtitle"));
        assertEquals("Support text", Phone.get(splash, "footer"));
    }

    @Test
    public void mainMenuStepsThroughItsEntriesSkippingContinue() throws Exception {
        // No thread ticks this game; one run lays out the menu text before it is read.
        GameScreen game = Phone.newGame();
        Phone.tick(game, 1);
        assertEquals("New game\n", Phone.texts(game));
        // The player sprite stays hidden while the main menu shows.
        assertFalse(Phone.player(game).active);
        // With no saved record Continue is absent, so seven DOWN taps go once round all seven
        // entries and back to New game.
        for (String entry : new String[] {"About", "Music: on", "Effects: off", "Info", "Language",
                "Exit", "New game"}) {
            Phone.tap(game, DOWN);
            assertEquals(entry + "\n", Phone.texts(game));
        }
        // UP wraps from the first entry to the last.
        Phone.tap(game, UP);
        assertEquals("Exit\n", Phone.texts(game));
    }

    @Test
    public void newGameStartsInTheStartRoomWithSevenLivesAtSeven() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.player(game);
        assertEquals(1, Phone.num(game, "levelNumber"));
        // Phone.place uses 8-pixel columns, so x 16 is column 2 and top 104 is row 13.
        assertEquals(16, player.x);
        assertEquals(104, player.top);
        assertEquals("7", Phone.shown(game, "livesDisplay"));
        // The clock starts at 07:00 and, as the midnight test shows, runs to 00:00.
        assertEquals("07:00", Phone.shown(game, "timeDisplay"));
        assertEquals("06", Phone.shown(game, "itemDisplay"));
        assertEquals(2, Phone.num(game, "hotCount"));
        // menuVisible is the status bar flag that the right soft key toggles; it starts on.
        assertTrue((Boolean) Phone.get(game, "menuVisible"));
    }

    @Test
    public void walkingStopsAtAWallAndJumpingLeadsUpTheStairs() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.place(game, 1, 4, 104);
        // Copies the tile at column 8, row 14 into column 2, row 13, the row level with the
        // player's top of 104 (13 × 8), making the wall that stops the walk left at x 24, one
        // column to its right.
        game.setTile(2, 13, game.getTile(8, 14));
        Phone.hold(game, LEFT, 20);
        assertEquals(24, player.x);
        Phone.hold(game, RIGHT, 40);
        assertEquals(48, player.x);
        // RIGHT stays pressed through the jump and all later ticks, so the jump carries right past
        // x 64 and the player ends on a step 32 pixels higher, at top 72.
        game.keyPressed(RIGHT);
        Phone.hold(game, UP, 2);
        Phone.tick(game, 20);
        assertTrue(player.x > 64);
        Phone.tick(game, 40);
        assertEquals(72, player.top);
    }

    @Test
    public void aRopeCatchesThePlayerWhoClimbsAlongAndLeavesAtItsEnd() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.place(game, 2, 16, 104);
        // The rope in room 2 reaches the player at column 16 within 100 ticks; a ropeSegment above
        // 0 is the segment holding the player.
        for (int i = 0; i < 100 && player.ropeSegment <= 0; i++) game.run();
        int caught = player.ropeSegment;
        assertTrue(caught > 0);
        // Holding LEFT for three ticks moves one segment, lowering the number by one.
        Phone.hold(game, LEFT, 3);
        assertEquals(caught - 1, player.ropeSegment);
        game.keyPressed(RIGHT);
        // Holding RIGHT moves the other way until the rope lets go at its end, which sets
        // ropeSegment to -16.
        for (int i = 0; i < 100 && player.ropeSegment > 0; i++) game.run();
        assertEquals(-16, player.ropeSegment);
        game.keyReleased(RIGHT);
        // After letting go the player lands on room 2's floor at top 104 without changing room.
        Phone.tick(game, 20);
        assertEquals(2, Phone.num(game, "levelNumber"));
        assertEquals(104, player.top);
    }

    @Test
    public void guardiansAndArrowsMoveAndTouchingOneCostsALife() throws Exception {
        GameScreen game = Phone.play();
        // The array is read once, before loadLevel, so the test relies on loadLevel refilling this
        // same array for each room.
        Guardian[] guardians = (Guardian[]) Phone.get(game, "guardians");
        game.loadLevel(2);
        // Room 2's first guardian moves up or down, so its y changes within four ticks; room 4's
        // moves sideways, so its x changes.
        int y = guardians[0].y;
        Phone.tick(game, 4);
        assertNotEquals(y, guardians[0].y);
        game.loadLevel(4);
        int x = guardians[0].x;
        Phone.tick(game, 8);
        assertNotEquals(x, guardians[0].x);

        // Effects start off; they are turned on so that the arrow's launch sound plays.
        Phone.set(game, "sfxOn", true);
        Phone.place(game, 3, 4, 104);
        Patrol arrow = ((Patrol[]) Phone.get(game, "enemies"))[0];
        Sound[] sounds = (Sound[]) Phone.get(game, "sounds");
        while (arrow.position != 44 * 8) game.run();
        assertEquals(0, sounds[3].getState());
        while ((arrow.position & 0x700) != 0) game.run();
        Animation marker = (Animation) Phone.get(game, "cursorLeft");
        assertTrue(marker.visible);
        assertEquals(game.halfWidth - 4 - Phone.num(game, "scrollX"), marker.x);
        // nextState 3 is the state a lost life sets; the arrow reaches the player within 40 ticks.
        until(game, "nextState", 3, 40);
        assertEquals("6", Phone.shown(game, "livesDisplay"));
    }

    @Test
    public void takingAnItemCountsDownAndTheLastOneOpensTheEnding() throws Exception {
        GameScreen game = Phone.play();
        Phone.set(game, "sfxOn", true);
        // An item sits at column 18, top 72 of room 1; one tick takes it, the count drops from 06
        // to 05 and sound 4 starts.
        Phone.place(game, 1, 18, 72);
        Phone.tick(game, 1);
        assertEquals("05", Phone.shown(game, "itemDisplay"));
        assertEquals(0, ((Sound[]) Phone.get(game, "sounds"))[4].getState());
        // playState stays 0 while items remain.
        assertEquals(0, Phone.num(game, "playState"));
        // With openItemCount set to 1 the item at column 30 is the last; taking it shows 00 and
        // sets playState 1, the open ending.
        Phone.set(game, "openItemCount", 1);
        Phone.place(game, 1, 30, 104);
        Phone.tick(game, 1);
        assertEquals("00", Phone.shown(game, "itemDisplay"));
        assertEquals(1, Phone.num(game, "playState"));
    }

    /** Walks right on room 2's floor into its deadly tile until the game reaches the state. */
    static void walkIntoTheDeadlyTile(GameScreen game, int state) throws Exception {
        // The deadly tile lies within 20 ticks' walk right of column 25; RIGHT is released
        // afterwards so later steps start with no key down.
        Phone.place(game, 2, 25, 104);
        game.keyPressed(RIGHT);
        until(game, "nextState", state, 20);
        game.keyReleased(RIGHT);
    }

    @Test
    public void aLostLifeRestartsAtTheCheckpointAndTheLastOneEndsTheGame() throws Exception {
        GameScreen game = Phone.play();
        PlayerState player = Phone.player(game);
        Phone.hold(game, RIGHT, 40);
        // The walk right leaves the player at x 48 in room 1; after dying in room 2, one tick
        // brings a restart at that spot with one life fewer.
        walkIntoTheDeadlyTile(game, 3);
        Phone.tick(game, 1);
        assertEquals(1, Phone.num(game, "levelNumber"));
        assertEquals(48, player.x);
        assertEquals("6", Phone.shown(game, "livesDisplay"));
        // While restarting the player blinks: active flips from one tick to the next.
        boolean shown = player.active;
        Phone.tick(game, 1);
        assertNotEquals(shown, player.active);

        Phone.tick(game, 30);
        Phone.place(game, 4, 28, 16);
        Phone.tick(game, 1);
        // With no lives left the next death leads to state 12, the game-over scene, instead of 3.
        Phone.set(game, "lives", 0);
        walkIntoTheDeadlyTile(game, 12);
        assertEquals("Game over\n", Phone.texts(game));
        // The game-over scene fills the room with fillTile, checked at tile 0, 0; 30 ticks later
        // block cell 8 shows, and within 100 more the game is back on the main menu, state 1.
        assertEquals(Phone.num(game, "fillTile"), game.getTile(0, 0));
        Phone.tick(game, 30);
        assertTrue(((Animation[]) Phone.get(game, "blockCells"))[8].visible);
        until(game, "nextState", 1, 100);

        // FIRE on the menu starts a new game, whose restart point is the start again, x 16 in room
        // 1, not the earlier x 48.
        Phone.tap(game, FIRE);
        walkIntoTheDeadlyTile(game, 3);
        Phone.tick(game, 1);
        assertEquals(1, Phone.num(game, "levelNumber"));
        assertEquals(16, player.x);
    }

    @Test
    public void leavingByAnEdgeLoadsTheLinkedRoom() throws Exception {
        GameScreen game = Phone.play();
        // Column 30 is x 240; leaving room 1 by its right edge enters room 2 at x 0, and leaving
        // that by its left edge enters room 1 at x 240, 16 short of its 256-pixel width.
        PlayerState player = Phone.place(game, 1, 30, 104);
        game.keyPressed(RIGHT);
        until(game, "levelNumber", 2, 20);
        game.keyReleased(RIGHT);
        assertEquals(0, player.x);
        game.keyPressed(LEFT);
        until(game, "levelNumber", 1, 20);
        game.keyReleased(LEFT);
        assertEquals(240, player.x);
        // The camera is then at its right limit, since scrollX ranges from halfWidth - 256 up to
        // 0.
        assertEquals(game.halfWidth - 256, Phone.num(game, "scrollX"));
    }

    @Test
    public void atMidnightTheClosingSceneLeadsToTheMenu() throws Exception {
        GameScreen game = Phone.play();
        // The limit allows the 17 hours from 07:00 to midnight at 60 minutes of 256 ticks each,
        // 261,120 ticks, plus two; the closing scene is state 12 and leads to the menu within 100
        // ticks.
        until(game, "nextState", 12, 17 * 60 * 256 + 2);
        assertEquals("00:00", Phone.shown(game, "timeDisplay"));
        until(game, "nextState", 1, 100);
    }

    @Test
    public void theLeftSoftKeyOpensTheGameMenuAndTheRightOneHidesTheStatusBar() throws Exception {
        GameScreen game = Phone.play();
        // One tick with the left soft key opens the game menu at Resume; two DOWN taps reach Quit
        // to title, and UP goes back to Save game.
        Phone.hold(game, Phone.SOFT_LEFT, 1);
        assertEquals("Resume\n", Phone.texts(game));
        taps(game, DOWN, 2);
        assertEquals("Quit to title\n", Phone.texts(game));
        Phone.tap(game, UP);
        assertEquals("Save game\n", Phone.texts(game));
        // Saving makes Continue available and sets nextState 2.
        Phone.tap(game, FIRE);
        Phone.tick(game, 1);
        assertTrue((Boolean) Phone.get(game, "canContinue"));
        assertEquals(2, Phone.num(game, "nextState"));

        // hideNotify, sent when the phone hides the game, brings the game menu back on the next
        // tick; with a save kept it lists Load game after Save game, and the entry after that
        // quits to the title, state 1.
        game.hideNotify();
        Phone.tick(game, 1);
        taps(game, DOWN, 2);
        assertEquals("Load game\n", Phone.texts(game));
        Phone.tap(game, DOWN);
        Phone.tap(game, FIRE);
        assertEquals(1, Phone.num(game, "nextState"));

        game = Phone.play();
        // Each tick with the right soft key held toggles the status bar.
        Phone.hold(game, Phone.SOFT_RIGHT, 1);
        assertFalse((Boolean) Phone.get(game, "menuVisible"));
        Phone.hold(game, Phone.SOFT_RIGHT, 1);
        assertTrue((Boolean) Phone.get(game, "menuVisible"));
    }

    @Test
    public void withEveryItemTakenTheLastRoomWalksThePlayerToTheEnd() throws Exception {
        GameScreen game = Phone.play();
        // Sets up the end directly: no items left, the ending open, and saveVersion 3, which gives
        // the closing text for having saved more than twice; walking left in room 35 then sets
        // playState 2 and the game walks the player on to state 13.
        Phone.set(game, "openItemCount", 0);
        Phone.set(game, "playState", 1);
        Phone.set(game, "saveVersion", 3);
        Phone.place(game, 35, 7, 104);
        Phone.hold(game, LEFT, 8);
        assertEquals(2, Phone.num(game, "playState"));
        until(game, "nextState", 13, 200);
        assertEquals("Well done!\nYou saved more than\ntwice.\n", Phone.texts(game));
        // The closing text gives way to the menu within 62 ticks.
        until(game, "nextState", 1, 62);
    }

    @Test
    public void aSavedGameContinuesAfterANewStartUnlessItsRecordIsBroken() throws Exception {
        GameScreen game = Phone.play();
        // Walks into room 2 and saves from the game menu, Save game being one DOWN from Resume;
        // shutdown writes the records that restart reads.
        Phone.place(game, 1, 30, 104);
        game.keyPressed(RIGHT);
        until(game, "levelNumber", 2, 20);
        game.keyReleased(RIGHT);
        Phone.hold(game, Phone.SOFT_LEFT, 1);
        Phone.tap(game, DOWN);
        Phone.tap(game, FIRE);
        Phone.tick(game, 1);
        game.shutdown();

        // With a valid state record Continue follows New game, and it resumes in room 2 with seven
        // lives.
        game = Phone.restart();
        Phone.tick(game, 1);
        Phone.tap(game, DOWN);
        assertEquals("Continue\n", Phone.texts(game));
        Phone.tap(game, FIRE);
        assertEquals(2, Phone.num(game, "levelNumber"));
        assertEquals("7", Phone.shown(game, "livesDisplay"));

        // Flipping the low bit of byte 2 in record 1 breaks the saved state, so after the next
        // restart Continue is gone and About follows New game.
        byte[] state = Phone.record("state");
        state[2] ^= 1;
        RecordStore store = RecordStore.openRecordStore("state", false);
        store.setRecord(1, state, 0, state.length);
        store.closeRecordStore();
        game = Phone.restart();
        Phone.tick(game, 1);
        Phone.tap(game, DOWN);
        assertEquals("About\n", Phone.texts(game));
    }

    @Test
    public void aboutAndInfoTurnTheirPagesThenReturnToTheMenu() throws Exception {
        GameScreen game = Phone.newGame();
        Phone.tick(game, 1);
        Phone.tap(game, DOWN);
        Phone.tap(game, FIRE);
        assertTrue(Phone.texts(game).startsWith("Find every item"));
        Phone.tap(game, FIRE);
        assertTrue(Phone.texts(game).startsWith("Walk with left"));
        Phone.tick(game, 61);
        assertTrue(Phone.texts(game).startsWith("The left soft key"));
        Phone.tap(game, FIRE);
        assertEquals("New game\n", Phone.texts(game));

        // Four DOWN taps from New game reach Info, whose pages end with the distributor page; FIRE
        // there sets state 1, the main menu.
        taps(game, DOWN, 4);
        Phone.tap(game, FIRE);
        assertEquals("Version\nv1.0.0\nA platform game\nMade for MIDP 2.0 phones.\n",
                Phone.texts(game));
        taps(game, FIRE, 6);
        assertEquals("Distributed by\nA distributor\n", Phone.texts(game));
        Phone.tap(game, FIRE);
        assertEquals(1, Phone.num(game, "nextState"));
    }

    @Test
    public void theLanguageEntryLoadsAnotherPageAndKeepsIt() throws Exception {
        GameScreen game = Phone.newGame();
        Phone.tick(game, 1);
        // Five DOWN taps reach Language, which shows one language at a time, RIGHT moving to the
        // next.
        taps(game, DOWN, 5);
        Phone.tap(game, FIRE);
        assertEquals("English\n", Phone.texts(game));
        Phone.tap(game, RIGHT);
        assertEquals("Deutsch\n", Phone.texts(game));
        // Choosing Deutsch reloads the menu in German; shutdown stores the choice as byte 2 of
        // prefs, and restart reads it back.
        Phone.tap(game, FIRE);
        Phone.tick(game, 1);
        assertEquals("Neues Spiel\n", Phone.texts(game));
        game.shutdown();
        assertEquals(1, Phone.record("prefs")[2]);
        game = Phone.restart();
        Phone.tick(game, 1);
        assertEquals("Neues Spiel\n", Phone.texts(game));
    }

    @Test
    public void musicPlaysOnTheMenuAndBothSoundEntriesAreKept() throws Exception {
        GameScreen game = Phone.newGame();
        Phone.tick(game, 1);
        // GameScreen's own player field holds the PlayerState, so the music Player is read from
        // the field TileCanvas declares.
        Player music = (Player) Phone.get(TileCanvas.class, game, "player");
        assertEquals(Player.STARTED, music.getState());
        // Two DOWN taps reach Music; FIRE turns it off and stops the Player.
        taps(game, DOWN, 2);
        Phone.tap(game, FIRE);
        assertEquals("Music: off\n", Phone.texts(game));
        assertNotEquals(Player.STARTED, music.getState());
        // Effects, one entry further, goes from off to on; shutdown stores music as byte 0 and
        // effects as byte 1 of prefs.
        Phone.tap(game, DOWN);
        Phone.tap(game, FIRE);
        assertEquals("Effects: on\n", Phone.texts(game));
        game.shutdown();
        assertEquals(0, Phone.record("prefs")[0]);
        assertEquals(1, Phone.record("prefs")[1]);

        // Effects come back on from prefs, so the jump in a new game starts sound 0, state 0 being
        // SOUND_PLAYING.
        game = Phone.restart();
        Phone.tap(game, FIRE);
        Phone.hold(game, UP, 1);
        assertEquals(0, ((Sound[]) Phone.get(game, "sounds"))[0].getState());
    }
}
