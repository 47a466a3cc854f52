package com.valrelia.android.pay.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the submitted threads' work one after another on a single worker thread.
 */
public class TaskQueue {

    private static final TaskQueue instance = new TaskQueue();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        return instance;
    }

    public void submit(Thread task) {
        worker.execute(task);
    }
}
