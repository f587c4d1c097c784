/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class Task implements Serializable {
    private Long id;
    private Long processId;
    private String guid;
    private String tenantId;
    private String workspaceId;
    private String type;
    private String createOperator;
    private String updateOperator;
    private Date gmtCreate;
    private Date gmtUpdate;
    private Map<String, Object> data;
    private StrategyConfig strategyConfig;
    private Map<String, Object> pluginConfig;
}
