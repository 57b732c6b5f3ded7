package com.gg.reader.api.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader's background loops. Threads are daemons, so an open reader never keeps the
 * process alive.
 */
public class ThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "reader-io");
        t.setDaemon(true);
        return t;
    });

    public static void run(Runnable task) {
        POOL.execute(task);
    }
}
