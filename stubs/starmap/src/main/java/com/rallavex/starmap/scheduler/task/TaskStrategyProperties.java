/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.service.config.TaskProperties;

public class TaskStrategyProperties {
    private final TaskProperties taskProperties;

    public TaskStrategyProperties(TaskProperties taskProperties) {
        this.taskProperties = taskProperties;
    }

    /** The task's own threshold when its strategy sets one, else the default. */
    public long getStopThresholdSecond(Task task) {
        if (task.getStrategyConfig() != null && task.getStrategyConfig().getStopThresholdSecond() != null) {
            return task.getStrategyConfig().getStopThresholdSecond();
        }
        return taskProperties.getStopThresholdSecond();
    }
}
