package com.mellato;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * The MIDlet: shows the splash, which then sets the game up and starts it.
 */
public class JewelTowersDeluxe extends MIDlet {

    private static JewelTowersDeluxe instance;

    // The splash picture's bytes, hidden from this source.
    public byte[] xBbt;

    public JewelTowersDeluxe() {
        // getInstance returns the MIDlet built last, and null before any has been built.
        instance = this;
    }

    public static JewelTowersDeluxe getInstance() {
        return instance;
    }

    protected void startApp() {
        // Each startApp call makes a new splash; the splash, not this method, calls xConst and
        // xCont.
        new SplashCanvas(this).start2();
    }

    // Creates and sets up the game.
    public void xConst() {
        GameScreen.getInstance().init();
    }

    // Shows the game's canvas and starts its loop.
    public void xCont() {
        // The canvas is made current before the loop thread starts.
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
        new Thread(GameScreen.getInstance()).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // This ignores unconditional and always ends the MIDlet; ErrorScreen depends on that.
        notifyDestroyed();
    }
}
