package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI FullCanvas, which is not served: a Canvas that fills the whole
 * screen, so the soft keys reach keyPressed and keyReleased as key codes -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
