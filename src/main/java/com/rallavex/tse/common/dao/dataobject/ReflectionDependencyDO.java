package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * What a reflection task depends on in one dataset; one row per task and dataset guid.
 */
@Data
@TableName("ts_reflection_dependency")
public class ReflectionDependencyDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long taskId;

    private String datasetGuid;

    private String extra;

    /**
     * JSON array text.
     */
    private String instanceList;

    private String mergeHash;

    private Date gmtCreate;
}
