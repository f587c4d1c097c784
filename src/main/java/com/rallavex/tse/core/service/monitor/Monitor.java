/*
 * Keeps a process-wide state code in an atomic integer and offers predicates over it, plus a
 * static handle to the SystemMonitor installed at startup. The state starts at 0, which isStarting
 * reads as starting. Setting the run state wakes every thread parked in threadWait on the shared
 * lock object, so callers can block until the service is running.
 */
package com.rallavex.tse.core.service.monitor;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Monitor {
    private static final Logger log = LoggerFactory.getLogger(Monitor.class);

    public static final int STATE_RUN = 1;


    public static final int STOPPED_STATE = 2;


    public static final int BUSY_STATE = 3;
    /**
     * Lock and wait object for threadWait; setState notifies on it only for the run state, so a
     * move from busy back to run also releases waiters.
     */
    private static final Object SENTRY = new Object();

    /**
     * Assigned by MonitorExecutor.start, and null until then.
     */
    private static SystemMonitor SYSTEM_MONITOR;

    static void setSystemMonitor(SystemMonitor systemMonitor) {
        Monitor.SYSTEM_MONITOR = systemMonitor;
    }

    public static SystemMonitor getSystemMonitor() {
        return SYSTEM_MONITOR;
    }

    private static final AtomicInteger STATE = new AtomicInteger(0);


    public static boolean isStopped() {
        return STATE.get() == STOPPED_STATE;
    }

    public static boolean isRunning() {
        return STATE.get() == STATE_RUN;
    }
    public static boolean isStarting() {
        return STATE.get() == 0;
    }

    public static boolean isBusy() {
        return STATE.get() == BUSY_STATE;
    }

    public static void setState(int stateVal) {
        Monitor.STATE.set(stateVal);
        if (stateVal == STATE_RUN) {
            synchronized (SENTRY) {
                SENTRY.notifyAll();
            }
        }
    }


    public static void threadWait() {
        synchronized (SENTRY) {
            try {
                // Blocks until the run state is set, or returns at once when it already is; an
                // interrupt is logged and kept on the thread, and the method then returns.
                while (!isRunning()) {
                    SENTRY.wait();
                }
            } catch (InterruptedException e) {
                log.error("interrupted",e);
                Thread.currentThread().interrupt();
            }
        }
    }

}
