/*
 * Runs the report tasks in order on one background thread.
 */
package net.rentarex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReportManager {

    private static final ReportManager sInstance = new ReportManager();
    /**
     * A single daemon thread runs the tasks one at a time in submission order. Being a daemon, it
     * doesn't keep the process alive, so queued reports may not run at exit.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ReportManager");
        thread.setDaemon(true);
        return thread;
    });

    public static ReportManager getInstance() {
        return sInstance;
    }

    public void submit(ReportTask task) {
        // Only queues the task and returns at once.
        mExecutor.execute(task);
    }
}
