import org.junit.Test;

/** JSW paused and started again by the phone while its splash shows, in a JVM of its own. */
public class PauseTest {
    @Test
    public void pausingAndStartingAgainDuringTheSplashThrowsNothing() throws Exception {
        Phone.start("JSW.jad");
        JSW jsw = new JSW();
        jsw.pauseApp();
        jsw.startApp();
        jsw.pauseApp();
        jsw.startApp();
    }
}
