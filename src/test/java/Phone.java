import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts JSW in MicroEmulator's headless device, then builds and ticks GameScreens the way JSW
 * does, and reads what the player sees.
 */
final class Phone {
    static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;

    /** The running JSW, started once a test JVM from the given descriptor. */
    static synchronized MIDlet start(String jad) throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--propertiesjad", "src/test/resources/" + jad,
                    "--appclassloader", "system", "JSW"});
            for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
                Thread.sleep(50);
                midlet = MIDletBridge.getCurrentMIDlet();
            }
        }
        return midlet;
    }

    /** What JSW shows. */
    static Displayable current() {
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** A new game on the main menu, built as JSW.run builds it, with no records kept. */
    static GameScreen newGame() throws Exception {
        start("JSW.jad");
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) RecordStore.deleteRecordStore(names[i]);
        return restart();
    }

    /** The game built again on the records kept, as at the next start. */
    static GameScreen restart() throws Exception {
        Displayable shown = Display.getDisplay(start("JSW.jad")).getCurrent();
        GameScreen game = new GameScreen(shown.getWidth(), shown.getHeight(), midlet, true);
        game.startMenu();
        return game;
    }

    static void tick(GameScreen game, int ticks) {
        for (int i = 0; i < ticks; i++) game.run();
    }

    /** Holds a key down for the given ticks. */
    static void hold(GameScreen game, int key, int ticks) {
        game.keyPressed(key);
        tick(game, ticks);
        game.keyReleased(key);
    }

    /** One menu step: the menus act on a key once every three ticks. */
    static void tap(GameScreen game, int key) {
        hold(game, key, 3);
    }

    /** New game from the main menu. */
    static GameScreen play() throws Exception {
        GameScreen game = newGame();
        tap(game, FIRE);
        return game;
    }

    static PlayerState player(GameScreen game) throws Exception {
        return (PlayerState) get(game, "player");
    }

    /** Puts the player standing in a room at a column and top. */
    static PlayerState place(GameScreen game, int room, int column, int top) throws Exception {
        game.loadLevel(room);
        PlayerState player = player(game);
        player.x = column * 8;
        player.top = top;
        player.refresh();
        return player;
    }

    /** The lines of text on the screen. */
    static String texts(TileCanvas canvas) throws Exception {
        char[][] chars = (char[][]) get(canvas, "textChars");
        int[] lengths = (int[]) get(canvas, "textLengths");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < num(canvas, "textCount"); i++)
            all.append(new String(chars[i], 0, lengths[i])).append('\n');
        return all.toString();
    }

    /** The text of JSW's own game once it shows the given line, which its thread ticks. */
    static String showing(TileCanvas canvas, String line) throws Exception {
        for (int i = 0; i < 200 && !texts(canvas).contains(line); i++) Thread.sleep(10);
        return texts(canvas);
    }

    /** What a row of status bar tiles shows, digits as digits. */
    static String shown(GameScreen game, String display) throws Exception {
        int[] tiles = (int[]) get(game, display);
        int digitBase = num(game, "digitBase");
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < tiles.length; i++)
            s.append(tiles[i] == digitBase + 10 ? ':' : (char) ('0' + tiles[i] - digitBase));
        return s.toString();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** A field as a class declares it, where a subclass hides it. */
    static Object get(Class<?> owner, Object target, String name) throws Exception {
        return field(owner, name).get(target);
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
