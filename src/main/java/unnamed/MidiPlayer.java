/*
 * Plays MIDI tracks through the mobile media API, keeping one realized Player per slot and a
 * single current player in static fields that every instance shares. The constructor sizes the
 * slot table and resets state, and loadTrack must fill a slot before play can use it. play
 * switches tracks by stopping the old one. setPaused and resume hold and continue the current
 * track. stopPlayback either keeps the position while paused or rewinds, releases and clears the
 * player.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {
    /**
     * Static, so constructing another MidiPlayer replaces the slot table and resets the shared
     * state for all holders.
     */
    private static Player[] players;
    private static Player current;
    private static int currentIndex;
    /**
     * Passed to setLoopCount on each start. The constructor's -1 means endless looping in the
     * media API, and a full stop resets it to 1.
     */
    private static int loopCount;
    public static boolean enabled;
    public static boolean paused;

    private MidiPlayer() {
    }

    public MidiPlayer(int count) {
        players = new Player[count];
        currentIndex = -1;
        loopCount = -1;
        enabled = true;
        paused = false;
    }

    public void loadTrack(int i, byte[] data) {
        try {
            // Any failure while creating or realizing the player is swallowed and leaves slot i
            // unchanged, including an i outside the table.
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            MidiPlayer.players[i] = player;
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    private void playCurrent() {
        try {
            // A player that is already running is left as it is and not restarted.
            if (MidiPlayer.current == null || MidiPlayer.current.getState() == Player.STARTED) {
                return;
            }
            MidiPlayer.current.prefetch();
            MidiPlayer.current.setLoopCount(MidiPlayer.loopCount);
            MidiPlayer.current.start();
        }
        catch (Exception e) {
            // Dropping the current player here makes later resume and stop calls do nothing until
            // play picks a track again.
            MidiPlayer.current = null;
        }
    }

    public void resume() {
        // Continues only a track held by setPaused(true). With paused false it does nothing.
        if (!MidiPlayer.enabled || MidiPlayer.current == null || !MidiPlayer.paused) {
            return;
        }
        this.playCurrent();
        MidiPlayer.paused = false;
    }

    public void play(int index, int loops) {
        try {
            // A negative index throws, and the catch clears current.
            if (!MidiPlayer.enabled || index >= MidiPlayer.players.length || MidiPlayer.players[index] == null) {
                return;
            }
            if (MidiPlayer.players[index] == MidiPlayer.current && MidiPlayer.current.getState() == Player.STARTED) {
                return;
            }
            // Clearing paused first makes stopPlayback rewind and release the old track instead of
            // keeping its position.
            if (MidiPlayer.players[index] != MidiPlayer.current) {
                MidiPlayer.paused = false;
                this.stopPlayback();
            }
            // A repeat call for the current, not started track skips the stop, so it restarts from
            // its kept position.
            MidiPlayer.loopCount = loops;
            MidiPlayer.current = MidiPlayer.players[index];
            this.playCurrent();
            return;
        }
        catch (Exception e) {
            MidiPlayer.current = null;
            return;
        }
    }

    /**
     * setPaused(true) stops but keeps both the position and current, while setPaused(false)
     * rewinds, releases and clears like a full stop.
     */
    public void setPaused(boolean b) {
        MidiPlayer.paused = b;
        this.stopPlayback();
    }

    public void stopPlayback() {
        try {
            if (MidiPlayer.current == null) {
                return;
            }
            if (MidiPlayer.current.getState() == Player.STARTED) {
                // stop() leaves the player PREFETCHED, so the deallocate below releases it.
                MidiPlayer.current.stop();
                if (!MidiPlayer.paused) {
                    MidiPlayer.current.setMediaTime(0);
                }
            }
            // Without a pause current is cleared, so resume has nothing to continue.
            if (!MidiPlayer.paused) {
                MidiPlayer.loopCount = 1;
                if (MidiPlayer.current.getState() == Player.PREFETCHED) {
                    MidiPlayer.current.deallocate();
                }
                MidiPlayer.current = null;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }
}
