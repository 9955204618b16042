/*
 * Builds one ThreadPoolExecutor on the first execute and runs every task on it; execute is
 * synchronized so that concurrent first calls build only one pool.
 */
package com.app.devlib.util.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor of the given sizes, created on first use.
 */
public class ThreadPoolProxy {
    private ThreadPoolExecutor executor;
    private final int corePoolSize;
    private final int maxPoolSize;

    public ThreadPoolProxy(int corePoolSize, int maxPoolSize) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
    }

    public synchronized void execute(Runnable task) {
        if (executor == null) {
            // The queue is unbounded, so once corePoolSize threads are busy, new tasks wait in the
            // queue rather than starting more threads.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        executor.execute(task);
    }
}
