/*
 * Runs the application lifecycle and the numbered menu commands. onStateChange receives start,
 * suspend, resume and destroy transitions from WorkerThread. handleCommand runs each queued
 * command on the event worker. The two share the static startupProgress and introProgress counters
 * under lock: startup blocks until commands 6 or 7 record the sound choice, and again until the
 * intro splashes have brought introProgress to 7. The instance field state is 1 while loading, 2
 * on menus and 3 in a game; together with suspendedWhileBusy it decides whether a suspend saves
 * the game, remembers the menu screen, or leaves recovery to the running command. Entering a game
 * goes through openGame, which loads assets behind a splash, and then enterGame, which picks music
 * from screenThemes and shows gameView.
 */
import javax.microedition.lcdui.Graphics;

// ----------------------------------------------------------------------
// GameFlow -- application lifecycle and menu command handling
// ----------------------------------------------------------------------
public final class GameFlow {

    /**
     * This is the index into StringResources.languages(). It is read from the first byte of record
     * "L" at startup and written by command 4.
     */
    private static int language = -1; // selected language, -1 if none stored
    /**
     * The value is 1 at first, 4 once startup has preloaded its groups, and 5 while startup waits
     * for the intro to end; handleCommand and paintIntro read it to learn how far startup has got.
     */
    private static int startupProgress = 1; // startup progress of onStateChange(1)
    /**
     * The value is 1 at first, 4 after the language is applied during startup, 5 once the sound
     * choice is made, 6 while intro splashes run and 7 when the intro has ended.
     */
    private static int introProgress = 1; // language / intro progress
    /**
     * This is the monitor shared by the init worker running startup and the event worker running
     * commands, for the progress counters and their wait/notify handshakes.
     */
    private static Object lock = new Object();
    /**
     * This indexes the intro arrays. It is incremented before use, so a value of -1 shows step 0
     * next.
     */
    private static int introStep = -1;

    /**
     * Set when a suspend arrives while state is 1; enterGame then abandons the game start, and
     * restoreScreen clears it.
     */
    private boolean suspendedWhileBusy = false;

    /**
     * False while suspended; restoreScreen and enterGame check it before starting any sound.
     */
    private boolean visible = true;

    /**
     * playSound ID deferred by restoreScreen while hidden; replayed on resume.
     */
    private int pendingSound = -1;

    /**
     * This is the menu screen captured on a suspend outside a game. It is null when there is none,
     * and restoreScreen then falls back to menu 0.
     */
    private Menu rememberedScreen = null;
    public int state = 1;

    /**
     * True once GameState.prepare has run for the current game; commands 12, 15 and 20 clear it.
     */
    public static boolean gamePrepared = false;
    /**
     * Set by command 12 so that the next command 24 restarts at stage 33 in mode 4 instead of the
     * saved level.
     */
    private static boolean resetPending = false;
    /**
     * Keeps the Continue item (option 0) in menu group 0; startup sets it from whether
     * loadProgress succeeds.
     */
    public static boolean canContinue = false;
    /**
     * When set, command 24 reloads progress once before continuing and then clears it.
     */
    public static boolean restartPending = false;
    /**
     * This is created on the first openGame and reused for every later level.
     */
    public static GameState gameView = null;

    public static boolean soundWanted = false;

    /**
     * Makes loadAssets do its work only once, whether it is called from startup or from command 2.
     */
    private boolean assetsLoaded = false;
    

