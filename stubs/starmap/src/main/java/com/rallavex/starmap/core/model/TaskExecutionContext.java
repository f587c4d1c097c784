/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** Everything one run of a task carries; stored as JSON while the run lasts. */
@Data
public class TaskExecutionContext implements Serializable {
    /** id of the stored context */
    private Long id;
    private Long taskId;
    private Long taskInstanceId;
    private String taskType;
    private Task task;
    private TaskInstance taskInstance;
    private TaskParams params = new TaskParams();
    private Map<String, Object> options = new HashMap<>();
    private List<Long> processInstanceIds = new ArrayList<>();
    private Date lastCheckTime;

    @Data
    public static class TaskParams implements Serializable {
        /** process instance id -> the params of that process run */
        private Map<String, Map<String, Object>> processParams = new HashMap<>();
        private Map<String, Object> customParams = new HashMap<>();
    }
}
