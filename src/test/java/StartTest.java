import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

// ----------------------------------------------------------------------
// StartTest -- job 1: the first run from launch to the main menu
// ----------------------------------------------------------------------
public class StartTest {

    @Test
    public void firstRunAsksLanguageAndSoundThenShowsIntroAndMainMenu() throws Exception {
        // MicroEmulator leaves microedition.locale unset; a German device must preselect Deutsch.
        System.setProperty("microedition.locale", "de-DE");
        Harness.start();

        // Language menu: one row per StringResources.languages() entry, the locale's preselected
        MenuScreen lang = (MenuScreen) Harness.waitForScreen(s -> s instanceof MenuScreen);
        assertEquals("Language", Harness.title(lang));
        String[] languages = StringResources.languages();
        assertEquals(languages.length, Harness.rows(lang).size());
        for (int i = 0; i < languages.length; i++) {
            assertEquals(languages[i].split(";")[0], Harness.rowText(lang, i));
        }
        assertEquals("Deutsch", Harness.rowText(lang, lang.selected));

        // English chosen: stored as record L, byte 0 = index; the sound question comes in English
        Harness.key(1);
        assertEquals("English", Harness.rowText(lang, lang.selected));
        Harness.key(7);
        MenuScreen sound = Harness.waitForMenu(3);
        assertArrayEquals(new byte[] {0}, WorkerThread.readRecord("L"));
        assertEquals(3, Harness.rows(sound).size());
        assertEquals(0, ((ListItem) Harness.rows(sound).elementAt(0)).type);
        assertEquals("Yes", Harness.rowText(sound, 1));
        assertEquals("No", Harness.rowText(sound, 2));
        assertEquals(1, sound.selected);

        // Yes: sound on, then the intro: 337 on white, ended early by a key (its timeout is
        // 2000 ms), then 206 on black, ended by its 3000 ms timeout
        Harness.key(7);
        SplashScreen first = (SplashScreen) Harness.waitForScreen(
                s -> s instanceof SplashScreen && ((SplashScreen) s).iconIndex == 337);
        assertEquals(0xFFFFFF, first.color);
        assertTrue(SettingsStore.isMusic());
        Harness.key(10);
        Harness.waitUntil(() -> Harness.screen() instanceof SplashScreen
                && ((SplashScreen) Harness.screen()).iconIndex == 206, 1500);
        SplashScreen second = (SplashScreen) Harness.screen();
        assertEquals(0x000000, second.color);
        long shown = System.currentTimeMillis();

        // Main menu (list 0): no Continue without a save; focus on the first row; theme looping
        MenuScreen main = Harness.waitForMenu(0);
        assertTrue("206 ended before its timeout", System.currentTimeMillis() - shown >= 2500);
        String[] rows = {"New game", "Options", "Level select", "About", "Exit"};
        assertEquals(rows.length, Harness.rows(main).size());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], Harness.rowText(main, i));
        }
        assertEquals(0, main.selected);
        List<Player> players = Harness.players();
        assertEquals(1, players.size());
        assertEquals(-1, Harness.loopCount(players.get(0)));
        assertEquals(Player.STARTED, players.get(0).getState());
    }
}
