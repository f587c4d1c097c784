/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/** One run of a process. */
@Data
@TableName(value = "task_process_instance", autoResultMap = true)
public class TaskProcessInstance implements Serializable {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long processId;
    private String tenantId;
    /** {@link ProcessInstanceStatus} value */
    private Integer status;
    /** {@link TaskScheduleType} value */
    private Integer triggerType;
    private String commandType;
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Map<String, Object> param;
    private String remark;
    /** ids of the tasks published for this run, comma separated */
    private String publishedTaskIds;
    /** ids of the runs that the last recovery runs again, comma separated */
    private String recoveredRunIds;
    private Date endTime;
    private Date gmtCreate;
    private Date gmtUpdate;
}
