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
                    wrImage = ImageLoader.load(game.pathPrefix + "/wr.png");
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
                    woImage = ImageLoader.load(game.pathPrefix + "/wo.png");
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
    // falls between one and two hold times; the cleared originX marks it told.
    public void paint(Graphics g) {
        game.paint(g);

        if (game.pressTime != -999999 && game.originX != -999999) {
            long elapsed = System.currentTimeMillis() - game.pressTime;
            if (elapsed > game.holdTime && elapsed < game.holdTime * 2L) {
                game.gestureX = game.pressX;
                game.gestureY = game.pressY;
                game.gesture = game.gestureHold;
                game.originX = -999999;
                game.originY = -999999;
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

        if (game.currentState == 4) {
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

        game.pressX = x;
        game.pressY = y;

        game.originX = x;
        game.originY = y;
        game.dragDistanceX = 0;
        game.dragDistanceY = 0;

        game.pressTime = System.currentTimeMillis();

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
            game.dragDistanceX = 0;
            game.dragDistanceY = 0;
        }

        // Classify the press by its duration.
        long elapsed = System.currentTimeMillis() - game.pressTime;
        game.gesture = game.gestureNone;
        if (elapsed > game.tapMinTime && elapsed < game.tapMaxTime) {
            game.gestureX = game.pressX;
            game.gestureY = game.pressY;
            game.gesture = game.gestureTap;
        }
        if (elapsed > game.longPressMinTime && elapsed < game.longPressMaxTime) {
            game.gestureX = game.pressX;
            game.gestureY = game.pressY;
            game.gesture = game.gestureLongPress;
        }
        game.pressX = -999999;
        game.pressY = -999999;
        game.pointerX = -999999;
        game.pointerY = -999999;
        game.originX = -999999;
        game.originY = -999999;
        game.needsSave = false;
        game.pressTime = -999999L;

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

        if (game.originX != -999999) {
            game.dragDistanceX = x - game.originX;
            game.pointerX = x;
        }

        if (game.originY != -999999) {
            game.dragDistanceY = y - game.originY;
            game.pointerY = y;
        }

        // Moving more than a few pixels cancels the press timer.
        if (Math.abs(game.dragDistanceX) > 4 || Math.abs(game.dragDistanceY) > 4) {
            game.pressTime = 0;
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

        if (game.currentState == 4) {
            if (game.gameMode == 0 && game.activeId != -1 && !game.levelData.blocked) {

                for (int i = 0; i < game.buttonLayouts[game.activeId].length; i++) {

                    int btn = game.buttonLayouts[game.activeId][i];
                    int xx = x - game.buttons[btn][1];
                    int yy = y - game.buttons[btn][2];

                    if (xx * xx + yy * yy <= game.buttons[btn][4]) {
                        btnNumber |= game.buttons[btn][3];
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
