package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    //game logic
    public GameScreen game;

    //screen size
    public int width = 360;
    public int height = 640;
    //portrait/landscape layout
    public int layout = -1;
    public ImageLoader wrImage, woImage;

    private static GameCanvas instance = null;

    public GameCanvas() {
        super();

        game = GameScreen.getInstance();

        // Enable full screen mode
        setFullScreenMode(true);
    }

    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    //recalculate screen size and pick the matching layout
    public void updateLayout() {
        //recalculate screen width/height
        width = getWidth();
        height = getHeight();

        layout = 0;
        if (width < 360 && width < height) {
            layout = 1;
            //create new image if necessary
            if (wrImage == null) {
                try {
                    wrImage = ImageLoader.load(game.statusText + "/wr.png");
                } catch (Exception e) {
                    wrImage = null;
                }
            }
        }
        if (width != 360 && width > height) {
            layout = 2;
            //create new image if necessary
            if (woImage == null) {
                try {
                    woImage = ImageLoader.load(game.statusText + "/wo.png");
                } catch (Exception e) {
                    woImage = null;
                }
            }
        }
    }

    public void refresh() {
        repaint();
        serviceRepaints();
    }

    // A press held in place long enough is reported once its hold time
    // falls between one and two blink times; the cleared baseline marks it told.
    public void paint(Graphics g) {
        game.paint(g);

        if (game.lastUpdate != -999999 && game.baseline != -999999) {
            long elapsed = System.currentTimeMillis() - game.lastUpdate;
            if (elapsed > game.blinkTime && elapsed < game.blinkTime * 2L) {
                game.bestX = game.minX;
                game.bestY = game.maxX;
                game.stateD = game.stateC;
                game.baseline = -999999;
                game.threshold = -999999;
                game.needsSave = false;
            }
        }
    }

    // Notification from system.	
    public void showNotify() {
        // Restart music.
        if (game.midi != null && !game.needsRedraw) {
            game.midi.resume();
        }
        // Reset pressed indicators.
        game.assets.heldBits = 0;
        game.assets.lastKeyCode = 0;

        game.ready = true;
        game.running = true;

        sizeChanged(-1, -1);
    }// showNotify()

    // Notification from system.
    public void hideNotify() {
        game.ready = false; //no longer visible

        // Mute music.
        if (game.midi != null) {
            game.midi.setPaused(true);
        }

        if (game.lastKey == 4) {
            if (!game.needsRedraw) {
                game.isAllowed(13, 0, 0);
                game.assets.repeatEnabled = false;
            }
        }
    }// hideNotify()

    // Notification from system.		
    public void keyPressed(int keyCode) {

        game.assets.repeatSource = game.assets.keyBit(keyCode);
        game.assets.currentInput |= game.assets.repeatSource;
        game.assets.lastKeyCode = keyCode;
    }// keyPressed()

    // Notification from system.
    public void keyReleased(int keyCode) {

        game.assets.edgeBits = game.assets.keyBit(keyCode);
        game.assets.previousInput |= game.assets.edgeBits;

        if (game.assets.edgeBits == game.assets.repeatSource) {
            game.assets.repeatSource = 0;
            game.assets.repeatCount = 0;
        }
        game.assets.lastKeyCode = 0;
    }// keyReleased()

    // Notification from system.		
    public void pointerPressed(int x, int y) {

        game.minX = x;
        game.maxX = y;

        game.baseline = x;
        game.threshold = y;
        game.pendingX = 0;
        game.pendingY = 0;

        game.lastUpdate = System.currentTimeMillis();

        game.assets.repeatSource = buttonsAt(x, y);

        if (!(game.assets.repeatEnabled && game.assets.repeatBits == game.assets.repeatSource)) {
            game.assets.currentInput |= game.assets.repeatSource;
        }
    }// pointerPressed()

    // Notification from system.		
    public void pointerReleased(int x, int y) {

        if (!hasPointerMotionEvents()) {
            pointerDragged(x, y);
        } else {
            game.pendingX = 0;
            game.pendingY = 0;
        }

        // Classify the press by its duration.
        long elapsed = System.currentTimeMillis() - game.lastUpdate;
        game.stateD = game.stateInit;
        if (elapsed > game.tickRate && elapsed < game.pauseDelay) {
            game.bestX = game.minX;
            game.bestY = game.maxX;
            game.stateD = game.stateA;
        }
        if (elapsed > game.fadeTime && elapsed < game.idleTimeout) {
            game.bestX = game.minX;
            game.bestY = game.maxX;
            game.stateD = game.stateB;
        }
        game.minX = -999999;
        game.maxX = -999999;
        game.minY = -999999;
        game.maxY = -999999;
        game.baseline = -999999;
        game.threshold = -999999;
        game.needsSave = false;
        game.lastUpdate = -999999L;

        game.assets.edgeBits = buttonsAt(x, y);
        game.assets.previousInput |= game.assets.edgeBits;

        if (game.assets.edgeBits == game.assets.repeatSource) {
            // Reset pressed indicators.
            game.assets.repeatSource = 0;
            game.assets.repeatCount = 0;
        }

        game.assets.lastKeyCode = 0;
    }// pointerReleased()

    // Notification from system.	
    public void pointerDragged(int x, int y) {

        if (game.baseline != -999999) {
            game.pendingX = x - game.baseline;
            game.minY = x;
        }

        if (game.threshold != -999999) {
            game.pendingY = y - game.threshold;
            game.maxY = y;
        }

        // Moving more than a few pixels cancels the press timer.
        if (Math.abs(game.pendingX) > 4 || Math.abs(game.pendingY) > 4) {
            game.lastUpdate = 0;
        }

        // Check if pointer were in a button area.
        int btn = buttonsAt(x, y);

        if (game.assets.keyState == 0 && btn == 0) {
            game.assets.keyState = 0;
            game.assets.heldBits = 0;
            game.assets.repeatBits = 0;
            game.assets.repeatSource = 0;
            game.assets.repeatCount = 10;
            game.assets.edgeBits = 0;
            game.assets.lastKeyCode = 0;
        } else if ((game.assets.keyState & btn) != btn && btn != 0) {
            game.assets.repeatSource = btn;
            if (!(game.assets.repeatEnabled && game.assets.repeatBits == game.assets.repeatSource)) {
                game.assets.currentInput |= game.assets.repeatSource;
            }
        }
    }// pointerDragged()

    // Returns the key bits of the circular touch areas that contain the given point.
    private int buttonsAt(int x, int y) {
        int btnNumber = 0;

        if (game.lastKey == 4) {
            if (game.gameMode == 0 && game.activeId != -1 && !game.levelData.blocked) {

                for (int i = 0; i < game.layoutTable[game.activeId].length; i++) {

                    int btn = game.layoutTable[game.activeId][i];
                    int xx = x - game.rewardTable[btn][1];
                    int yy = y - game.rewardTable[btn][2];

                    if (xx * xx + yy * yy <= game.rewardTable[btn][4]) {
                        btnNumber |= game.rewardTable[btn][3];
                    }
                }
            }
        }
        return btnNumber;
    }

    // Notification from system.	
    public void sizeChanged(int w, int h) {

        // Specify new screen size if necessary.
        if (w != -1) {
            width = w;
        } else {
            width = getWidth();
        }
        if (h != -1) {
            height = h;
        } else {
            height = getHeight();
        }

        // Relayout when the screen size changed.
        if (game.screenWidth != width || game.screenHeight != height) {
            game.screenWidth = width;
            game.screenHeight = height;
            // Layout user interface.
            game.layoutScreen();
        }

        // Update image layout if necessary.
        updateLayout();

        // First time notification.
        if (!game.initialized) {
            game.initialized = true;
        }
    }// sizeChanged()
}
