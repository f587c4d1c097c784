/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class CommandPublisher {
    @Resource
    private ProcessExecutor processExecutor;

    public void publishCommand(ProcessCommand command) {
        processExecutor.handle(command);
    }
}
