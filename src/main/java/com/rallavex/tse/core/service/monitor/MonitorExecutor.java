/*
 * Runs the SystemMonitor's synchronizer on a one-thread scheduler as a Spring SmartLifecycle bean.
 * start installs the SystemMonitor into Monitor's static slot and schedules the task, and stop
 * shuts the scheduler down. isRunning reports a flag that only those two calls set.
 */
package com.rallavex.tse.core.service.monitor;

import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * 巡检 资源，状态变更
 **/
@Component
public class MonitorExecutor implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(MonitorExecutor.class);

     /**
      * With one worker thread, runs never overlap, and with a fixed delay each run starts one
      * interval after the previous run ends.
      */
     private final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, new TseDefaultThreadFactory("MonitorExecutor"));

    @Resource
    private SystemMonitor systemMonitor;
    private volatile boolean isRunning = false;


    /**
     *  资源巡检定时器
     */
    private void registerMonitor() {
        SynchronizerRunnable systemSynchronizer = systemMonitor.getSynchronizer();
        scheduledExecutorService.scheduleWithFixedDelay(() -> {
            try {
                systemSynchronizer.run();
            } catch (Throwable throwable) {
                log.error("错误:",throwable);
            }
        }, systemSynchronizer.intervalTime(), systemSynchronizer.intervalTime(), systemSynchronizer.timeUnit());
        log.info("register SynchronizerRunnable schedule");

    }


    @Override
    public void start() {
        Monitor.setSystemMonitor(systemMonitor);
        registerMonitor();
        isRunning = true;
    }

    @Override
    public void stop() {
        scheduledExecutorService.shutdown();
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

}
