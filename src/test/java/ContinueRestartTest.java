import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

// Continue: the progress stored by one run is resumed by Continue at the next start. Both runs
// keep their records in files under a temporary user.home; the second runs in a JVM of its own.
public class ContinueRestartTest {
    /**
     * The second start, without sound: Continue from the main menu; prints its rows, then the
     * level list's record of level 0 and whether level 1 is unlocked.
     */
    public static void main(String[] args) {
        LanguageRestartTest.startWithFileStore(args[0]);
        MenuScreen main = Harness.soundQuestionToMainMenu(false);
        System.out.println("FIRST=" + Harness.rowText(main, 0));
        Harness.focusRow(main, "Continue");
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);
        System.out.println("RECORD=" + LevelPlayTest.records()[0]);
        System.out.println("UNLOCKED=" + ((LevelPlayTest.flags()[1] & 0x80) != 0));
        System.exit(0);
    }

    /**
     * Whether record S marks the level unlocked; false while the store is being written.
     */
    private static boolean unlockedInS(int level) {
        try {
            return (WorkerThread.readRecord("S")[5 + 4 * 34 + 7 + level] & 0x80) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void continueResumesStoredProgressAfterARestart() throws Exception {
        String home = Files.createTempDirectory("home").toString();
        LanguageRestartTest.startWithFileStore(home);
        Harness.waitForScreen(s -> s instanceof MenuScreen);
        Harness.key(7);
        Harness.soundQuestionToMainMenu(false);
        Harness.newGameToList();
        LevelPlayTest.enter(0);
        for (int k : LevelPlayTest.SOLVE_LEVEL_0) {
            Harness.play(k);
        }
        Harness.waitUntil(() -> LevelPlayTest.recordInS(0) == 10, 5000);
        Harness.key(7);
        Harness.waitUntil(() -> unlockedInS(1), 8000);

        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ContinueRestartTest", home)
                .redirectErrorStream(true).start();
        StringBuilder seen = new StringBuilder();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.matches("(FIRST|RECORD|UNLOCKED)=.*")) seen.append(line).append('\n');
            }
        }
        second.waitFor();
        assertEquals("FIRST=Continue\nRECORD=10\nUNLOCKED=true\n", seen.toString());
    }
}
