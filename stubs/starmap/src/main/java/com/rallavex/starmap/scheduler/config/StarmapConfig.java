/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.config;

import com.rallavex.starmap.common.message.MessageChannel;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.service.config.ServiceProperties;
import com.rallavex.starmap.service.config.TaskProperties;

import lombok.Data;

/** The framework's settings, as the configurers leave them. */
@Data
public class StarmapConfig {
    private ServiceProperties serviceProperties = new ServiceProperties();
    private TaskProperties taskProperties = new TaskProperties();
    /** where published tasks go */
    private MessageChannel<TaskExecutionContext> messageChannel;
}
