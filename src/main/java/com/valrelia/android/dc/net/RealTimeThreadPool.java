/*
 * Makes one shared executor of three threads on the first getInstance call and runs every
 * submitted task on it; tasks beyond three wait in the fixed pool's unbounded queue, in order.
 */
package com.valrelia.android.dc.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collector's worker threads: a small fixed pool of daemon threads for requests and cache
 * work.
 */
public class RealTimeThreadPool {
    private static final int THREADS = 3;
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * pool.
     */
    private static volatile RealTimeThreadPool instance;

    private final ExecutorService executor;

    private RealTimeThreadPool() {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Threads are named dc-worker-1 to dc-worker-3 in the order they are created.
                Thread thread = new Thread(runnable, "dc-worker-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive, so queued tasks may not run when it
                // exits.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static RealTimeThreadPool getInstance() {
        if (instance == null) {
            synchronized (RealTimeThreadPool.class) {
                if (instance == null) {
                    instance = new RealTimeThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
