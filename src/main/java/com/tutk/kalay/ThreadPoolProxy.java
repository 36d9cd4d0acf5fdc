/*
 * Wraps one ThreadPoolExecutor whose keep-alive the constructor reads in milliseconds. submit
 * hands each Runnable to it and returns the Future, which the caller can use to wait on or cancel
 * the task.
 */
package com.tutk.kalay;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks on a small pool of background threads.
 */
public class ThreadPoolProxy {
    private ThreadPoolExecutor mExecutor;

    public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        // Tasks wait in an unbounded queue, so the pool runs at most corePoolSize threads.
        mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public Future<?> submit(Runnable task) {
        return mExecutor.submit(task);
    }
}
