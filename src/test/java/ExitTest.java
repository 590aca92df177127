/*
 * Walks JSW's own game, which its thread ticks, from the main menu to Exit by pressing keys and
 * polling the shown text instead of calling run, then checks that the midlet ended and what it
 * wrote to the prefs record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Exit entry of JSW's own game, which its thread ticks. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAfterWritingItsRecords() throws Exception {
        MIDlet midlet = Phone.start("JSW.jad");
        GameScreen game = (GameScreen) Phone.current();
        Phone.showing(game, "New game");
        game.keyPressed(Phone.UP);
        assertEquals("Exit\n", Phone.showing(game, "Exit"));
        game.keyReleased(Phone.UP);
        game.keyPressed(Phone.FIRE);
        // Polls up to 200 times at 10 ms, about two seconds, for MIDletBridge to drop the midlet's
        // context.
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(midlet) != null; i++) Thread.sleep(10);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertArrayEquals(new byte[] {1, 0, 0}, Phone.record("prefs"));
    }
}
