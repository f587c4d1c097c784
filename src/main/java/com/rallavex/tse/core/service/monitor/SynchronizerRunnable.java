/*
 * A periodic task together with its schedule. MonitorExecutor uses intervalTime and timeUnit as
 * both the initial delay and the fixed delay, and these default to one minute.
 */
package com.rallavex.tse.core.service.monitor;

import java.util.concurrent.TimeUnit;

/**
 *  定时同步任务
 */
@FunctionalInterface
public interface SynchronizerRunnable {

    /**
     * 执行
     */
    void run();


    /**
     * 1 min
     * @return 间隔
     */
    default long intervalTime() {
        return 1;
    }

    /**
     *
     * @return 时间单位
     */
    default TimeUnit timeUnit() {
        return TimeUnit.MINUTES;
    }


}
