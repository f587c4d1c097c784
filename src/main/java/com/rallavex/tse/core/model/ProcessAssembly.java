package com.rallavex.tse.core.model;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;

import java.util.List;

import lombok.Data;

/**
 * A process with its tasks, their relations and its schedule, created or updated as one.
 */
@Data
public class ProcessAssembly {

    private TaskProcess process;

    private List<Task> tasks;

    private List<TaskGuidRelation> taskRelations;

    private ScheduleConfig scheduleConfig;
}
