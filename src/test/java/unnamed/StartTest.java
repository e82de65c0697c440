/*
 * Drives the midlet's start-up on a 360x640 host and follows it by polling: the game screen's
 * state and splash index, plus canvas pixels at the centre and the corner. The test sets a user
 * id, calls the midlet's two start methods in order, and then waits through states 0, 1 and 2.
 * Once level data exists, it checks the stage, the version and user labels, and the stored profile
 * record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.pixel;
import static unnamed.Host.shown;

import com.mellato.JewelTowersDeluxe;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    static final int BLUE = 0x2850C8, RED = 0xC82828, GREEN = 0x28A028;

    @Test
    public void runsTheSplashPicturesLoadsTheArchivesAndOpensTheFirstScreen() throws Exception {
        // Set before start so that the value can be seen in label 115 further down.
        GameSettings.getInstance().userId = "4711";
        JewelTowersDeluxe midlet = Host.start(360, 640);
        midlet.xConst();
        midlet.xCont();
        GameScreen game = GameScreen.getInstance();

        // State 0: /pmb.png on yellow, then /tgl.png on black; /t.png stays up while state 1 loads.
        Host.waitFor(() -> game.currentState == 0 && shown(180, 320) == BLUE);
        // The corner pixel samples the backdrop around each picture, which is why it changes from
        // 0xFFE406 to 0 between splashes.
        assertEquals(0xFFE406, shown(5, 5));
        Host.waitFor(() -> game.splashIndex == 1 && shown(180, 320) == RED);
        assertEquals(0, shown(5, 5));
        Host.waitFor(() -> game.currentState == 1);
        Host.waitFor(() -> shown(180, 320) == GREEN);
        assertEquals(0, shown(5, 5));

        // Both conditions are needed because state 2 can be reached before levelData is assigned,
        // and the checks below dereference it.
        Host.waitFor(() -> game.currentState == 2 && game.levelData != null);
        assertEquals(9, game.stage);
        String version = midlet.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        assertTrue(game.labels[6].toString().endsWith(version));
        assertEquals("DEFAULTUSER", game.labels[114].toString());
        assertEquals("4711", game.labels[115].toString());
        // A first run: no stored profile, so the default one is made and Level 1 opens.
        assertEquals(1, game.levelData.stage);
        // Passing false means the open throws if the store was never created, so this line also
        // proves the profile was written; MIDP record ids start at 1.
        RecordStore profiles = RecordStore.openRecordStore("PROFILES", false);
        assertEquals("DEFAULTUSER", new String(profiles.getRecord(1)));
        // Then the built screen is what the canvas shows.
        Host.waitFor(() -> !game.levelData.done);
        // The centre pixel is compared with the same pixel of nextScreen only after done clears,
        // so the canvas has taken the finished screen.
        Host.waitFor(() -> shown(180, 320) == pixel(game.nextScreen, 180, 320));
    }
}
