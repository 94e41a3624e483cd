/**
 * Takes the program from startup to menus and game scenes. handleCommand runs lifecycle commands:
 * 1 is the long startup sequence, 2 and 3 hide and show, 4 stops sound. onScreenEvent handles
 * numbered menu and screen events, and the messages it posts with itself as data use the same
 * numbers (3, 5, 8, 11, 14, 24). Startup and events 6, 7 and 8 meet through lock, phase and
 * loadState: startup waits for loadState 5 (sound answered) and then 7 (splash done). screenState,
 * visible, pendingRedraw and savedScreen carry what a hide left behind to the next show.
 */
public final class MainController {
    /**
     * -1 means none chosen; otherwise an index into Strings.getLanguages, saved as one byte in
     * record store L.
     */
    private static int selectedLanguage = -1;
    /**
     * Startup progress read by events 6 to 8: 1 at first, 4 once startup can take the splash, 5
     * while it waits for the splash to end. Changed only under lock.
     */
    private static int phase = 1;
    /**
     * Answer progress: 4 after the language is applied during startup, 5 after the sound answer, 6
     * while splash stages run, 7 when the splash is done.
     */
    private static int loadState = 1;
    private static Object lock = new Object();
    private static final int[] trackIds = {34, 35, 36, 37, 38, 39, 40};
    /**
     * Splash stage; each pass of case 8 raises it by one until it is 2.
     */
    private static int stage = -1;
    /**
     * Set when a hide came while screenState was 1; the next show then does nothing and showScreen
     * returns to the main menu.
     */
    private boolean pendingRedraw = false;
    private boolean visible = true;
    /**
     * Track held back while hidden and played on the next show; -1 for none.
     */
    private int pendingTrack = -1;
    /**
     * Page kept by a hide outside a game and put back by showMainMenu.
     */
    private PageView savedScreen = null;
    /**
     * 1 loading or in transition, 2 main menu, 3 game scene.
     */
    public int screenState = 1;
    public static boolean sceneLoaded = false;
    /**
     * Set by event 12 so the next resume (event 24) opens scene 33 in mode 4 instead of the saved
     * scene.
     */
    private static boolean exitRequested = false;
    public static boolean canContinue = false;
    public static boolean resumeFlag = false;
    public static GameState gameScreen = null;
    public static boolean soundOn = false;
    private boolean tracksLoaded = false;
    /**
     * Track per scene id, read by showScreen.
     */
    private static int[] soundIds = {34, 36, 37, 38, 36, 39, 38, 36, 37, 39, 38, 37, 36, 39, 34, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 39, 37, 37, -123, 37};
    private static final short[] infoIds = {20, -1, 32, 27, -1, 15, 16, 24, 12, 9, 17, -1, -1, 13};
    /**
     * Groups per scene id that loadSceneAssets loads besides infoIds; -1 entries are skipped.
     */
    private static final short[][] itemIds = {new short[]{2, 1, 14}, new short[]{4, 3, 14, 7, -1, 29}, new short[]{2, 1, 14, 29}, new short[]{4, 3, -1, 5}, new short[]{2, 1, 14, 7}, new short[]{2, 1, 33, 25}, new short[]{-1, 5, 6, 7, 18, 14, 4}, new short[]{-1, 5, 6, 7, 18, 11}, new short[]{5, 6, 7, 4}, new short[]{-1, 5, 6, 26, 7, 33}, new short[]{8, 7}, new short[]{8, 7}, new short[]{8, 7, 18}, new short[]{18, -1, 33, -1}, new short[]{1, 14, 10}, new short[]{5}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5, 29}, new short[]{5}, new short[]{5}, new short[]{5}, new short[]{5}, new short[]{-1, 4, 3, 5, 6, 7, 14}, new short[]{5, 6, 14}, new short[]{5, 7}};
    /**
     * Groups released by clearCaches; -1 entries are skipped.
     */
    private static final short[] cacheIds = {7, 1, 2, 5, 11, 6, 8, 3, 4, 12, 27, 15, 16, 24, 9, 13, 17, 22, 21, 23, 32, 25, 28, 29, 14, 18, 26, -1, 33, -1, 10, -1, 20, -1, -1};

    static {
        short[][] sArr = {new short[]{133, 157}, new short[]{157, 161}, new short[]{130, 132}, new short[]{-1, -1}, new short[]{162, 169}, new short[]{170, 170}, new short[]{-1, -1}, new short[]{133, 134}, new short[]{-1, -1}, new short[]{171, 172}, new short[]{-1, -1}, new short[]{-1, -1}, new short[]{-1, -1}, new short[]{184, 185}, new short[]{186, 203}, new short[]{104, 106}, new short[]{103, 103}, new short[]{107, 107}, new short[]{119, 123}, new short[]{115, 118}, new short[]{128, 128}, new short[]{109, 113}, new short[]{114, 114}, new short[]{129, 129}, new short[]{108, 108}, new short[]{127, 127}, new short[]{124, 126}, new short[]{124, 126}, new short[]{124, 126}, new short[]{-1, -1}, new short[]{175, 183}, new short[]{173, 174}};
        short[][] sArr2 = {new short[]{144, 148}, new short[]{149, 156}, new short[]{176, 182}, new short[]{78, 174}, new short[]{171, 171}, new short[]{110, 110}, new short[]{185, 185}, new short[]{78, 78}, new short[]{189, 203}, new short[]{189, 203}, new short[]{189, 203}, new short[]{189, 203}};
    }

    private MenuScreen buildLanguageMenu(int current) {
        // With current -1 the title and OK label are fixed strings instead of Strings texts, and
        // item 1 is left out.
        MenuScreen menu = new MenuScreen(current == -1 ? "Language" : Strings.getText(10), -1);
        menu.setItem(0, current == -1 ? "OK" : Strings.getText(0), 4, -1);
        if (current >= 0) {
            menu.setItem(1, Strings.getText(2), 1, 1);
        }
        String[] languages = Strings.getLanguages();
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.substring(0, 2);
        }
        for (int i = 0; i < languages.length; i++) {
            // An entry is a display name, optionally followed by ';' and a code; only the name is
            // shown.
            int sepAt = languages[i].indexOf(';');
            if (sepAt == -1) {
                sepAt = languages[i].length();
            }
            menu.append(new MenuItem(languages[i].substring(0, sepAt), menu.width, 3), -1);
            // The entry equal to current is selected. With no language yet, the first entry whose
            // code starts with the locale's first two letters is chosen, for example locale en-US
            // picks an entry ending in ";en". Setting current stops later matches.
            if (i == current || (sepAt < languages[i].length() && current == -1 && locale != null && languages[i].substring(sepAt + 1).startsWith(locale))) {
                menu.select(i);
                current = i;
            }
        }
        return menu;
    }

    public final void handleCommand(int type) {
        switch (type) {
            case 1:
                Sound.setOn(false);
                try {
                    // Any failure, such as no store, means no language, so message 3 opens the
                    // language menu; otherwise message 5 applies the stored one.
                    selectedLanguage = GameThread.readRecord("L")[0];
                } catch (Exception ex) {
                    selectedLanguage = -1;
                }
                GameThread.postMessage(selectedLanguage == -1 ? 3 : 5, this);
                Strings.load(30);
                Strings.load(19);
                // phase 4 lets events 6 and 7 know startup has reached this point. If their answer
                // already came (loadState 5 or more), the splash is started from here.
                synchronized (lock) {
                    phase = 4;
                    if (loadState >= 5) {
                        GameThread.postMessage(8, this);
                    }
                }
                Strings.load(31);
                MenuScreen.setListener(this);
                MenuScreen.softKeyLeft = 331;
                MenuScreen.softKeyRight = 332;
                GameState.initRecords();
                GameThread.deleteRecord("W");
                // canContinue says whether a saved game could be loaded; menu 0 hides item 0
                // without it.
                if (GameState.loadSaved()) {
                    canContinue = true;
                } else {
                    canContinue = false;
                }
                synchronized (lock) {
                    // Waits for the sound answer (events 6 or 7 set loadState 5); tracks load only
                    // after that, and only with sound on.
                    while (loadState <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (Sound.isOn()) {
                    loadTracks();
                }
                synchronized (lock) {
                    // phase 5 lets case 8 wake this thread when the last splash stage ends.
                    phase = 5;
                    while (loadState < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    showMainMenu();
                    // Polls until the render loop has switched to the menu; only then are groups
                    // 30 and 19, loaded at the start of this command, released.
                    while (!(GameThread.getCurrentPage() instanceof MenuScreen)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }
                    Strings.release(30);
                    Strings.release(19);
                }
                return;
            case 2:
                visible = false;
                // During loading the hide is only noted; showScreen and the next show act on
                // pendingRedraw.
                if (screenState == 1) {
                    pendingRedraw = true;
                    return;
                }
                pendingRedraw = false;
                // In a game, state is saved and savedScreen is cleared, so the show goes through
                // message 11. Elsewhere the current page is kept and restored on show.
                if (screenState == 3) {
                    // In a game the state is saved and, when loaded, reset.
                    GameState.saveState();
                    savedScreen = null;
                    if (GameState.mode == 4) {
                        GameState.depth = 0;
                        GameState.dirty = false;
                    }
                    if (GameState.loaded) {
                        GameState.reset();
                    }
                } else {
                    savedScreen = GameThread.getCurrentPage();
                }
                // No pending page means the render loop shows nothing while hidden.
                GameThread.setPendingPage(null);
                Sound.stopAll();
                return;
            case 3:
                visible = true;
                if (pendingTrack != -1) {
                    Sound.play(pendingTrack, -1);
                }
                // After a hide during loading the show ends here, once a held-back track has been
                // resumed.
                if (pendingRedraw) {
                    return;
                }
                GameState.phaseStep = 2;
                // A game is not resumed directly; message 11 leads to the event that clears caches
                // and shows the main menu.
                if (screenState == 3) {
                    GameThread.postMessage(11, this);
                    return;
                } else {
                    showMainMenu();
                    return;
                }
            case 4:
                Sound.stopAll();
                return;
            default:
                return;
        }
    }

    public final void onScreenEvent(int event, Object source) {
        MenuScreen menu = null;
        if (source instanceof MenuScreen) {
            menu = (MenuScreen) source;
        }
        switch (event) {
            case 2:
                soundOn = menu.getValue(menu.selected) == 1;
                Sound.setOn(soundOn);
                if (Sound.isOn()) {
                    // A loading transition covers track loading; then the same menu returns with
                    // track 34 playing.
                    GameThread.setPendingPage(Transition.create(-1));
                    loadTracks();
                    Sound.play(34, -1);
                    GameThread.setPendingPage(menu);
                    return;
                }
                return;
            case 3:
                GameThread.setPendingPage(buildLanguageMenu(selectedLanguage));
                return;
            case 4:
                // The selected menu index is the language index; a failed write only loses the
                // stored choice.
                selectedLanguage = menu.selected;
                try {
                    byte[] buffer = {(byte) selectedLanguage};
                    GameThread.writeRecord(buffer, "L");
                } catch (Exception ex) {
                }
                break;
            case 5:
                // Applies a stored language at startup without showing the language menu.
                break;
            case 6:
            case 7:
                // If startup has reached phase 4, stage starts at 0 and the fall-through shows
                // stage 1 at once. Otherwise it starts at -1, a plain stage 0 page is shown, and
                // startup posts 8 later to go on.
                synchronized (lock) {
                    soundOn = event == 6;
                    Sound.setOn(soundOn);
                    loadState = 5;
                    lock.notify();
                    stage = phase == 4 ? 0 : -1;
                }
                // falls through to advance the splash sequence
            case 8:
                // Stage 1 shows a splash for resource 330 on color 16777215 for 2000 ms; stage 2
                // shows a plain page for 199 on color 0 for 3000 ms. Stage 0 keeps the default
                // style and duration.
                if (stage < 2) {
                    loadState = 6;
                    stage++;
                    int[] resourceIds = {-1, 330, 199};
                    int[] colors = {16777215, 16777215, 0};
                    int[] durations = {0, 2000, 3000};
                    Transition splash;
                    if (stage == 1) {
                        splash = Transition.createSplash(resourceIds[stage], colors[stage]);
                    } else {
                        splash = Transition.createPlain(resourceIds[stage], colors[stage]);
                    }
                    if (stage > 0) {
                        splash.style = 8;
                        splash.duration = durations[stage];
                    }
                    GameThread.setPendingPage(splash);
                    return;
                }
                // After stage 2 the current transition's style becomes -1. loadState 7 wakes
                // startup if it waits in phase 5; otherwise startup sees 7 when it gets there.
                if (GameThread.getCurrentPage() instanceof Transition) {
                    ((Transition) GameThread.getCurrentPage()).style = -1;
                }
                synchronized (lock) {
                    loadState = 7;
                    if (phase == 5) {
                        lock.notify();
                    }
                }
                return;
            case 9:
                if (GameState.soundId >= 0) {
                    // Plays the track that showScreen stored.
                    Sound.play(GameState.soundId, GameState.soundLoops);
                    return;
                }
                return;
            case 10:
                GameThread.exitGame();
                return;
            case 11:
                ensureBaseScreen();
                clearCaches();
                showMainMenu();
                return;
            case 12:
                ensureBaseScreen();
                clearCaches();
                GameState.loadSaved();
                Sound.play(40, 1);
                GameState.target = -1;
                sceneLoaded = false;
                exitRequested = true;
                // Menu 6 follows; exitRequested makes the next resume open scene 33 in mode 4.
                GameThread.setPendingPage(MenuScreen.create(6));
                return;
            case 13:
                GameThread.postMessage(11, this);
                return;
            case 14:
                // Clears entry state and goes on as event 20, a new game.
                GameState.entryMode = 0;
                GameState.entryDone = false;
                GameState.stored = false;
                event = 20;
                // falls through to start a new game
            case 20:
            case 24:
                // New game (20) and resume (24) both drop scene and overlay data before loading.
                this.screenState = 1;
                canContinue = true;
                GameState.sceneData = null;
                GameState.overlayData = null;
                for (int i = 0; i < GameState.sceneItems.length; i++) {
                    GameState.sceneItems[i] = null;
                }
                for (int i = 0; i < GameState.overlayItems.length; i++) {
                    GameState.overlayItems[i] = null;
                }
                int sceneId;
                if (event == 20) {
                    sceneLoaded = false;
                    sceneId = 33;
                    // A new game deletes the S and W stores and starts at scene 33 with fresh
                    // records.
                    GameThread.deleteRecord("S");
                    GameThread.deleteRecord("W");
                    GameState.initRecords();
                } else {
                    // A resume reloads the save only when resumeFlag asks for it, and takes the
                    // saved scene unless exitRequested redirects to scene 33.
                    if (resumeFlag) {
                        GameState.loadSaved();
                        resumeFlag = false;
                    }
                    if (exitRequested) {
                        GameState.sceneId = 33;
                        GameState.mode = 4;
                        GameState.subMode = 4;
                        GameState.target = -1;
                        exitRequested = false;
                    }
                    sceneId = GameState.sceneId;
                }
                // sceneLoaded marks the scene as already loaded. Events 12, 15 and 20 clear it to
                // force loadScene.
                if (!sceneLoaded) {
                    GameState.loadScene(sceneId);
                    sceneLoaded = true;
                }
                // enterGame puts up a transition and builds the scene, then showScreen shows the
                // game page.
                enterGame(sceneId);
                showScreen(sceneId);
                return;
            case 15:
                GameThread.deleteRecord("S");
                GameThread.deleteRecord("W");
                GameState.initRecords();
                sceneLoaded = false;
                canContinue = false;
                // falls through to show the follow-up menu
            case 16:
                // Menu 2 when the S record exists, else the difficulty menu with item 1
                // preselected.
                if (GameState.hasRecord("S")) {
                    GameThread.setPendingPage(MenuScreen.create(2));
                    return;
                }
                this.screenState = 1;
                MenuScreen difficultyMenu = MenuScreen.create(8);
                difficultyMenu.select(1);
                GameThread.setPendingPage(difficultyMenu);
                return;
            case 17:
                // Events 17, 18 and 19 set choice 0, 1 or 2 and start a new game through message
                // 14.
                GameState.choice = 0;
                GameThread.postMessage(14, this);
                return;
            case 18:
                GameState.choice = 1;
                GameThread.postMessage(14, this);
                return;
            case 19:
                GameState.choice = 2;
                GameThread.postMessage(14, this);
                return;
            case 23:
                // Returns to the mode, sub-mode and scene that event 27 stored before going to
                // scene 33.
                if (GameState.stored) {
                    GameState.mode = GameState.savedMode;
                    GameState.subMode = GameState.savedSub;
                    GameState.sceneId = GameState.savedScene;
                    GameState.stored = false;
                }
                GameState.entryMode = 0;
                GameThread.postMessage(24, this);
                return;
            case 25:
                exitRequested = false;
                GameThread.postMessage(24, this);
                return;
            case 26:
                ensureBaseScreen();
                clearCaches();
                return;
            case 27:
                // Goes to scene 33 in mode 4 and stores the current mode, sub-mode and scene
                // first. The stored flag keeps a second call from overwriting them with scene 33;
                // event 23 restores them.
                this.screenState = 1;
                GameState.overlayData = null;
                for (int i = 0; i < GameState.overlayItems.length; i++) {
                    GameState.overlayItems[i] = null;
                }
                if (!GameState.stored) {
                    // The state is written only when a save buffer exists and no W record exists
                    // yet.
                    if (GameState.saveBuffer != null && !GameState.hasRecord("W")) {
                        GameState.writeState();
                    }
                    GameState.savedMode = GameState.mode;
                    GameState.savedSub = GameState.subMode;
                    GameState.savedScene = GameState.sceneId;
                    GameState.stored = true;
                    GameState.depth = 0;
                    GameState.dirty = false;
                }
                GameState.sceneId = 33;
                GameState.mode = 4;
                GameState.subMode = 4;
                GameState.entryMode = 1;
                GameState.tick = 0;
                GameState.valuesA[1] = 0;
                GameState.valuesB[1] = 0;
                GameState.valuesC[1] = 0;
                GameState.target = -1;
                GameState.loadScene(GameState.sceneId);
                enterGame(GameState.sceneId);
                GameState.entryDone = false;
                showScreen(GameState.sceneId);
                return;
            case 28:
                return;
            default:
                return;
        }
        // applies the selected language and moves on to the next menu
        Transition loading = Transition.create(-1);
        GameThread.setPendingPage(loading);
        // Group 0 is released and loaded again after setLanguage; sceneData is cleared as well.
        Strings.setLanguage(selectedLanguage);
        Strings.release(0);
        Strings.load(0);
        GameState.sceneData = null;
        // During startup (phase not 5) loadState 4 records the language as done and menu 3
        // follows; a later change from settings goes to menu 1.
        if (phase != 5) {
            synchronized (lock) {
                loadState = 3;
                loadState = 4;
                MenuScreen nextMenu = MenuScreen.create(3);
                GameThread.setPendingPage(nextMenu);
                // If a hide kept the loading page meanwhile, the next menu is kept instead, so a
                // show does not bring back the loading page.
                if (this.savedScreen == loading) {
                    this.savedScreen = nextMenu;
                    return;
                }
                return;
            }
        }
        MenuScreen nextMenu = MenuScreen.create(1);
        GameThread.setPendingPage(nextMenu);
        if (this.savedScreen == loading) {
            this.savedScreen = nextMenu;
        }
    }

    /**
     * Sets screenState to 1 and waits until the render loop shows a transition, so callers can
     * clear caches while a transition is current. Returns at once if a transition is already
     * current; needs the render loop running.
     */
    private void ensureBaseScreen() {
        this.screenState = 1;
        if (!(GameThread.getCurrentPage() instanceof Transition)) {
            GameThread.setPendingPage(Transition.create(-1));
            Sound.stopAll();
            while (!(GameThread.getCurrentPage() instanceof Transition)) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void populateMenu(MenuScreen menu, int id) {
        if (id == 0) {
            // Item 3 is hidden in these cases. Item 0 stays only when canContinue or sceneLoaded
            // is set, that is, after a saved game was loaded or a game was entered.
            if ((!GameState.enabledFlags[GameState.enabledIndex] || GameState.pendingTimer >= 0) && GameState.mode != 0 && GameState.mode != 4 && !GameState.loaded) {
                menu.hide(3);
            }
            if (!canContinue && !sceneLoaded) {
                menu.hide(0);
            }
            menu.select(0);
        }
        if (id == 1) {
            // Menu 1 gets a language entry at position 3, and item 0 shows the sound setting as 1
            // or 0.
            menu.append(new MenuItem(Strings.getText(10), menu.width, 3), 3);
            menu.setValue(0, Sound.isOn() ? 1 : 0);
        }
        if (id == 5) {
            menu.setLabel(0, Strings.format(26, new String[]{"v1.20"}));
        }
    }

    /**
     * Runs once per controller. Each group in trackIds is loaded, handed to Sound under the same
     * id, and released again.
     */
    private void loadTracks() {
        if (tracksLoaded) {
            return;
        }
        tracksLoaded = true;
        for (int i = 0; i < trackIds.length; i++) {
            int id = trackIds[i];
            if (id >= 0) {
                Strings.load(id);
                Sound.load((byte[]) Strings.getData(id), id);
                Strings.release(id);
            }
        }
    }

    /**
     * While hidden, the main track is deferred through pendingTrack and played by
     * handleCommand(3). A page kept by the hide is restored instead of building menu 0.
     */
    private void showMainMenu() {
        if (visible) {
            pendingTrack = -1;
            Sound.play(34, -1);
        } else {
            pendingTrack = 34;
        }
        if (savedScreen == null) {
            GameThread.setPendingPage(MenuScreen.create(0));
        } else {
            GameThread.setPendingPage(savedScreen);
            savedScreen = null;
        }
        // screenState 2 and a cleared pendingRedraw mark the main menu as reached.
        screenState = 2;
        pendingRedraw = false;
    }

    private void showScreen(int sceneId) {
        // A hide during loading abandons the scene: message 11 goes back to the main menu.
        if (pendingRedraw) {
            GameThread.postMessage(11, this);
            return;
        }
        GameState.prepare();
        if (visible) {
            // While hidden, soundDelay stays -1 and no track is chosen.
            GameState.soundDelay = -1;
            int soundId = soundIds[sceneId];
            // -123 leaves the scene without a track
            if (soundId < 0 && soundId != -123) {
                soundId = 36;
            }
            // The track is only stored here with loops -1 and a 1500 ms delay; event 9 plays what
            // is stored.
            if (soundId >= 0) {
                GameState.soundId = soundId;
                GameState.soundLoops = -1;
                GameState.soundDelay = 1500;
            }
        }
        // gameScreen is created by enterGame before this point.
        GameThread.setPendingPage(gameScreen);
        screenState = 3;
        refreshSoftKeys();
    }

    private void loadSceneAssets(int sceneId) {
        // subMode 3 loads the groups of the scene kind, skipping kinds 8 to 11, and sets
        // assetsDirty; subMode 4 loads three fixed groups; other sub-modes load infoIds plus the
        // scene's itemIds row.
        if (GameState.subMode == 3) {
            switch (GameState.sceneKind) {
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    int[] assets = GameState.sceneAssets[GameState.sceneKind];
                    for (int i = 0; i < assets.length; i++) {
                        if (assets[i] >= 0) {
                            Strings.load(assets[i]);
                        }
                    }
                    break;
            }
            GameState.assetsDirty = true;
            return;
        }
        if (GameState.subMode == 4) {
            Strings.load(28);
            Strings.load(15);
            Strings.load(13);
            return;
        }
        for (int i = 0; i < infoIds.length; i++) {
            if (infoIds[i] >= 0) {
                Strings.load(infoIds[i]);
            }
        }
        for (int i = 0; i < itemIds[sceneId].length; i++) {
            if (itemIds[sceneId][i] >= 0) {
                Strings.load(itemIds[sceneId][i]);
            }
        }
    }

    private void clearCaches() {
        // Drops both buffers and releases every cacheIds group; System.gc only asks the VM to
        // collect.
        GameState.bufferA = null;
        GameState.bufferB = null;
        for (int i = 0; i < cacheIds.length; i++) {
            if (cacheIds[i] >= 0) {
                Strings.release(cacheIds[i]);
            }
        }
        System.gc();
    }

    private void enterGame(int sceneId) {
        // Waits for a transition to be current before building, as ensureBaseScreen does but
        // without changing screenState. The game page object is created once and reused.
        GameThread.setPendingPage(Transition.create(-1));
        Sound.stopAll();
        while (!(GameThread.getCurrentPage() instanceof Transition)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        if (gameScreen == null) {
            gameScreen = new GameState();
        }
        loadSceneAssets(sceneId);
        GameState.build(sceneId);
    }

    public static final void refreshSoftKeys() {
        // Both keys are cleared first, so depth 0 outside mode 4 leaves no soft-key texts. Needs
        // gameScreen set.
        gameScreen.setText(null, 0);
        gameScreen.setText(null, 1);
        if (GameState.depth > 0) {
            gameScreen.setText(Strings.getText(3), 0);
        } else if (GameState.mode == 4) {
            gameScreen.setText(Strings.getText(0), 0);
            gameScreen.setText(Strings.getText(2), 1);
        }
    }
}
