/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.po;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/** A task row; data, strategy and plugin config are JSON text. */
@Data
@TableName("task")
public class TaskDO {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long processId;
    private String guid;
    private String tenantId;
    private String workspaceId;
    private String type;
    private String data;
    private String strategyConfig;
    private String pluginConfig;
    private String createOperator;
    private String updateOperator;
    private Date gmtCreate;
    private Date gmtUpdate;
    @TableLogic(value = "false", delval = "true")
    private Boolean isDelete;
    /** empty while the task lives; the batch token of the delete afterwards */
    private String deleteToken;
}
