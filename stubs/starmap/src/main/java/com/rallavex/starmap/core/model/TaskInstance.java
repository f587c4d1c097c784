/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/** One run of a task. */
@Data
@TableName(value = "task_instance", autoResultMap = true)
public class TaskInstance implements Serializable {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long taskId;
    private String tenantId;
    private String taskType;
    /** ids of the process instances the run belongs to, as TaskInstanceConverter writes them */
    private String processInstanceIds;
    /** {@link TaskStatus} value */
    private Integer status;
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> param = new HashMap<>();
    private String result;
    private String errorMsg;
    private Long ctxId;
    private Date startTime;
    private Date endTime;
    private Date gmtCreate;
    private Date gmtUpdate;
}
