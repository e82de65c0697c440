/*
 * Starts the game on a 240x320 screen and expects the right soft key, code -7, to end the MIDlet
 * while the loop has loaded nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Host.shown;

import com.mellato.JewelTowersDeluxe;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    static final int RED = 0xC82828;

    static GameScreen startAt(JewelTowersDeluxe midlet) {
        // The splash's two steps in its order: set the game up, then show the canvas and start the
        // loop.
        midlet.xConst();
        midlet.xCont();
        return GameScreen.getInstance();
    }

    @Test
    public void aNarrowScreenShowsWrAndTheRightSoftKeyEndsTheMidlet() {
        JewelTowersDeluxe midlet = Host.start(240, 320);
        GameScreen game = startAt(midlet);
        Host.waitFor(() -> shown(120, 160) == RED);
        assertEquals(0, shown(2, 2));
        assertEquals(1, game.canvas.layout);
        game.canvas.keyPressed(-7);
        Host.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        // The loop polled keys only: nothing was loaded.
        assertEquals(0, game.stage);
    }
}
