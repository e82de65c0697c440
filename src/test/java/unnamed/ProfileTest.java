/*
 * Walks the record-store profiles through one sequence: empty stores make the default profile, and
 * a new name gets its own store. A game under way is saved and read back, and stores of a wrong
 * record count are rebuilt. The two loads that make the profile list anew return true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProfileTest {

    static String record(String store, int id) throws Exception {
        // Opening with false creates nothing, so a missing store fails the test instead of being
        // made empty.
        return new String(RecordStore.openRecordStore(store, false).getRecord(id));
    }

    static int count(String store) throws Exception {
        return RecordStore.openRecordStore(store, false).getNumRecords();
    }

    @Test
    public void profilesAndTheGameUnderWayRoundTrip() throws Exception {
        Host.start(360, 640).xConst();
        GameScreen game = GameScreen.getInstance();
        EffectManager effectManager = game.effectManager;
        GameSettings settings = GameSettings.getInstance();

        // Empty stores: the default profile is made, and the call says so.
        assertTrue(effectManager.loadProfile(null));
        assertEquals("DEFAULTUSER", record("PROFILES", 1));
        assertEquals(42, count("DEFAULTUSER"));
        // A new name gets its 42 records and becomes the active profile.
        settings.signedIn = true;
        assertFalse(effectManager.loadProfile("ann"));
        assertEquals("ann", record("PROFILES", 1));

        // A game under way in game mode 0.
        game.levelData = new Level(1, game);
        settings.userName = "Ann";
        settings.playerName = "Bob";
        game.nextId = 7;
        game.cameraX = 3;
        game.totalScore = 1234;
        game.loaded = true;
        game.animTable[15][0] = 1;
        game.channelTimers[2] = 9;
        game.retries = 6;
        game.cellGrid[8][8][17] = -5;
        game.cursorCol = 4;
        game.autoDrop = true;
        game.pieceCounts[14] = 8;
        effectManager.saveProfile("ann", false);
        // The game under way goes to a store of its own, GAMESTATE_ plus the profile name, of 39
        // records.
        assertEquals(39, count("GAMESTATE_ann"));
        // The profile store's first record does not hold the user name as plain text.
        assertNotEquals("Ann", record("ann", 1));

        // The fields set above are zeroed after the save, so what the reload shows can only come
        // from the stores.
        settings.userName = settings.playerName = "";
        game.nextId = game.cameraX = game.totalScore = game.animTable[15][0] = game.channelTimers[2] = game.retries = 0;
        game.cellGrid[8][8][17] = game.cursorCol = game.pieceCounts[14] = 0;
        game.loaded = game.autoDrop = game.hasGameState = false;
        assertFalse(effectManager.loadProfile(null));
        assertEquals("Ann", settings.userName);
        assertEquals("Bob", settings.playerName);
        assertEquals(7, game.nextId);
        assertEquals(1234, game.totalScore);
        assertEquals(1, game.cameraY);
        assertEquals(9, game.channelTimers[2]);
        assertEquals(6, game.retries);
        assertTrue(game.hasGameState);
        assertEquals(-5, game.cellGrid[8][8][17]);
        assertEquals(4, game.cursorCol);
        assertTrue(game.autoDrop);
        assertEquals(8, game.pieceCounts[14]);

        // A profile store of another size is rebuilt empty; so is a list of another size.
        RecordStore.openRecordStore("ann", false).addRecord(null, 0, 0);
        // One extra record gives the profile store the wrong size. This load rebuilds it empty at
        // 42 records but leaves the game's fields alone, so nextId stays 7 until the next load
        // reads the empty store and gives 0.
        assertFalse(effectManager.loadProfile(null));
        assertEquals(42, count("ann"));
        assertEquals(7, game.nextId);
        effectManager.loadProfile(null);
        assertEquals(0, game.nextId);
        RecordStore.openRecordStore("PROFILES", false).addRecord(null, 0, 0);
        // Same with the profile list: the load returns true and leaves a single record, the
        // default name.
        assertTrue(effectManager.loadProfile(null));
        assertEquals(1, count("PROFILES"));
        assertEquals("DEFAULTUSER", record("PROFILES", 1));
    }
}
