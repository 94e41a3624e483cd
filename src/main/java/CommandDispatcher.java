// ----------------------------------------------------------------------
// CommandDispatcher -- what WorkerThread's workers call into
//
//   init     -- init worker, once, before the first screen: readies the resources
//   create   -- init worker: builds the controller (WorkerThread.controller)
//   dispatch -- event worker: runs one queued command
// ----------------------------------------------------------------------
public final class CommandDispatcher {

    public static final void init() {
        StringResources.init();
    }

    public static final GameFlow create() {
        return new GameFlow();
    }

    /**
     * May block (the controller waits for screens); only the event worker calls it.
     */
    public static final void dispatch(int type, Object data) {
        WorkerThread.controller.handleCommand(type, data);
    }
}