    // ================================================================
    // Language selection menu. Preselects the current language, or on
    // first run the entry whose locale suffix matches the device locale.
    // ================================================================
    private MenuScreen buildLanguageMenu(int currentLang) {
        // While currentLang is -1 the title and the OK label use literal text; otherwise they use
        // localized texts 10 and 0.
        MenuScreen scr = new MenuScreen(
            (currentLang == -1) ? "Language" : StringResources.text(10), -1);
        // The 4 here is the same number that handleCommand uses to store the selected language.
        scr.addOption(0,
            (currentLang == -1) ? "OK" : StringResources.text(0),
            4, -1);

        // This second option is added only when a language is already set.
        if (currentLang >= 0) {
            scr.addOption(1, StringResources.text(2),
                1, 1);
        }
        // Entries are "name" or "name;locale"
        String[] langEntries = StringResources.languages();
        // Detect system locale prefix
        String sysLocale = System.getProperty("microedition.locale");
        // Keeps only the two-letter language prefix of the locale, for example "en-US" becomes
        // "en".
        if (sysLocale != null) sysLocale = sysLocale.substring(0, 2);

        for (int i = 0; i < langEntries.length; i++) {
            // When an entry has no ';', sep becomes the entry length, so the whole entry is the
            // name and the locale test is skipped. For example, "Deutsch;de" gives the name
            // "Deutsch" and the locale "de".
            int sep = langEntries[i].indexOf(';');
            if (sep == -1) sep = langEntries[i].length();
            String langName = langEntries[i].substring(0, sep);
            scr.addItem(new ListItem(langName, scr.itemWidth,
                3), -1);
            // Auto-select matching locale language
            if (i == currentLang ||
                (sep < langEntries[i].length() && currentLang == -1 &&
                 sysLocale != null &&
                 langEntries[i].substring(sep + 1).startsWith(sysLocale))) {
                // Matching by locale applies only while currentLang is -1. Once currentLang is set
                // to i, later entries match neither test, so the first locale match wins and an
                // explicit currentLang keeps the focus.
                scr.setFocus(i);
                currentLang = i;
            }
        }
        return scr;
    }

    // ================================================================
    // Lifecycle events from WorkerThread:
    //   1 -- startup, 2 -- suspend, 3 -- resume, 4 -- destroy
    // ================================================================
    public final void onStateChange(int transition) {
        // Startup (1) comes from the init worker, 2 from advancePhase, 3 from the timeout worker
        // and 4 from the shutdown worker.
        switch (transition) {
        // ---- startup sequence ----
        case 1:
            // Music stays off until command 6 or 7 records the user's choice.
            SettingsStore.setMusic(false);
            // Stored language index, -1 if none
            try {
                // Any failure yields -1, including a missing store or an empty one, for which
                // readRecord throws; the user is then asked to pick a language.
                language = WorkerThread.readRecord("L")[0];
            } catch (Exception e) {
                language = -1;
            }
            // No stored language: ask for one; otherwise apply it
            WorkerThread.enqueueCommand(
                language == -1 ? 3 : 5,
                this);
            // Groups 32 and 21 are released at the end of startup, once a MenuScreen is current.
            StringResources.preload(32);
            StringResources.preload(21);
            // startupProgress 4 marks startup ready for the intro. If the sound choice has already
            // set introProgress to 5, command 8 is queued to advance it.
            synchronized (lock) {
                startupProgress = 4;
                if (introProgress == 5) {
                    WorkerThread.enqueueCommand(8, this);
                }
            }
            StringResources.preload(34);
            MenuScreen.setListener(this);
            MenuScreen.upArrowId = 344;
            MenuScreen.downArrowId = 345;
            // The state is cleared and record "W" dropped before the saved progress is loaded.
            GameState.clearState();
            WorkerThread.deleteRecord("W");
            if (GameState.loadProgress()) {
                canContinue = true;
            } else {
                canContinue = false;
            }
            // Group 36 is loaded for the menus; openGame unloads it through unloadMenuGroup.
            preloadMenuGroup();
            // Wait for the sound choice (commands 6/7)
            synchronized (lock) {
                // Commands 6 and 7 set introProgress to 5 and notify.
                while (introProgress <= 4) {
                    // An interrupt only rechecks the loop condition.
                    try { lock.wait(); } catch (InterruptedException e) {}
                }
            }
            // Sound assets are loaded here only when music is on; command 2 loads them later if
            // music is switched on from a menu.
            if (SettingsStore.isMusic()) {
                loadAssets();
            }
            // Wait for the intro to finish
            synchronized (lock) {
                // startupProgress becomes 5 under the same lock before waiting, so the intro's
                // final notify can't be missed: either introProgress is already 7 or
                // startupProgress is 5 when it runs.
                startupProgress = 5;
                while (introProgress < 7) {
                    try { lock.wait(); } catch (InterruptedException e) {}
                }
                // With rememberedScreen null this shows menu 0. If a suspend captured a screen
                // during startup, that screen is shown instead.
                restoreScreen();
                // setScreen only records a pending screen and the renderer swaps it in on its next
                // loop, so this polls every 50 ms until the menu is really current.
                while (!(WorkerThread.getScreen() instanceof MenuScreen)) {
                    try { Thread.sleep(50L); } catch (InterruptedException e) {}
                }
                StringResources.unload(32);
                StringResources.unload(21);
            }
            break;

        // ---- SUSPEND -- app loses focus ----
        case 2:
            // While this is false, restoreScreen defers its sound and enterGame schedules no
            // music.
            visible = false;
            // Suspended mid-load: the command in progress sees suspendedWhileBusy later.
            if (state == 1) {
                suspendedWhileBusy = true;
            } else {
                suspendedWhileBusy = false;
                if (state == 3) {
                    // In a game, the state is saved and no screen is remembered, so resume goes
                    // back to the menu through command 11.
                    GameState.saveState();
                    rememberedScreen = null;
                    if (GameState.mode == 4) {
                        GameState.pageCount = 0;
                        GameState.busy = false;
                    }
                    if (GameState.suspended) GameState.resume();
                } else {
                    // Outside a game, the current screen is kept so that restoreScreen can show it
                    // again on resume.
                    rememberedScreen = WorkerThread.getScreen();
                }
                // Clearing the screen leaves the renderer with nothing to tick while the
                // application is hidden.
                WorkerThread.setScreen(null);
                SettingsStore.stopSound();
            }
            break;

        // ---- RESUME -- app regains focus ----
        case 3:
            visible = true;
            // Replays the playSound deferred by restoreScreen while hidden.
            if (pendingSound != -1) {
                // pendingSound is not cleared here; restoreScreen resets it the next time it runs
                // while visible.
                SettingsStore.playSound(pendingSound, -1);
            }
            // The running command finishes the job; enterGame queues 11 on seeing
            // suspendedWhileBusy.
            if (suspendedWhileBusy) {
                // Still pending -- wait
            } else {
                GameState.redrawFrames = 2;
                if (state == 3) {
                    // Command 11 releases the game resources and shows menu 0, because
                    // rememberedScreen was cleared at suspend.
                    WorkerThread.enqueueCommand(11, this);
                } else {
                    restoreScreen();
                }
            }
            break;

        // ---- DESTROY ----
        case 4:
            SettingsStore.stopSound();
            break;
        }
    }

