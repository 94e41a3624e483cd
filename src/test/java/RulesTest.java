import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

// ----------------------------------------------------------------------
// RulesTest -- rules of StringResources, SettingsStore and SplashScreen,
// checked without starting the program
// ----------------------------------------------------------------------
public class RulesTest {

    @Test
    public void textsFormatAndGroups() {
        StringResources.setLanguage(0);
        StringResources.preload(0);
        assertEquals("Version v1.20", StringResources.format(26, new String[] {"v1.20"}));
        // A {n} without an argument stays; an id without text gives ""
        assertEquals("Version {0}", StringResources.format(26, new String[0]));
        assertEquals("", StringResources.text(256));
        // Group 32 only gates art: no file, nothing loaded; group 55 has a file
        StringResources.preload(32);
        assertNull(StringResources.loadBytes(32));
        StringResources.preload(55);
        assertNotNull(StringResources.loadBytes(55));
    }

    @Test
    public void soundPlaysOneIdAtATimeWithItsLoopsAndNothingWhileOff() {
        StringResources.preload(55);
        byte[] midi = (byte[]) StringResources.loadBytes(55);
        SettingsStore.addSound(midi, 55);
        SettingsStore.addSound(midi, 61);
        SettingsStore.setMusic(true);

        SettingsStore.playSound(55, -1);
        List<Player> looped = Harness.players();
        assertEquals(1, looped.size());
        assertEquals(-1, Harness.loopCount(looped.get(0)));
        assertEquals(Player.STARTED, looped.get(0).getState());

        // A one-shot replaces it
        SettingsStore.playSound(61, 1);
        List<Player> once = Harness.players();
        assertEquals(1, once.size());
        assertNotSame(looped.get(0), once.get(0));
        assertEquals(1, Harness.loopCount(once.get(0)));

        // Off stops it, and nothing starts while off
        SettingsStore.setMusic(false);
        assertTrue(Harness.players().isEmpty());
        SettingsStore.playSound(55, -1);
        assertTrue(Harness.players().isEmpty());
    }

    @Test
    public void splashTimeoutFiresItsTransitionOnce() throws Exception {
        // The program is not started: a queue of our own receives what the splash enqueues
        Vector queue = new Vector();
        Field f = WorkerThread.class.getDeclaredField("commandQueue");
        f.setAccessible(true);
        f.set(null, queue);

        SplashScreen timed = SplashScreen.createStill(-1, 0);
        timed.transition = 8;
        timed.duration = 300;
        timed.tick(200);
        assertEquals(0, queue.size());
        timed.tick(200);
        assertEquals(1, queue.size());
        assertEquals(8, ((Object[]) queue.elementAt(0))[0]);
        timed.tick(500);
        timed.handleKey(7);
        assertEquals(1, queue.size());

        // Duration -1: no timeout; transition -1: neither timeout nor key sends anything
        SplashScreen untimed = SplashScreen.createStill(-1, 0);
        untimed.transition = 8;
        untimed.tick(500);
        SplashScreen unarmed = SplashScreen.createStill(-1, 0);
        unarmed.duration = 100;
        unarmed.tick(500);
        unarmed.handleKey(7);
        assertEquals(1, queue.size());
    }
}
