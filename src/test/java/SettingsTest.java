import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** JSW started from a descriptor that sets the view size, the line step and the locale. */
public class SettingsTest {
    @Test
    public void descriptorSettingsSizeTheViewTheLineStepAndTheLocale() throws Exception {
        Phone.start("Settings.jad");
        GameScreen game = (GameScreen) Phone.current();
        assertEquals(120, game.halfWidth);
        assertEquals(160, game.halfHeight);
        assertEquals(32, Phone.num(game, "letterbox"));
        assertEquals(((javax.microedition.lcdui.Font) Phone.get(game, "font")).getHeight() / 2 + 3,
                game.textHeight(StringTable.SEPARATOR));
        assertEquals("Neues Spiel\n", Phone.showing(game, "Neues Spiel"));
    }
}
