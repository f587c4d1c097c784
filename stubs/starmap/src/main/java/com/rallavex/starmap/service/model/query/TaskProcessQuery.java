/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.io.Serializable;

import lombok.Data;

@Data
public class TaskProcessQuery implements Serializable {
    @Condition("tenant_id")
    private String tenantId;
    @Condition("workspace_id")
    private String workspaceId;
    @Condition("status")
    private Integer status;
    @Condition(value = "name", rel = ConditionRel.LIKE)
    private String name;
}
