/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class TaskInstanceQuery implements Serializable {
    @Condition("task_id")
    private Long taskId;
    @Condition("tenant_id")
    private String tenantId;
    @Condition("status")
    private Integer status;
    @Condition(value = "start_time", rel = ConditionRel.LTE)
    private Date lteStartTime;
    @Condition(value = "start_time", rel = ConditionRel.GTE)
    private Date gteStartTime;
}
