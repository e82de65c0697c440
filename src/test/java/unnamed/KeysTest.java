/*
 * Feeds key, pointer and size events straight to the canvas and checks what Assets and GameScreen
 * make of them. setUp runs xConst and makes the canvas current but starts no loop thread, so each
 * updateInput call made here stands for one frame. All tests share the one game, so each releases
 * what it pressed and puts back what it changed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class KeysTest {

    static JewelTowersDeluxe midlet;
    static GameScreen game;
    static GameCanvas canvas;
    static Assets assets;

    @BeforeClass
    public static void setUp() {
        midlet = Host.start(360, 640);
        midlet.xConst();
        game = GameScreen.getInstance();
        canvas = game.canvas;
        Display.getDisplay(midlet).setCurrent(canvas);
        assets = game.assets;
    }

    /**
     * Polls once per frame and records the snapshot each poll leaves, which is what the game would
     * act on in that frame.
     */
    static int[] frames(int count) {
        int[] seen = new int[count];
        for (int i = 0; i < count; i++) {
            assets.updateInput();
            seen[i] = assets.keyStateSnapshot;
        }
        return seen;
    }

    @Test
    public void keyPressesReachTheFrameSnapshot() {
        canvas.keyPressed(-5);
        assertArrayEquals(new int[] {65536, 65536}, frames(2));
        canvas.keyReleased(-5);
        assertArrayEquals(new int[] {0}, frames(1));
        // Pressed and released within one frame: seen for one frame.
        canvas.keyPressed(-1);
        canvas.keyReleased(-1);
        assertArrayEquals(new int[] {1, 0}, frames(2));
        // Entering a state drops a key still held.
        canvas.keyPressed(-2);
        // One frame first, so the key is already held in the snapshot when the state changes.
        frames(1);
        game.setState(3);
        assertArrayEquals(new int[] {0}, frames(1));
        canvas.keyReleased(-2);
        frames(1);
    }

    @Test
    public void heldKeysRepeatAfterEightFramesButFireAndOneAndThreeDoNot() {
        // Repeat is on only for this test, since the other tests share these Assets.
        assets.repeatEnabled = true;
        canvas.keyPressed(-3);
        // Key -3, bit 4, shows on its first frame, stays out for the next seven, then shows every
        // frame from the ninth on.
        assertArrayEquals(new int[] {4, 0, 0, 0, 0, 0, 0, 0, 4, 4}, frames(10));
        canvas.keyReleased(-3);
        canvas.keyPressed(-5);
        assertArrayEquals(new int[] {65536, 0, 0, 0, 0, 0, 0, 0, 0, 0}, frames(10));
        canvas.keyReleased(-5);
        frames(1);
        assets.repeatEnabled = false;
    }

    @Test
    public void keyCodesMapToTheirBits() {
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 53, 57, 99, -99};
        int[] bits = {1, 2, 4, 8, 65536, 131072, 262144, 32768, 16384, 16, 512, 8192, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], bits[i], assets.keyBit(codes[i]));
        }
    }

    @Test
    public void touchTellsAShortHoldALongHoldAndADrag() throws Exception {
        // A still press released after about 110 ms is a tap at its point.
        canvas.pointerPressed(100, 200);
        Thread.sleep(110);
        canvas.pointerReleased(100, 200);
        assertEquals(game.gestureTap, game.gesture);
        assertEquals(100, game.gestureX);
        assertEquals(200, game.gestureY);

        canvas.pointerPressed(50, 60);
        Thread.sleep(1000);
        canvas.pointerReleased(50, 60);
        assertEquals(game.gestureLongPress, game.gesture);
        assertEquals(50, game.gestureX);
        assertEquals(60, game.gestureY);

        // Held still into the hold window, the press is told once, however often the screen
        // repaints; the release still tells the long hold.
        canvas.pointerPressed(30, 40);
        Thread.sleep(500);
        // refresh stands for a repaint: the first one in the hold window reports the hold, and a
        // second one leaves the gesture as the test reset it.
        canvas.refresh();
        assertEquals(game.gestureHold, game.gesture);
        game.gesture = game.gestureNone;
        canvas.refresh();
        assertEquals(game.gestureNone, game.gesture);
        canvas.pointerReleased(30, 40);
        assertEquals(game.gestureLongPress, game.gesture);

        canvas.pointerPressed(10, 10);
        // A 6-pixel drag before the release leaves no gesture.
        canvas.pointerDragged(16, 10);
        Thread.sleep(100);
        canvas.pointerReleased(16, 10);
        assertEquals(game.gestureNone, game.gesture);
    }

    // The host's screen turns to a new size and tells the canvas.
    static void resize(int width, int height) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // The rectangle is set first, so the canvas reads the new size when the size change
        // reaches it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
    }

    @Test
    public void theScreenSizePicksTheLayout() {
        resize(240, 320);
        assertEquals(1, canvas.layout);
        assertNotNull(canvas.wrImage);
        resize(640, 360);
        assertEquals(2, canvas.layout);
        assertNotNull(canvas.woImage);
        resize(360, 640);
        assertEquals(0, canvas.layout);
        // Rows of Draw.regions hold x, y, width, height, right and bottom, so region 2 spans
        // 0..360 across and -640 + 1280 = 640 down.
        assertArrayEquals(new int[] {482, 78, 160, 42, 426, 556, 0, 0, 0, 0, 360, 640}, game.viewport);
        assertArrayEquals(new int[] {0, -640, 360, 1280, 360, 640}, Draw.regions[2]);
    }
}
