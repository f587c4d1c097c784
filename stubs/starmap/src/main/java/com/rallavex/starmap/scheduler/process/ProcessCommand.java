/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.process.command.CommandType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProcessCommand {
    /** for RUN_PROCESS, the id of a process instance already saved; null creates one */
    private Long id;
    private CommandType commandType;
    private String operator;
    private String tenantId;
    private TaskScheduleType triggerType;
    private Object commandParam;
}
