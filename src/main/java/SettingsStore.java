import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// ----------------------------------------------------------------------
// SettingsStore -- the sound player
//
// Sound data (groups 55..61, MIDI) is registered by id with addSound;
// playSound plays one id at a time, replacing the sound playing before.
// Sounds:
//   55 menu theme (looped), 57-60 level themes, 61 lost-level jingle (once)
//
// Where the device cannot play (no audio line), the failure is swallowed
// and the game goes on silent.
// ----------------------------------------------------------------------
public final class SettingsStore {
    private static boolean music;
    private static Hashtable sounds = new Hashtable();
    private static Player player;

    /**
     * Sound on or off; switching off stops the sound playing.
     */
    public static final void setMusic(boolean on) {
        music = on;
        if (!on) {
            stopSound();
        }
    }

    public static final boolean isMusic() {
        return music;
    }

    /**
     * Registers the sound data for id; a missing group (null) is skipped.
     */
    public static final void addSound(byte[] data, int id) {
        if (data != null) {
            sounds.put(new Integer(id), data);
        }
    }

    /**
     * Plays sound id, loops times in all (-1 loops until stopped). Stops the previous sound
     * first; with the sound off or no data for id, nothing plays.
     */
    public static final synchronized void playSound(int id, int loops) {
        stopSound();
        byte[] data = (byte[]) sounds.get(new Integer(id));
        if (!music || data == null) return;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
            // No player (or no audio device): go on silent.
            stopSound();
        }
    }

    /**
     * Stops and releases the sound playing, if any.
     */
    public static final synchronized void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {}
            try {
                player.close();
            } catch (Throwable t) {}
            player = null;
        }
    }
}
