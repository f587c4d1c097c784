/*
 * One-shot gate: await blocks until startup is first called; later startup calls change nothing.
 */
package com.rallavex.tse.core.service.starmap;

import java.util.concurrent.CountDownLatch;

public class StarmapSchedulerLatch {

    private final CountDownLatch configLatch = new CountDownLatch(1);

    public void await() throws InterruptedException {
        configLatch.await();
    }

    public void startup() {
        configLatch.countDown();
    }
}
