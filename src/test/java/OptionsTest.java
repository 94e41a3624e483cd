/*
 * Drives the options menu with key presses, starting from the main menu. It turns sound off and on
 * with keys 4 and 3 and checks that the music player stops, then restarts looped. It then picks
 * Deutsch in the language menu and checks that the options menu comes back in German and that
 * record L holds the choice. Changes show up later than the key press, so each check polls with
 * Harness.waitUntil before asserting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

// ----------------------------------------------------------------------
// OptionsTest -- job 2: sound on/off and the language change from the
// options menu
// ----------------------------------------------------------------------
public class OptionsTest {

    @Test
    public void soundSwitchesAndLanguageChangesAtOnce() throws Exception {
        MenuScreen main = Harness.startToMainMenu(true);
        Harness.focusRow(main, "Options");
        Harness.key(7);
        MenuScreen options = Harness.waitForMenu(1);
        assertEquals("Options", Harness.title(options));
        // Option 1 is the sound-on state: the later checks pair option 1 with isMusic() true and
        // option 0 with false.
        assertEquals(1, options.getOption(0));

        // Row 0 cycles with keys 3/4 (two options, wrapping) and sends command 2
        Harness.key(4);
        assertEquals(0, options.getOption(0));
        // Sound off must remove the player entirely, not just pause it, so the player list has to
        // be empty.
        Harness.waitUntil(() -> !SettingsStore.isMusic() && Harness.players().isEmpty(), 5000);
        Harness.settle();

        Harness.key(3);
        assertEquals(1, options.getOption(0));
        Harness.waitUntil(() -> SettingsStore.isMusic() && Harness.players().size() == 1, 5000);
        Harness.settle();
        // Switching sound keeps the options menu current.
        assertSame(options, Harness.screen());
        List<Player> players = Harness.players();
        assertEquals(Player.STARTED, players.get(0).getState());
        // A loop count of -1 means the music repeats without end.
        assertEquals(-1, Harness.loopCount(players.get(0)));

        // Row 1, added by populateMenu, opens the language menu
        Harness.focusRow(options, "Language");
        Harness.key(7);
        MenuScreen lang = (MenuScreen) Harness.waitForScreen(
                s -> s instanceof MenuScreen && s != options);
        assertEquals("Language", Harness.title(lang));

        // German applies at once: the options menu comes back in German and L holds 1
        Harness.focusRow(lang, "Deutsch");
        Harness.key(7);
        MenuScreen german = (MenuScreen) Harness.waitForScreen(
                s -> s instanceof MenuScreen && s != lang);
        // The German menu is a new object built in the new language, not the old menu relabelled.
        assertNotSame(options, german);
        assertEquals("Optionen", Harness.title(german));
        assertEquals("Zurück", german.labels[1]);
        assertEquals("Sprache", Harness.rowText(german, 1));
        // The language is stored as the single-byte record L, here holding 1.
        assertArrayEquals(new byte[] {1}, WorkerThread.readRecord("L"));
    }
}
