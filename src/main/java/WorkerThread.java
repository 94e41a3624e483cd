/*
 * Runs the application on five worker threads that share static fields: threadStates (locked on
 * itself), the command queue, the current and pending screens, and phase. The init worker builds
 * the canvas, starts the renderer and event workers, creates the controller and then runs startup
 * on its own thread. The renderer ticks the current screen and swaps in whatever setScreen last
 * recorded. The event worker takes queued commands in arrival order, hands them to
 * CommandDispatcher and records their ids for isProcessed. phase tracks suspend and resume (2
 * running, 3 paused, 4 waiting on the timeout, 5 resuming, 6 paused again during the wait, 7
 * shutting down), and the RecordStore helpers keep one record per named store.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// ----------------------------------------------------------------------
// WorkerThread -- five workers, selected by threadId
//
// Threads:
//   0 (Renderer)  -- canvas repaint + screen update, frame delta capped at 500ms
//   1 (Event)     -- runs queued commands through CommandDispatcher
//   2 (Init)      -- one-time application setup (Display, canvas, dispatcher)
//   3 (Timeout)   -- waits 700ms, then resumes the controller if still in phase 4
//   4 (Shutdown)  -- stops all workers, waits up to 1500ms, destroys the MIDlet
//
// Worker states in threadStates:
//   1 == stopped, 2 == running, 3 == stop requested
// ----------------------------------------------------------------------
public final class WorkerThread implements Runnable {
    /**
     * Created by CommandDispatcher.create on the init worker; it receives the lifecycle
     * transitions and the startup call.
     */
    public static GameFlow controller;
    /**
     * Must be set before advancePhase(1), because the init worker passes it to Display.getDisplay.
     */
    public static MIDlet midlet;
    private final int threadId;
    /**
     * Only the renderer assigns this, so a setScreen shows up in getScreen only after the
     * renderer's next loop.
     */
    static Menu currentScreen = null;
    private static Menu pendingScreen = null;
    private static int[] threadStates = new int[5]; // 0=unused, 1=STOPPED, 2=RUNNING, 3=STOPPING
    public static GameCanvas canvas;
    /**
     * Created by the init worker; enqueueCommand needs that to have happened.
     */
    private static Vector commandQueue;
    private static int commandCounter = 0; // monotonic command ID generator
    /**
     * Holds the id of the last dispatched command. Ids grow by one per enqueue and run in order,
     * so isProcessed needs only a comparison.
     */
    private static int lastProcessedId = 0;
    /**
     * Holds the current phase (2 running, 3 paused, 4 waiting on the timeout, 5 resuming, 6 paused
     * again during the wait, 7 shutting down); the renderer and event workers idle while it is 3.
     */
    private static int phase = 1;

    /**
     * When this is not 1, advancePhase ignores transitions 11 and 12.
     */
    public static int active = 1;

    /**
     * Each instance is the Runnable of its own thread, started immediately; threadId selects which
     * worker loop it runs.
     */
    private WorkerThread(int id) {
        this.threadId = id;
        new Thread(this).start();
        return;
    }

    /**
     * Transition 3 skips the if block and transition 2 returns early, so only 1, 11 and 12 have an
     * effect here.
     */
    public static final void advancePhase(int transition) {
        if ((transition == 11 || transition == 12) && active != 1) {
            return;
        }
        if (transition != 3) {
            if (transition == 2) return;
            switch (transition) {
                case 1: // start the init worker
                    new WorkerThread(2);
                    return;
                case 2:
                case 12:
                    // A suspend while running notifies the controller and pauses the workers. A
                    // suspend during the resume wait sets phase 6, so the timeout does not resume.
                    if (phase == 2) {
                        controller.onStateChange(2);
                        phase = 3;
                    } else if (phase == 4) {
                        phase = 6;
                    }
                    break;
                case 3: // start the timeout worker
                case 11:
                    // A resume from paused starts the 700 ms timeout worker. A resume from phase 6
                    // restores phase 4, so the timeout already running will resume.
                    if (phase == 3) {
                        phase = 4;
                        new WorkerThread(3);
                    } else if (phase == 6) {
                        phase = 4;
                    }
                    break;
            }
        }
    }

    /**
     * Each entry holds the type, a new id and the data. The returned id can be passed to
     * isProcessed.
     */
    public static final int enqueueCommand(int type, Object data) {
        commandCounter++;
        Object[] entry = new Object[3];
        entry[0] = new Integer(type);
        entry[1] = new Integer(commandCounter);
        entry[2] = data;
        commandQueue.addElement(entry);
        return commandCounter;
    }

    public static final boolean isProcessed(int commandId) {
        // For example, if enqueue returned 7 and lastProcessedId is 7 or higher, the command has
        // run.
        if (commandId <= lastProcessedId) return true;
        return false;
    }

    /**
     * Only records the screen; the renderer swaps it in on its next loop.
     */
    public static final void setScreen(Menu screen) {
        pendingScreen = screen;
        return;
    }

    public static final Menu getScreen() {
        return currentScreen;
    }

    /**
     * Phase 7 is not 3, so the renderer and event workers keep looping until the shutdown worker
     * asks them to stop.
     */
    public static final void startShutdown() {
        phase = 7;
        new WorkerThread(4); // shutdown thread
    }

    public final void run() {
        try {
            synchronized (threadStates) {
                // A stop requested before the thread started makes it exit at once, leaving its
                // state unchanged.
                if (threadStates[threadId] == 3) {
                    return;
                }
                threadStates[threadId] = 2; // RUNNING
            }

            if (threadId == 2) {
                // Initialization thread: set up Display, canvas, dispatcher
                commandQueue = new Vector(5);
                canvas = new GameCanvas();
                Display.getDisplay(midlet).setCurrent(canvas);
                // The canvas size is shared with all screens through the Menu statics.
                Menu.screenWidth = canvas.getWidth();
                Menu.screenHeight = canvas.getHeight();
                CommandDispatcher.init();
                // All slots are marked stopped, including the init worker's own, before the
                // renderer and event workers start and mark themselves running.
                for (int i = 0; i < 5; i++) {
                    threadStates[i] = 1; // STOPPED
                }
                new WorkerThread(0);
                new WorkerThread(1);
                controller = CommandDispatcher.create();
                // Phase 2 is set before startup, which then runs on this init thread and blocks
                // until the intro ends.
                phase = 2;
                controller.onStateChange(1);
            } else if (threadId == 3) {
                // Timeout worker
                Thread.sleep(700L);
                if (phase == 4) {
                    phase = 5;
                    try {
                        // Exceptions from resume are ignored so that phase still returns to 2.
                        controller.onStateChange(3);
                    } catch (Throwable t) {}
                    phase = 2;
                } else {
                    // Any phase other than 4 when the timer ends, such as 6, leaves the workers
                    // paused in phase 3.
                    phase = 3;
                }
            } else if (threadId == 4) {
                // Shutdown worker
                try {
                    synchronized (threadStates) {
                        // Only running workers are asked to stop; their loops see the change on
                        // their next check.
                        for (int i = 0; i < 5; i++) {
                            if (threadStates[i] == 2) {
                                threadStates[i] = 3; // request stop
                            }
                        }
                    }
                    try {
                        controller.onStateChange(4);
                    } catch (Throwable t) {}
                    // The shutdown worker marks its own slot stopped so the wait below depends
                    // only on the other workers.
                    threadStates[4] = 1; // self reported STOPPED
                    boolean waiting = true;
                    long shutdownStart = System.currentTimeMillis();
                    // Polls every 100 ms until every slot reads 1 or 1500 ms have passed; the
                    // MIDlet is destroyed either way.
                    while (waiting && System.currentTimeMillis() - shutdownStart < 1500L) {
                        waiting = false;
                        for (int i = 0; i < 5; i++) {
                            waiting = waiting || threadStates[i] != 1;
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {}
                    }
                } catch (Throwable t2) {}
                midlet.notifyDestroyed();
            } else if (threadId == 0) {
                // Renderer thread
                long lastFrameTime = System.currentTimeMillis();
                while (threadStates[threadId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {}
                    }
                    if (currentScreen != null) {
                        // Repaints only while the canvas is the displayed item.
                        if (Display.getDisplay(midlet).getCurrent() == canvas) {
                            canvas.repaint();
                            if (Display.getDisplay(midlet).getCurrent() == canvas) {
                                canvas.serviceRepaints();
                            }
                        }
                        long frameDelta;
                        // A long gap is clamped, for example 800 ms becomes 500, so screens never
                        // tick by more than 500.
                        if ((frameDelta = System.currentTimeMillis() - lastFrameTime) > 500L) {
                            frameDelta = 500L; // cap at 500ms
                        }
                        lastFrameTime = System.currentTimeMillis();
                        currentScreen.tick((int)frameDelta);
                    } else {
                        lastFrameTime = System.currentTimeMillis();
                    }
                    // The swap happens after the tick, copying the new screen's two labels and
                    // selection to the canvas before its update call.
                    if (currentScreen != pendingScreen) {
                        currentScreen = pendingScreen;
                        for (int s = 0; s < 2; s++) {
                            canvas.setLabel(
                                currentScreen != null ? currentScreen.labels[s] : null,
                                s);
                        }
                        if (currentScreen != null) {
                            canvas.selection = currentScreen.selection;
                            currentScreen.update();
                        }
                    }
                    Thread.yield();
                }
            } else if (threadId == 1) {
                // Event worker -- processes command queue
                while (threadStates[threadId] == 2) {
                    while (phase == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {}
                    }
                    // One command is handled per loop pass, oldest first.
                    if (!commandQueue.isEmpty()) {
                        Object[] queueEntry = (Object[]) commandQueue.firstElement();
                        commandQueue.removeElementAt(0);
                        try {
                            // A throwing command is swallowed and its id is still recorded, so
                            // isProcessed reports it done.
                            CommandDispatcher.dispatch(((Integer) queueEntry[0]).intValue(), queueEntry[2]);
                        } catch (Throwable t) {}
                        lastProcessedId = ((Integer) queueEntry[1]).intValue();
                    }
                    Thread.yield();
                }
            }
        } catch (Throwable t) {
            // Renderer and event workers restart themselves after a failure
            if (threadStates[threadId] == 2
                    && (threadId == 0 || threadId == 1)) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {}
                new WorkerThread(threadId);
                return;
            }
        }
        synchronized (threadStates) {
            threadStates[threadId] = 1; // STOPPED
        }
    }

    // ------------------------------------------------------------------
    // RecordStore helpers
    // ------------------------------------------------------------------
    public static final byte[] readRecord(String key) throws Exception {
        // Returns record 1 of the named store. A missing or empty store raises an exception, and
        // the store is closed whenever it was opened.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            if (store == null || store.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return store.getRecord(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    public static final void writeRecord(byte[] data, String key)
            throws Exception {
        RecordStore store = null;
        try {
            // Creates the store if needed and adds an empty record when it has none, so that
            // record 1 can always be overwritten.
            store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() < 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    public static final void deleteRecord(String key) {
        try {
            // Errors such as a missing store are ignored.
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {}
    }
}