    // ================================================================
    // Command handler, run on the event worker.
    // ================================================================
    public final void handleCommand(int command, Object caller) {
        // scr is set only when a MenuScreen queued the command. Cases 2 and 4 read it, so they
        // expect a menu caller.
        MenuScreen scr = null;
        if (caller instanceof MenuScreen) scr = (MenuScreen) caller;
        // The cases leave in three ways: break applyLanguage jumps to the language loading at the
        // end, a plain break out of the switch (commands 6, 7 and 8) runs the intro step, and
        // return ends the command.
        applyLanguage: {
            switch (command) {

            // ---- 2: sound on/off chosen from a menu ----
            case 2: {
                // An option value of 1 means sound on, the same value populateMenu writes for
                // group 1.
                soundWanted = scr.getOption(scr.selected) == 1;
                SettingsStore.setMusic(soundWanted);
                if (SettingsStore.isMusic()) {
                    // A splash covers the sound loading; sound 55 then starts and the menu screen
                    // returns.
                    WorkerThread.setScreen(SplashScreen.create(-1));
                    loadAssets();
                    SettingsStore.playSound(55, -1);
                    WorkerThread.setScreen(scr);
                }
                return;
            }

            // ---- 3: show the language menu ----
            case 3:
                WorkerThread.setScreen(buildLanguageMenu(language));
                return;

            // ---- 4: store the chosen language ----
            case 4:
                // selected is the focused list index, which matches the language index that
                // buildLanguageMenu passes to setFocus.
                language = scr.selected;
                try {
                    // The index is stored as a single byte. A write failure is ignored, so the
                    // language still applies for this session.
                    WorkerThread.writeRecord(new byte[]{ (byte) language }, "L");
                } catch (Exception e) {}
                break applyLanguage;

            // ---- 5: apply the stored language ----
            case 5:
                break applyLanguage;

            // ---- 6/7: sound on/off at startup ----
            case 6:
            case 7:
                synchronized (lock) {
                    // Command 6 turns sound on and command 7 turns it off; the notify wakes
                    // startup, which waits for introProgress above 4.
                    soundWanted = command == 6;
                    SettingsStore.setMusic(soundWanted);
                    introProgress = 5;
                    lock.notify();
                    // If startup has already set startupProgress to 4 the intro starts at step 1,
                    // otherwise at step 0, since introStep is bumped before use.
                    introStep = startupProgress == 4 ? 0 : -1;
                    // This break leaves the switch and releases lock, then runs one intro step
                    // below.
                    break;
                }

            // ---- 8: next intro screen ----
            case 8:
                // Command 8 only advances the intro by one step.
                break;

            case 9:
                // Replays the current music track with its stored loop count. A negative track
                // means none is set.
                if (GameState.musicTrack >= 0) {
                    SettingsStore.playSound(GameState.musicTrack, GameState.musicLoops);
                    return;
                }
                return;

            // ---- 10: exit ----
            case 10:
                // Shutdown runs on its own worker, which stops the others and then destroys the
                // MIDlet.
                WorkerThread.startShutdown();
                return;

            case 11:
                // Command 11 returns from a game to the menus: splash, release level groups,
                // reload menu group 36, then the remembered screen or menu 0.
                prepareSplash();
                releaseResources();
                preloadMenuGroup();
                restoreScreen();
                return;

            case 12: {
                // Command 12 also reloads progress and plays sound 61. It sets resetPending so the
                // next command 24 starts stage 33, then shows menu 6.
                prepareSplash();
                releaseResources();
                preloadMenuGroup();
                GameState.loadProgress();
                SettingsStore.playSound(61, 1);
                GameState.loadedLevel = -1;
                gamePrepared = false;
                resetPending = true;
                WorkerThread.setScreen(MenuScreen.create(6));
                return;
            }

            case 13: {
                // Running 11 through the queue lets this command return first.
                WorkerThread.enqueueCommand(11, this);
                return;
            }

            // ---- 14: new game; 20: start from stage 33; 24: continue ----
            case 14:
                // Command 14 clears the tab, the dirty flag and any saved return point, then goes
                // on as command 20.
                GameState.currentTab = 0;
                GameState.dirty = false;
                GameState.hasSaved = false;
                // Rewriting command makes the shared block below take the command 20 branch.
                command = 20;
            case 20:
            case 24: {
                // State 1 marks loading, so a suspend now sets suspendedWhileBusy and enterGame
                // later sends the flow to command 11.
                this.state = 1;
                canContinue = true;
                GameState.titleItem = null;
                GameState.activeItem = null;
                // The cached level and alternate entries are cleared before another level is
                // loaded.
                for (int i = 0; i < GameState.levelEntries.length; i++) {
                    GameState.levelEntries[i] = null;
                }
                for (int i = 0; i < GameState.altEntries.length; i++) {
                    GameState.altEntries[i] = null;
                }
                int stage;
                if (command == 20) {
                    gamePrepared = false;
                    // Command 20 always starts at stage 33, with the "S" and "W" records and the
                    // state erased.
                    stage = 33;
                    WorkerThread.deleteRecord("S");
                    WorkerThread.deleteRecord("W");
                    GameState.clearState();
                } else {
                    // Command 24 continues at GameState.currentLevel, after any pending reload or
                    // reset is applied.
                    if (restartPending) {
                        GameState.loadProgress();
                        restartPending = false;
                    }
                    if (resetPending) {
                        GameState.currentLevel = 33;
                        GameState.mode = 4;
                        GameState.state = 4;
                        GameState.loadedLevel = -1;
                        resetPending = false;
                    }
                    stage = GameState.currentLevel;
                }
                // Lazy-init game engine if needed
                if (!gamePrepared) {
                    // Preparing happens once per game; commands 12, 15 and 20 clear gamePrepared
                    // so that the next start prepares again.
                    GameState.prepare(stage);
                    gamePrepared = true;
                }
                // openGame loads the level behind a splash, and enterGame then shows gameView.
                openGame(stage);
                enterGame(stage);
                return;
            }

            case 15:
                // Command 15 erases saves and progress, then falls into command 16.
                WorkerThread.deleteRecord("S");
                WorkerThread.deleteRecord("W");
                GameState.clearState();
                gamePrepared = false;
                canContinue = false;
            case 16: {
                // After command 15 deletes "S", this check fails unless the delete failed, so the
                // difficulty menu follows. Command 16 on its own with a save shows menu 2.
                if (GameState.recordStoreExists("S")) {
                    WorkerThread.setScreen(MenuScreen.create(2));
                    return;
                }
                this.state = 1;
                preloadMenuGroup();
                MenuScreen difficultyMenu;
                (difficultyMenu = MenuScreen.create(8)).setFocus(1);
                WorkerThread.setScreen(difficultyMenu);
                return;
            }

            // ---- 17-19: difficulty select ----
            case 17: {
                // Commands 17 to 19 set difficulty 0, 1 or 2 and queue command 14, which runs
                // after this command returns.
                GameState.difficulty = 0;
                WorkerThread.enqueueCommand(14, this);
                return;
            }
            case 18: {
                GameState.difficulty = 1;
                WorkerThread.enqueueCommand(14, this);
                return;
            }
            case 19: {
                GameState.difficulty = 2;
                WorkerThread.enqueueCommand(14, this);
                return;
            }

            // ---- 23: return to the saved position ----
            case 23: {
                // Copies back the position that command 27 recorded, then continues through
                // command 24.
                if (GameState.hasSaved) {
                    GameState.mode = GameState.savedMode;
                    GameState.state = GameState.savedLevel;
                    GameState.currentLevel = GameState.savedScreen;
                    GameState.hasSaved = false;
                }
                GameState.currentTab = 0;
                WorkerThread.enqueueCommand(24, this);
                return;
            }

            case 25: {
                // Cancels the stage 33 reset set by command 12 and continues at the current level.
                resetPending = false;
                WorkerThread.enqueueCommand(24, this);
                return;
            }

            case 26:
                // The splash stays on screen with resources released and state left at 1.
                prepareSplash();
                releaseResources();
                return;

            // ---- 27: enter stage 33, remembering the current position ----
            case 27:
                this.state = 1;
                GameState.activeItem = null;
                for (int i = 0; i < GameState.altEntries.length; i++) {
                    GameState.altEntries[i] = null;
                }
                // Only the first entry records the return point; a repeated command 27 keeps the
                // original until command 23 consumes it.
                if (!GameState.hasSaved) {
                    // The state is stored only if a tile map is loaded and no "W" record exists
                    // yet.
                    if (GameState.tileMap != null && !GameState.recordStoreExists("W")) {
                        GameState.storeState();
                    }
                    GameState.savedMode = GameState.mode;
                    GameState.savedLevel = GameState.state;
                    GameState.savedScreen = GameState.currentLevel;
                    GameState.hasSaved = true;
                    GameState.pageCount = 0;
                    GameState.busy = false;
                }
                GameState.currentLevel = 33;
                GameState.mode = 4;
                GameState.state = 4;
                GameState.currentTab = 1;
                GameState.itemScroll = 0;
                GameState.currentPage[1] = 0;
                GameState.scrollPos[1] = 0;
                GameState.scrollTarget[1] = 0;
                GameState.loadedLevel = -1;
                // Unlike command 24, this prepares stage 33 every time and leaves gamePrepared
                // unchanged.
                GameState.prepare(33);
                openGame(33);
                GameState.dirty = false;
                enterGame(33);
                return;

            case 28:
                return;

            // Unknown command numbers are ignored.
            default:
                return;
            }

            // ---- intro screens (commands 6, 7, 8) ----
            if (introStep < 2) {
                // Each pass shows one splash for introStep 0, 1 or 2. Step 0 is a still splash
                // with icon -1 and no transition; step 1 is animated with icon 337 for 2000 ms;
                // step 2 is still with icon 206 and colour 0 for 3000 ms.
                introProgress = 6;
                introStep++;
                int[] introIcons = { -1, 337, 206 };
                int[] introColors = { 16777215, 16777215, 0 };
                int[] introDurations = { 0, 2000, 3000 };
                SplashScreen introSplash;
                if (introStep == 1) {
                    introSplash = SplashScreen.create(
                        introIcons[introStep],
                        introColors[introStep]);
                } else {
                    introSplash = SplashScreen.createStill(
                        introIcons[introStep],
                        introColors[introStep]);
                }
                if (introStep > 0) {
                    // transition is set to 8, the same number as the command that advances the
                    // intro.
                    introSplash.transition = 8;
                    introSplash.duration = introDurations[introStep];
                }
                WorkerThread.setScreen(introSplash);
                return;
            }
            // After step 2 the intro ends: the splash transition is cleared, introProgress becomes
            // 7, and the startup wait is woken if it is already waiting (startupProgress 5).
            if (WorkerThread.getScreen() instanceof SplashScreen)
                ((SplashScreen) WorkerThread.getScreen()).transition = -1;
            synchronized (lock) {
                introProgress = 7;
                if (startupProgress == 5) lock.notify();
            }
            return;
        }

        // ---- load the selected language (commands 4, 5) ----
        SplashScreen loading;
        // A splash covers the reload of string table 0 in the new language.
        WorkerThread.setScreen(loading = SplashScreen.create(-1));
        StringResources.setLanguage(language);
        // Unloading before preloading makes table 0 load again under the language just set.
        StringResources.unload(0);
        StringResources.preload(0);
        GameState.titleItem = null;
        // During startup (startupProgress not 5) go on to menu 3; later changes go to menu 1.
        if (startupProgress != 5) {
            synchronized (lock) {
                introProgress = 3;
                introProgress = 4;
                MenuScreen dest;
                WorkerThread.setScreen(dest = MenuScreen.create(3));
                // If a suspend captured the loading splash as rememberedScreen, the destination
                // menu replaces it, so resume does not show a stale splash.
                if (rememberedScreen == loading) {
                    rememberedScreen = dest;
                }
            }
            return;
        }
        MenuScreen dest;
        // After startup, a language change lands on menu 1.
        WorkerThread.setScreen(dest = MenuScreen.create(1));
        if (rememberedScreen == loading) {
            rememberedScreen = dest;
            return;
        }
    }

