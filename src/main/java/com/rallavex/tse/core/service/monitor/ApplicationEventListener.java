/*
 * Maps Spring lifecycle events onto the process state in Monitor: the ready event sets the run
 * state and the context-closed event sets the stopped state.
 */
package com.rallavex.tse.core.service.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class ApplicationEventListener implements ApplicationListener<ApplicationEvent> {

    private static final Logger log = LoggerFactory.getLogger(ApplicationEventListener.class);

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {

        if (applicationEvent instanceof ApplicationReadyEvent) {
            log.info("服务启动成功..........");
            // Setting the run state also wakes every thread blocked in Monitor.threadWait.
            Monitor.setState(Monitor.STATE_RUN);
        }

        if (applicationEvent instanceof ContextClosedEvent) {
            log.info("服务正在关闭..........");
            Monitor.setState(Monitor.STOPPED_STATE);
        }
    }
}
