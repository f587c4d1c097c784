/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TaskQuery implements Serializable {
    @Condition("tenant_id")
    private String tenantId;
    @Condition("workspace_id")
    private String workspaceId;
    @Condition("process_id")
    private Long processId;
    @Condition("type")
    private String type;
    @Condition(value = "id", rel = ConditionRel.IN)
    private List<Long> taskIds;
}
