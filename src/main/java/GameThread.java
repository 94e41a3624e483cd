/*
 * Runs the program as numbered tasks, each on its own thread, that share static state. handleEvent
 * turns platform events into a small visibility state machine. Task 2 creates the canvas, starts
 * the render loop (0) and message loop (1), then runs the controller's startup. Task 3 confirms a
 * show after a delay, and task 4 stops the others and ends the MIDlet. Screens are switched
 * through setPendingPage, which only the render loop applies, and work is queued with postMessage,
 * which the message loop runs in order. The last three methods keep one byte array per record
 * store, in record 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameThread implements Runnable {
    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static MainController controller;
    public static PageView currentPage = null;
    private static PageView pendingPage = null;
    /**
     * Per-task status indexed by task id: 0 before startup, 1 stopped, 2 running, 3 asked to stop.
     * Loops run only while their entry is 2.
     */
    private static int[] taskStates = new int[5];
    private final int taskId;
    private static Vector messageQueue;
    private static int messageCounter = 0;
    private static int lastProcessed = 0;
    /**
     * Visibility state: 1 before startup, 2 shown, 3 hidden (both loops pause), 4 show waiting for
     * task 3, 5 show running, 6 hide arrived while a show waited, 7 exiting.
     */
    private static int state = 1;
    /**
     * Any value other than 1 makes handleEvent ignore codes 11 and 12.
     */
    public static int enabled = 1;

    /**
     * Each instance runs one task on a new thread, and callers keep no reference to it.
     */
    private GameThread(int id) {
        this.taskId = id;
        new Thread(this).start();
    }

    public static final void handleEvent(int code) {
        if ((code == 11 || code == 12) && enabled != 1) {
            return;
        }
        // Codes 2 and 3 return here, so the cases below are reached only through 12 (hide) and 11
        // (show).
        if (code == 3 || code == 2) {
            return;
        }
        // Example: 12 at state 2 hides and sets 3. Then 11 sets 4 and starts task 3. If another 12
        // comes within its 700 ms, the state becomes 6 and task 3 returns it to 3. A further 11 in
        // that time puts it back to 4, so the show still happens.
        switch (code) {
            case 2:
            case 12:
                if (state == 2) {
                    controller.handleCommand(2);
                    state = 3;
                    return;
                }
                if (state == 4) {
                    state = 6;
                    return;
                }
                return;
            case 3:
            case 11:
                if (state == 3) {
                    state = 4;
                    new GameThread(3);
                    return;
                }
                if (state == 6) {
                    state = 4;
                }
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return;
            case 1:
                new GameThread(2);
                return;
        }
    }

    /**
     * Ids rise by one per call, so a caller can keep the returned id and poll isProcessed.
     * messageQueue is created by task 2, so this needs startup to have run.
     */
    public static final int postMessage(int type, Object data) {
        messageCounter++;
        Object[] args = new Object[3];
        args[0] = new Integer(type);
        args[1] = new Integer(messageCounter);
        args[2] = data;
        messageQueue.addElement(args);
        return messageCounter;
    }

    /**
     * Relies on the message loop taking messages in queue order and recording each id after
     * dispatch.
     */
    public static final boolean isProcessed(int id) {
        if (id <= lastProcessed) {
            return true;
        }
        return false;
    }

    /**
     * Only recorded here; the render loop makes it current on its next pass, so callers that need
     * the switch poll getCurrentPage.
     */
    public static final void setPendingPage(PageView page) {
        pendingPage = page;
    }

    public static final PageView getCurrentPage() {
        return currentPage;
    }

    public static final void exitGame() {
        // 7 is not 3, so paused loops resume and can see the stop request that task 4 sets.
        state = 7;
        new GameThread(4);
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            synchronized (taskStates) {
                // A task already told to stop returns at once and leaves its entry at 3.
                if (taskStates[this.taskId] == 3) {
                    return;
                }
                taskStates[this.taskId] = 2;
            }
            if (this.taskId == 2) {
                // startup: create the canvas and start the render and message threads
                messageQueue = new Vector(5);
                canvas = new GameCanvas();
                Display.getDisplay(midlet).setCurrent(canvas);
                Resources.init();
                // Every entry, this task's own included, becomes 1 before the loops start; each
                // loop then sets its own entry to 2.
                for (int i = 0; i < taskStates.length; i++) {
                    taskStates[i] = 1;
                }
                new GameThread(0);
                new GameThread(1);
                // controller is assigned before state becomes 2, because from state 2 on
                // handleEvent calls it.
                controller = Resources.createController();
                state = 2;
                controller.handleCommand(1);
            } else if (this.taskId == 3) {
                // Only if state is still 4 after the delay is the page shown; a hide that came in
                // between leaves it hidden with state 3.
                Thread.sleep(700L);
                if (state == 4) {
                    state = 5;
                    try {
                        controller.handleCommand(3);
                    } catch (Throwable t) {
                    }
                    // Back to 2 even when handleCommand(3) threw, so later events still work.
                    state = 2;
                } else {
                    state = 3;
                }
            } else if (this.taskId == 4) {
                // shutdown: stop running tasks and wait briefly for them to finish
                try {
                    synchronized (taskStates) {
                        for (int i = 0; i < taskStates.length; i++) {
                            if (taskStates[i] == 2) {
                                taskStates[i] = 3;
                            }
                        }
                    }
                    try {
                        controller.handleCommand(4);
                    } catch (Throwable t) {
                    }
                    // This task's own entry was just set to 3 above; resetting it lets the wait
                    // below count only the other tasks.
                    taskStates[4] = 1;
                    boolean alive = true;
                    long shutdownStart = System.currentTimeMillis();
                    // Polls every 100 ms for at most 1500 ms; alive ends up true when any entry is
                    // not 1, so the MIDlet is destroyed once every task has stopped or time runs
                    // out.
                    while (alive && System.currentTimeMillis() - shutdownStart < 1500) {
                        alive = false;
                        for (int i = 0; i < taskStates.length; i++) {
                            alive = (!alive && taskStates[i] == 1) ? false : true;
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable t) {
                }
                midlet.notifyDestroyed();
            } else if (this.taskId == 0) {
                // render loop: ticks the current page and switches to the pending one
                long lastFrameTime = System.currentTimeMillis();
                while (taskStates[this.taskId] == 2) {
                    while (state == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (currentPage != null) {
                        canvas.update();
                        long frameDelta = System.currentTimeMillis() - lastFrameTime;
                        // One long pause is passed on as at most 500 ms: a 2000 ms gap reaches
                        // onTick as 500.
                        if (frameDelta > 500) {
                            frameDelta = 500;
                        }
                        lastFrameTime = System.currentTimeMillis();
                        currentPage.onTick((int) frameDelta);
                    } else {
                        // Keeps the timestamp current while no page is shown, so the next page's
                        // first tick is small.
                        lastFrameTime = System.currentTimeMillis();
                    }
                    // The only place pages switch. The new page's two soft-key texts (null with no
                    // page) and its selection go to the canvas, then its update runs once.
                    if (currentPage != pendingPage) {
                        currentPage = pendingPage;
                        for (int i = 0; i < 2; i++) {
                            String text = null;
                            if (currentPage != null) {
                                text = currentPage.texts[i];
                            }
                            canvas.setText(text, i);
                        }
                        if (currentPage != null) {
                            canvas.selection = currentPage.selection;
                            currentPage.update();
                        }
                    }
                    Thread.yield();
                }
            } else if (this.taskId == 1) {
                // message loop: dispatches queued messages in order
                while (taskStates[this.taskId] == 2) {
                    while (state == 3) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!messageQueue.isEmpty()) {
                        Object[] message = (Object[]) messageQueue.firstElement();
                        // Removed before dispatch, so a message that fails is not run again.
                        messageQueue.removeElementAt(0);
                        try {
                            int command = ((Integer) message[0]).intValue();
                            Resources.dispatch(command, message[2]);
                        } catch (Throwable t) {
                        }
                        // Recorded even when dispatch threw, so isProcessed still turns true for
                        // that id.
                        lastProcessed = ((Integer) message[1]).intValue();
                    }
                    Thread.yield();
                }
            }
        } catch (Throwable t) {
            // A render or message loop that fails while still wanted is restarted after 200 ms
            // under the same id; returning skips the reset below, so its entry stays 2.
            if (taskStates[this.taskId] == 2 && (this.taskId == 0 || this.taskId == 1)) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                new GameThread(this.taskId);
                return;
            }
        }
        synchronized (taskStates) {
            taskStates[this.taskId] = 1;
        }
    }

    public static final byte[] readRecord(String key) throws Exception {
        RecordStore database = null;
        try {
            // Opened without creating, so a missing store throws, and an empty one throws too;
            // callers treat any exception as no stored value. The store is closed in every case.
            database = RecordStore.openRecordStore(key, false);
            if (database == null || database.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return database.getRecord(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (database != null) {
                    database.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static final void writeRecord(byte[] data, String key) throws Exception {
        RecordStore database = null;
        try {
            database = RecordStore.openRecordStore(key, true);
            // A new store gets an empty record first so that record 1 exists for setRecord.
            if (database.getNumRecords() < 1) {
                database.addRecord(null, 0, 0);
            }
            database.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (database != null) {
                    database.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Errors such as a missing store are ignored, so deleting twice does no harm.
     */
    public static final void deleteRecord(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Exception ex) {
        }
    }
}
