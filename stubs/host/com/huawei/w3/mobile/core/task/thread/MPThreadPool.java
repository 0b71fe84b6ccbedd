/*
 * Stand-in for the host framework: a fixed-size pool of worker threads.
 */
package com.huawei.w3.mobile.core.task.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MPThreadPool {

    private final ExecutorService executor;

    public MPThreadPool(int size) {
        executor = Executors.newFixedThreadPool(size);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
