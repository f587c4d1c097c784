/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/** The stored context of a running task instance, as JSON. */
@Data
@TableName("task_execution_context")
public class ExecutionContextDO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long taskInstanceId;
    private String content;
    private Date lastCheckTime;
    private Date gmtCreate;
}
