package com.rallavex.tse.common.util.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ...; the threads are not daemons.
 */
public class TseDefaultThreadFactory implements ThreadFactory {

    private final String name;

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public TseDefaultThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(false);
        return thread;
    }
}
