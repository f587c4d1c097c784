package com.rallavex.tse.core.model.worker;

import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.List;

import lombok.Data;

/**
 * The tasks a worker is running.
 */
@Data
public class WorkerTaskStatus {

    private List<TaskExecutionContext> runningTasks;
}
