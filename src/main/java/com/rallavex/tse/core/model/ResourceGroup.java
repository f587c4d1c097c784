package com.rallavex.tse.core.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A resource group: which tasks it takes (ruleConfig) and how they run (scheduleConfig). Deleted
 * groups are kept with isDelete set.
 */
@Data
public class ResourceGroup {

    private Long id;

    private String tenantId;

    private String name;

    private String description;

    /**
     * Groups are tried in ascending order of this value.
     */
    private Integer matchPriority;

    private RuleConfig ruleConfig;

    private ScheduleConfig scheduleConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    private Date gmtDelete;

    private Boolean isDelete;

    /**
     * What a task must match to enter the group; an empty rule matches nothing.
     */
    @Data
    public static class RuleConfig {

        private String guidRegex;

        private String workspaceRegex;

        private List<DataPropertyRegex> dataPropertyRegexes;

        private String taskType;

        /**
         * An Aviator expression over the task's data.
         */
        private String ruleEvalExpr;
    }

    /**
     * A regex on one property of the task's data.
     */
    @Data
    public static class DataPropertyRegex {

        private String name;

        private String regex;
    }

    @Data
    public static class ScheduleConfig {

        /**
         * Handed to the task's execution options.
         */
        private Map<String, Object> customParam;

        /**
         * The most tasks of the group executing at once.
         */
        private Integer rateLimit;
    }
}
