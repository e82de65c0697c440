/*
 * Checks that a stored profile with music on starts the tune on the first screen. Hiding the
 * canvas pauses the tune, and showing it resumes from where it stopped and clears held keys.
 * Stopping the tune rewinds and releases it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    // The player MidiPlayer plays now.
    static Player current() throws Exception {
        // Reads MidiPlayer's private static field by reflection; null means no player is held.
        Field field = MidiPlayer.class.getDeclaredField("current");
        field.setAccessible(true);
        return (Player) field.get(null);
    }

    @Test
    public void aStoredProfilePlaysTheTuneWhichPausesAndResumesWithTheCanvas() throws Exception {
        JewelTowersDeluxe midlet = Host.start(360, 640);
        midlet.xConst();
        GameScreen game = GameScreen.getInstance();
        // A stored profile, with the music on.
        game.animState[0][0] = 1;
        game.effectManager.loadProfile(null);
        midlet.xCont();
        Host.waitFor(() -> game.currentState == 2 && game.levelData != null);
        assertEquals(2, game.levelData.stage);
        Player tune = current();
        assertEquals(Player.STARTED, tune.getState());
        // The wait lets media time advance, so the pause position is above zero.
        Thread.sleep(300);

        game.canvas.hideNotify();
        assertEquals(Player.PREFETCHED, tune.getState());
        long pausedAt = tune.getMediaTime();
        assertTrue(pausedAt > 0);
        // Keys left as held before showNotify must be cleared by it.
        game.assets.heldBits = 4;
        game.assets.lastKeyCode = 52;
        game.canvas.showNotify();
        assertEquals(Player.STARTED, tune.getState());
        assertTrue(tune.getMediaTime() >= pausedAt);
        assertEquals(0, game.assets.heldBits);
        assertEquals(0, game.assets.lastKeyCode);

        // The note lasts 2 s, and the tune loops.
        Thread.sleep(2500);
        assertEquals(Player.STARTED, tune.getState());
        // Stopping rewinds it and lets it go, and a resume then plays nothing.
        game.midi.setPaused(false);
        assertEquals(0, tune.getMediaTime());
        assertNull(current());
        // resume finds no current player, so the old tune stays REALIZED instead of starting.
        game.midi.resume();
        assertEquals(Player.REALIZED, tune.getState());
    }
}
