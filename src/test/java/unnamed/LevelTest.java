/*
 * Runs the game once on a 360x640 screen. The tests take it from its first open screen past fire,
 * through button touches and the result screen, to the right soft key. Each test starts where the
 * one before left the shared game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.pixel;

import com.mellato.JewelTowersDeluxe;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// One run of the game through its screens, in the order of the method names.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    static final int WHITE = 0xFFFFFF;
    static GameScreen game;
    static GameCanvas canvas;

    @BeforeClass
    public static void setUp() {
        game = Host.run(360, 640);
        canvas = game.canvas;
    }

    @Test
    public void aScreenShowsItsTitleAndClosesOnFire() {
        Level level = game.levelData;
        assertEquals(1, level.stage);
        assertTrue(level.blocked);
        // done turns false only after the screen has been drawn into nextScreen, so its pixels can
        // be read from then on.
        Host.waitFor(() -> !level.done);
        // Label 1, "T1" in font 86, centred: 24x16 from (168, 312).
        assertEquals(WHITE, pixel(game.nextScreen, 168, 312));
        assertEquals(WHITE, pixel(game.nextScreen, 191, 327));
        assertEquals(0, pixel(game.nextScreen, 192, 320));
        assertEquals(0, pixel(game.nextScreen, 180, 328));
        canvas.keyPressed(-5);
        // The loop polls the keys itself, so the flags clear a frame or more later; fire is then
        // let go so no key stays held.
        Host.waitFor(() -> !level.ready && !level.blocked);
        canvas.keyReleased(-5);
    }

    static int touch(int x, int y) {
        // Reads the key this touch stands for while the pointer is still down.
        canvas.pointerPressed(x, y);
        int key = game.assets.repeatSource;
        canvas.pointerReleased(x, y);
        return key;
    }

    @Test
    public void buttonsAnswerTouchWhileNoScreenIsOpen() {
        game.setState(4);
        int[][] buttons = game.buttons;
        assertEquals(262144, touch(buttons[7][1], buttons[7][2] + 10));
        assertEquals(2048, touch(buttons[10][1], buttons[10][2]));
        // 40 pixels right of button 10 lies outside it.
        assertEquals(0, touch(buttons[10][1] + 40, buttons[10][2]));
        // With a screen open again, the same button answers with 0.
        game.levelData.start(1);
        assertEquals(0, touch(buttons[10][1], buttons[10][2]));
    }

    @Test
    public void resultScreenShowsScoreAndRank() {
        game.showResult(3, 1234, 2, true);
        assertEquals(23, game.levelData.stage);
        // With a true last argument, showResult links item 23 to move row 26, which holds the
        // score and rank; with false the link is -1.
        assertEquals(26, game.itemTable[23][10]);
        assertEquals(1234, game.moveTable[26][1]);
        assertEquals(2, game.moveTable[26][2]);
        Host.waitFor(() -> !game.levelData.done);
        // Title "T3" from y 312, score "1234" (48 wide) from y 344, rank "2" from y 376.
        assertEquals(WHITE, pixel(game.nextScreen, 168, 312));
        assertEquals(0, pixel(game.nextScreen, 180, 336));
        assertEquals(WHITE, pixel(game.nextScreen, 156, 344));
        assertEquals(0, pixel(game.nextScreen, 155, 344));
        assertEquals(WHITE, pixel(game.nextScreen, 174, 376));
        assertEquals(0, pixel(game.nextScreen, 186, 376));

        game.showResult(3, 10, 1, false);
        assertEquals(-1, game.itemTable[23][10]);
    }

    @Test
    public void theRightSoftKeyLeavesTheGame() {
        JewelTowersDeluxe midlet = JewelTowersDeluxe.getInstance();
        canvas.keyPressed(-7);
        Host.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        // loopRunning false shows the right soft key stopped the loop as well as ending the
        // MIDlet.
        assertFalse(game.loopRunning);
    }
}
