import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// ----------------------------------------------------------------------
// Harness -- runs the real MIDlet on MicroEmulator's headless device, in
// this JVM, and drives it through GameCanvas
//
// WorkerThread is all static, so start once per JVM (each test class runs
// in its own JVM); the memory record store starts empty with each JVM.
// Private state is read by reflection (field), as the tests may not
// change the program.
// ----------------------------------------------------------------------
public final class Harness {
    /**
     * Raw key code for each game key (the index) on MicroEmulator's default device; 0 for game
     * keys that no key sends.
     */
    private static final int[] RAW = {0, -1, -2, -3, -4, -6, -7, -5, 0, 0,
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};

    /**
     * Starts the MIDlet and waits until its canvas is the current displayable.
     */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RMIDlet"});
        waitUntil(() -> WorkerThread.canvas != null && WorkerThread.canvas.isShown(), 10000);
    }

    /**
     * First run up to the main menu: English, sound on or off, both intro screens skipped by a
     * key. Returns the main menu.
     */
    public static MenuScreen startToMainMenu(boolean sound) {
        start();
        waitForScreen(s -> s instanceof MenuScreen && "Language".equals(title((MenuScreen) s)));
        key(7);
        return soundQuestionToMainMenu(sound);
    }

    /**
     * From the sound question (menu 3): sound on or off, both intro screens skipped by a key.
     * Returns the main menu.
     */
    public static MenuScreen soundQuestionToMainMenu(boolean sound) {
        waitForMenu(3);
        if (!sound) {
            key(2);
        }
        key(7);
        for (int icon : new int[] {337, 206}) {
            waitForScreen(s -> s instanceof SplashScreen && ((SplashScreen) s).iconIndex == icon);
            key(10);
        }
        return waitForMenu(0);
    }

    /**
     * From wherever the program is: main menu (command 11), New game (confirming the overwrite
     * question when a save exists), Normal; returns once the level list is shown.
     */
    public static void newGameToList() {
        if (!(screen() instanceof MenuScreen) || (Integer) field(screen(), "index") != 0) {
            WorkerThread.enqueueCommand(11, null);
        }
        focusRow(waitForMenu(0), "New game");
        key(7);
        MenuScreen next = (MenuScreen) waitForScreen(s -> s instanceof MenuScreen
                && ((Integer) field(s, "index") == 2 || (Integer) field(s, "index") == 8));
        if ((Integer) field(next, "index") == 2) {
            focusRow(next, "Yes");
            key(7);
            next = waitForMenu(8);
        }
        focusRow(next, "Normal");
        key(7);
        waitUntil(() -> screen() == GameFlow.gameView && GameState.mode == 4
                && WorkerThread.controller.state == 3, 10000);
    }

    /**
     * Presses a game key (1-7, 10-21) through GameCanvas.keyPressed with its raw code.
     */
    public static void press(int gameKey) {
        WorkerThread.canvas.keyPressed(RAW[gameKey]);
    }

    public static void release(int gameKey) {
        WorkerThread.canvas.keyReleased(RAW[gameKey]);
    }

    /**
     * Press and release.
     */
    public static void key(int gameKey) {
        press(gameKey);
        release(gameKey);
    }

    /**
     * In a level: waits until the active unit takes keys (the game drops keys while a unit switch
     * animates) and nothing moves, then holds the key until the game has taken it (7: the action
     * flag is used; 6: the unit switch is done; a direction: the step has begun), releases it and
     * waits until no unit moves.
     */
    public static void play(int gameKey) {
        BooleanSupplier still = () -> !((boolean[]) field(GameState.class, "heroMoving"))[0]
                && !((boolean[]) field(GameState.class, "heroMoving"))[1];
        waitUntil(() -> GameState.alive[GameState.activeHero] && still.getAsBoolean()
                && !(Boolean) field(GameState.class, "animating"), 5000);
        int who = GameState.activeHero;
        if (gameKey != 7 && gameKey != 6) {
            tap(gameKey, () -> ((boolean[]) field(GameState.class, "heroMoving"))[who]);
        } else {
            press(gameKey);
            if (gameKey == 7) {
                waitUntil(() -> !((boolean[]) field(GameState.class, "actionRequested"))[who], 3000);
            } else {
                waitUntil(() -> !(Boolean) field(GameState.class, "switchRequested"), 3000);
            }
            release(gameKey);
        }
        waitUntil(still, 3000);
    }

    /**
     * Presses key 2 until the focused row shows text; fails if no row does.
     */
    public static void focusRow(MenuScreen m, String text) {
        for (int i = 0; i < rows(m).size() && !text.equals(rowText(m, m.selected)); i++) {
            key(2);
        }
        Assert.assertEquals(text, rowText(m, m.selected));
    }

    /**
     * Waits until every queued command has run and the renderer shows the screen last set.
     */
    public static void settle() {
        waitUntil(() -> ((Vector) field(WorkerThread.class, "commandQueue")).isEmpty()
                && field(WorkerThread.class, "lastProcessedId")
                        .equals(field(WorkerThread.class, "commandCounter"))
                && screen() == field(WorkerThread.class, "pendingScreen"), 10000);
    }

    public static Menu screen() {
        return WorkerThread.getScreen();
    }

    /**
     * Waits up to 10 s for a current screen that matches.
     */
    public static Menu waitForScreen(Predicate<Menu> match) {
        waitUntil(() -> match.test(screen()), 10000);
        return screen();
    }

    /**
     * Waits for a menu created from /m list index (MenuScreen.create(index)).
     */
    public static MenuScreen waitForMenu(int index) {
        return (MenuScreen) waitForScreen(s -> s instanceof MenuScreen
                && (Integer) field(s, "index") == index);
    }

    public static String title(MenuScreen m) {
        return (String) field(m, "title");
    }

    /**
     * The menu's rows (ListItem; the shown option is options[optionIndex]).
     */
    public static Vector rows(MenuScreen m) {
        return (Vector) field(m, "items");
    }

    /**
     * Text of a menu row's shown option, lines joined by a space.
     */
    public static String rowText(MenuScreen m, int row) {
        ListItem r = (ListItem) rows(m).elementAt(row);
        return String.join(" ", (String[]) field(r.options[r.optionIndex], "lines"));
    }

    /**
     * Media players started and not yet closed (MicroEmulator registers each created player and
     * drops it on close).
     */
    public static List<Player> players() {
        return new ArrayList<Player>((List<Player>) field(MIDletBridge.class, "players"));
    }

    /**
     * The loop count set on a MicroEmulator MIDI player.
     */
    public static int loopCount(Player p) {
        return (Integer) field(p, "iLoopCount");
    }

    /**
     * A declared field of the object's class (or of the class itself, for a static field).
     */
    public static Object field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a declared static field of a class.
     */
    public static void setField(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 20 ms; fails the test if the condition does not hold within timeoutMs.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Steps of the active hero, one per key.
     */
    public static void walk(int... keys) {
        boolean[] moving = (boolean[]) Harness.field(GameState.class, "heroMoving");
        for (int key : keys) {
            waitUntil(() -> !(Boolean) field(GameState.class, "animating"), 3000);
            tap(key, () -> moving[GameState.activeHero]);
            Harness.waitUntil(() -> !moving[0] && !moving[1], 3000);
        }
    }

    /**
     * Presses a key and lets go of it right after the frame in which started holds. Game time can
     * run faster than the clock (a frame counts at least 1 ms), so a held key may act twice before
     * the test sees it act once; meanwhile a stand-in screen passes everything on to the game
     * screen and lets go of the key on the renderer thread.
     */
    public static void tap(int key, BooleanSupplier started) {
        Tapper tapper = new Tapper(key, started);
        WorkerThread.setScreen(tapper);
        Harness.waitUntil(() -> Harness.screen() == tapper, 3000);
        Harness.press(key);
        Harness.waitUntil(() -> tapper.held == 0, 3000);
        WorkerThread.setScreen(GameFlow.gameView);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView, 3000);
    }

    private static final class Tapper extends Menu {
        /**
         * The key to let go of, 0 once let go.
         */
        volatile int held;
        private final BooleanSupplier started;

        Tapper(int key, BooleanSupplier started) {
            held = key;
            this.started = started;
            labels = ((Menu) GameFlow.gameView).labels;
        }

        public void paint(Graphics g) {
            GameFlow.gameView.paint(g);
        }

        public void tick(int ticks) {
            GameFlow.gameView.tick(ticks);
            int key = held;
            if (key != 0 && started.getAsBoolean()) {
                GameFlow.gameView.releaseKey(key);
                held = 0;
            }
        }

        public void handleKey(int key) {
            GameFlow.gameView.handleKey(key);
        }

        public void releaseKey(int key) {
            GameFlow.gameView.releaseKey(key);
        }
    }
}