    // ================================================================
    // Shows the loading splash and waits until it is current.
    // ================================================================
    private void prepareSplash() {
        // state 1 marks busy, so a suspend now sets suspendedWhileBusy.
        state = 1;
        // When a splash is already current, nothing else happens and sound is not stopped.
        if (!(WorkerThread.getScreen() instanceof SplashScreen)) {
            WorkerThread.setScreen(
                SplashScreen.create(-1));
            SettingsStore.stopSound();
            // The renderer swaps screens asynchronously, so this polls until the splash is
            // current.
            while (!(WorkerThread.getScreen() instanceof SplashScreen))
                try { Thread.sleep(50L); } catch (InterruptedException e) {}
        }
    }

    // ================================================================
    // -- Resource tables --
    // ================================================================

    private static int[] screenThemes = {
        55, 57, 58, 59, 57, 60, 59, 57, 58, 60, 59, 58, 57, 60, 55,
        57, 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, 57, 60,
        58, 58, -123, 58
    };
    /**
     * These groups are preloaded for every level that loadLevelAssets handles in its last branch;
     * entries of -1 are skipped.
     */
    private static final short[] commonGroups = {
        22, 35, 37, 29, -1, 16, 17, 26, 13, 9, 18, -1, 33, 14
    };
    /**
     * The rows are indexed by level and there are 32 of them, covering levels 0 to 31.
     */
    private static final short[][] levelGroups = {
        {4,3,15}, {7,8,15,5,10,31}, {4,3,15,31}, {7,8,10,1}, {4,3,15,5},
        {4,3,38,27}, {10,1,2,5,19,15,7}, {10,1,2,5,19,12}, {1,2,5,7},
        {10,1,2,28,5,38}, {6,5}, {6,5}, {6,5,19}, {19,20,38,-1},
        {3,15,11}, {1}, {1,31}, {1,31}, {1,31}, {1,31}, {1}, {1,31},
        {1,31}, {1,31}, {1,31}, {1}, {1}, {1}, {1}, {10,7,8,1,2,5,15},
        {1,2,15}, {1,5}
    };
    /**
     * releaseResources unloads each group listed here; entries of -1 are skipped.
     */
    private static final short[] cleanupIds = {
        5, 3, 4, 1, 12, 2, 6, 8, 7, 13, 29, 16, 17, 26, 9, 14, 18, 24, 23, 25,
        37, 27, 30, 31, 15, 19, 28, -1, 38, 10, 11, -1, 22, 20, 35
    };

