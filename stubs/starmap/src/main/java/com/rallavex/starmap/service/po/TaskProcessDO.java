/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("task_process")
public class TaskProcessDO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String tenantId;
    private String workspaceId;
    private String name;
    private String description;
    private Integer status;
    private String createOperator;
    private String updateOperator;
    private Date gmtCreate;
    private Date gmtUpdate;
    @TableLogic(value = "false", delval = "true")
    private Boolean isDelete;
}
