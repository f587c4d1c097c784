/*
 * Carries a task's id, process, tenant and workspace, its type, free-form data and plugin config
 * maps, and its strategy config. Lombok generates the accessors and equals.
 */
package com.rallavex.tse.core.model;

import com.rallavex.starmap.core.model.StrategyConfig;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * A task as the program's callers see it; mirrors starmap's Task.
 */
@Data
public class TaskModel {

    private Long id;

    private Long processId;

    private String guid;

    private String tenantId;

    private String workspaceId;

    private String type;

    private Map<String, Object> data;

    private StrategyConfig strategyConfig;

    private Map<String, Object> pluginConfig;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