    static {
        short[][] table1 = {
            {133,157}, {157,161}, {130,132}, {-1,-1},  {162,169},
            {170,170}, {-1,-1},  {133,134}, {-1,-1},  {171,172}, {-1,-1},
            {-1,-1},  {-1,-1},  {184,185}, {186,203}, {104,106},
            {103,103}, {107,107}, {119,123}, {115,118}, {128,128},
            {109,113}, {114,114}, {129,129}, {108,108}, {127,127},
            {124,126}, {124,126}, {124,126}, {-1,-1},  {175,183}, {173,174}
        };
        short[][] table2 = {
            {144,148}, {149,156}, {176,182}, {78,174},  {171,171},
            {110,110}, {185,185}, {78,78}, {189,203}, {189,203},
            {189,203}, {189,203}
        };
    }

    /**
     * Undoes preloadMenuGroup's preload of 36.
     */
    private void unloadMenuGroup() {
        StringResources.unload(36);
    }

    /**
     * The offscreen image and graphics are dropped before the groups are unloaded, and System.gc
     * then asks for the memory to be reclaimed.
     */
    private void releaseResources() {
        GameState.offscreenImg = null;
        GameState.screenGraphics = null;
        for (int i = 0; i < cleanupIds.length; i++) {
            if (cleanupIds[i] >= 0) {
                StringResources.unload(cleanupIds[i]);
            }
        }
        System.gc();
    }

