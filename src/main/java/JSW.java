/*
 * Starts the application by showing a splash screen with a localized subtitle and support text.
 * startApp shows it and starts the worker thread. run waits for the splash to finish, sizes and
 * creates the GameScreen, and then ticks it on the UI thread about every 60 ms until it stops
 * running. destroyApp and pauseApp forward to the game once it exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class JSW extends MIDlet implements Runnable {
    private Displayable screen;
    private final Thread thread;
    private GameScreen game;

    public JSW() {
        String supportText = getAppProperty("Support-Text");
        String subtitle = null;
        
        try {
            // On any failure the subtitle stays null.
            subtitle = StringTable.readEntry("/st.dat", System.getProperty("microedition.locale"), 37);
        } catch (Exception e) {}
        
        screen = new SplashScreen("Jet Set Willy", subtitle, supportText);
        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
    }

    public void startApp() {
        if (game == null && screen != null) {
            Display.getDisplay(this).setCurrent(screen);
            // The thread starts only on the first start. A later startApp re-shows the splash
            // while it runs, or the game once the splash is cleared.
            if (!thread.isAlive()) thread.start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    public void run() {
        // This blocks the worker thread until the splash's own run returns.
        try {
            ((Runnable) screen).run();
        } catch (Exception e) {}
        
        int width = 0;
        int height = 0;
        
        try {
            width = ((Canvas) screen).getWidth();
            height = ((Canvas) screen).getHeight();
        } catch (Exception e) {}
        
        // Clearing screen makes any later startApp take the branch that shows the game.
        screen = null;
        
        // Optional JAD overrides for the view size
        try {
            // A missing or unparsable property keeps the size measured from the splash canvas.
            width = Integer.parseInt(getAppProperty("Forced-viewW"));
        } catch (Exception e) {}
        
        try {
            height = Integer.parseInt(getAppProperty("Forced-viewH"));
        } catch (Exception e) {}
        
        try {
            game = new GameScreen(width, height, this, true);
            game.startMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Display.getDisplay(this).setCurrent(game);
        System.gc();
        
        while (game.isRunning()) {
            try {
                Thread.sleep(60L);
                // callSerially runs the game's step on the UI event thread, and the sleep paces
                // these calls.
                Display.getDisplay(this).callSerially(game);
            } catch (Exception e) {}
        }
        
        // The loop ends only once isRunning reports false; shutdown then runs before the MIDlet
        // notifies its own destruction.
        game.shutdown();
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) game.terminate();
    }

    public void pauseApp() {
        if (game != null) game.hideNotify();
    }
}
