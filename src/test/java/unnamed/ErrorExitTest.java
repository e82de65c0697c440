/*
 * Starts the game on a 640x360 screen and waits for blue at the centre. It then sets exitCode and
 * presses key 35, expects the error form with that code, and expects the form's command to end the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Host.shown;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ErrorExitTest {

    static final int BLUE = 0x2850C8;

    @Test
    public void aLandscapeScreenShowsWoAndPoundWithAnErrorShowsTheErrorScreen() {
        JewelTowersDeluxe midlet = Host.start(640, 360);
        GameScreen game = ExitTest.startAt(midlet);
        // shown gives -1 before the first paint, so matching blue also proves the loop has
        // painted.
        Host.waitFor(() -> shown(320, 180) == BLUE);
        assertEquals(2, game.canvas.layout);
        game.exitCode = 3;
        game.canvas.keyPressed(35);
        Host.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof ErrorScreen);
        ErrorScreen screen = (ErrorScreen) Display.getDisplay(midlet).getCurrent();
        assertEquals("Error 3", ((StringItem) screen.get(0)).getText());
        screen.commandAction(null, screen);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
