import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

// Start, later run: the language stored by the first run is applied at the next start. Both runs
// keep their records in files under a temporary user.home; the second runs in a JVM of its own.
public class LanguageRestartTest {
    static void startWithFileStore(String home) {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home);
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "RMIDlet"});
        Harness.waitUntil(() -> WorkerThread.canvas != null && WorkerThread.canvas.isShown(), 10000);
    }

    /**
     * The second start: prints the title of the first menu shown, the sound question.
     */
    public static void main(String[] args) {
        startWithFileStore(args[0]);
        System.out.println("TITLE=" + Harness.title(Harness.waitForMenu(3)));
        System.exit(0);
    }

    @Test
    public void storedLanguageIsAppliedAtTheNextStart() throws Exception {
        String home = Files.createTempDirectory("home").toString();
        startWithFileStore(home);
        MenuScreen languages = (MenuScreen) Harness.waitForScreen(s -> s instanceof MenuScreen);
        Harness.key(2);
        Harness.waitUntil(() -> languages.selected == 1, 5000);
        Harness.key(7);
        assertEquals("Ton", Harness.title(Harness.waitForMenu(3)));

        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "LanguageRestartTest", home)
                .redirectErrorStream(true).start();
        String title = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("TITLE=")) title = line.substring(6);
            }
        }
        second.waitFor();
        assertEquals("Ton", title);
    }
}