    /**
     * The splash goes up and sound stops before any loading, so level assets load behind it; menu
     * group 36 is unloaded first.
     */
    private void openGame(int level) {
        WorkerThread.setScreen(SplashScreen.create(-1));
        SettingsStore.stopSound();
        while (!(WorkerThread.getScreen() instanceof SplashScreen)) {
            try { Thread.sleep(50L); } catch (InterruptedException e) {}
        }
        unloadMenuGroup();
        if (gameView == null) {
            gameView = new GameState();
        }
        loadLevelAssets(level);
        // The level's groups are preloaded before GameState.loadLevel runs.
        GameState.loadLevel(level);
    }

    /**
     * Both labels are cleared first. With pageCount above 0 only label 0 gets text 3; in mode 4
     * labels 0 and 1 get texts 0 and 2; otherwise both stay empty.
     */
    public static final void updateHud() {
        gameView.setLabel(null, 0);
        gameView.setLabel(null, 1);
        if (GameState.pageCount > 0) {
            gameView.setLabel(StringResources.text(3), 0);
            return;
        }
        if (GameState.mode == 4) {
            gameView.setLabel(StringResources.text(0), 0);
            gameView.setLabel(StringResources.text(2), 1);
        }
    }

    private void loadLevelAssets(int level) {
        // Level 3 loads by GameState.sceneIndex and marks dropped; level 4 a fixed set; other levels
        // commonGroups plus their levelGroups entry.
        if (GameState.state == 3) {
            // Scenes 8 to 11 load a single group each. Any other scene loads its groupSprites row,
            // skipping negative entries.
            switch (GameState.sceneIndex) {
                case 8:  StringResources.preload(40); break;
                case 9:  StringResources.preload(41); break;
                case 10: StringResources.preload(47); break;
                case 11: StringResources.preload(52); break;
                default:
                    int[] groups = GameState.groupSprites[GameState.sceneIndex];
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i] >= 0) StringResources.preload(groups[i]);
                    }
                    break;
            }
            GameState.introVisible = true;
        } else if (GameState.state == 4) {
            StringResources.preload(30);
            StringResources.preload(39);
            StringResources.preload(16);
            StringResources.preload(14);
        } else {
            for (int i = 0; i < commonGroups.length; i++) {
                if (commonGroups[i] >= 0) StringResources.preload(commonGroups[i]);
            }
            for (int i = 0; i < levelGroups[level].length; i++) {
                if (levelGroups[level][i] >= 0)
                    StringResources.preload(levelGroups[level][i]);
            }
        }
    }

    // ================================================================
    // Fills in menu content for the given menu group.
    // ================================================================
    public final void populateMenu(MenuScreen scr, int group) {
        // Item 3 is removed when the active hero is not alive or a nextScreen is pending, but only
        // outside modes 0 and 4 and when the game is not suspended.
        if (group == 0) {
            if ((!GameState.alive[GameState.activeHero] || GameState.nextScreen >= 0) && 
                GameState.mode != 0 && GameState.mode != 4 && !GameState.suspended) 
                scr.removeItem(3);
            // Option 0 (Continue) is kept only once a game was started or loaded, or the engine
            // prepared.
            if (!canContinue && !gamePrepared) 
                scr.removeItem(0);
            scr.setFocus(0);
        }
        // Group 1: language entry and sound setting
        if (group == 1) {
            // The localized language entry is inserted at position 3.
            scr.addItem(new ListItem
                (StringResources.text(10),
                 scr.itemWidth, 3),
                3);
            // Option 0 shows 1 when music is on and 0 when it is off, the values that command 2
            // reads back.
            scr.setOption(0, SettingsStore.isMusic() ? 1 : 0);
        }
        // Group 5: version
        if (group == 5) {
            scr.setText(0, StringResources.format(
                26, new String[]{ "v1.20" }));
        }
    }

    // ================================================================
    // Draws image 352 centred at the top once startup has progressed.
    // ================================================================
    public final void paintIntro(Graphics g, int menu) {
        // Image 352 is drawn only after the intro has ended or startup has begun waiting for it; x
        // is half the screen width.
        if (introProgress >= 7 || startupProgress >= 5) {
            StringResources.drawFrame(Menu.screenWidth >> 1, 0, 352, g);
        }
    }

    private static final int[] assetIds = { 55, 56, 57, 58, 59, 60, 61 };
    private void loadAssets() {
        if (assetsLoaded) return;
        // The flag is set before loading, so the calls from startup and from command 2 load the
        // sounds at most once.
        assetsLoaded = true;
        for (int i = 0; i < assetIds.length; i++) {
            int sid;
            if ((sid = assetIds[i]) >= 0) {
                StringResources.preload(sid);
                // Each sound group is preloaded, its bytes are handed to SettingsStore.addSound
                // under the same id, and the group is unloaded right after.
                SettingsStore.addSound(
                    (byte[]) StringResources.loadBytes(sid), sid);
                StringResources.unload(sid);
            }
        }
    }

    private void restoreScreen() {
        // While hidden, playSound(55, -1) is deferred to resume through pendingSound.
        if (visible) {
            pendingSound = -1;
            SettingsStore.playSound(55, -1);
        } else {
            pendingSound = 55;
        }
        // A remembered screen is shown once and then cleared; without one, menu 0 is shown.
        if (rememberedScreen == null) {
            WorkerThread.setScreen(
                MenuScreen.create(0));
        } else {
            WorkerThread.setScreen(rememberedScreen);
            rememberedScreen = null;
        }
        // State 2 marks the menus; clearing suspendedWhileBusy ends any suspension that happened
        // while busy.
        state = 2;
        suspendedWhileBusy = false;
    }

    private void enterGame(int screen) {
        // A suspend during loading abandons the start, and command 11 returns to the menus
        // instead.
        if (suspendedWhileBusy) {
            WorkerThread.enqueueCommand(11, this);
            return;
        }
        GameState.resume();
        // Music is scheduled only when visible. For example, screen 5 gives screenThemes[5] = 60,
        // so track 60 starts after 1500 ms; screen 32 gives -123, so musicDelay stays -1.
        if (visible) {
            GameState.musicDelay = -1;
            int theme;
            // A value of 0 or more is the music track, -123 means none, other negatives fall back
            // to 57. Screen 0 plays track 55 after 1500 ms; screen 32 none. The screen must be
            // below 34.
            if ((theme = screenThemes[screen]) < 0
                    && theme != -123) {
                theme = 57;
            }
            if (theme >= 0) {
                GameState.musicTrack = theme;
                GameState.musicLoops = -1;
                GameState.musicDelay = 1500;
            }
        }
        WorkerThread.setScreen(gameView);
        // State 3 tells a later suspend to save the game rather than remember a screen.
        state = 3;
        updateHud();
    }

    private void preloadMenuGroup() {
        StringResources.preload(36);
    }
}
