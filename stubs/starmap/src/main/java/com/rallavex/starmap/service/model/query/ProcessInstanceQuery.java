/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.query;

import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ProcessInstanceQuery implements Serializable {
    @Condition("process_id")
    private Long processId;
    @Condition("tenant_id")
    private String tenantId;
    @Condition(value = "status", rel = ConditionRel.IN)
    private List<Integer> inStatus;
    @Condition(value = "gmt_create", rel = ConditionRel.LTE)
    private Date lteGmtCreate;
    @Condition("command_type")
    private String commandType;
}
