/*
 * The metadata of a tenant's resource file as one ts_resource_file row. The content is stored in
 * ts_resource_file_content rows whose fileId holds this id.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A resource file of a tenant; the content is kept apart.
 */
@Data
@TableName("ts_resource_file")
public class ResourceFileDO {

    /**
     * Assigned by the database on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String code;

    private String name;

    private String description;

    private String contentType;

    /**
     * A Long, so it is null when the row has no size.
     */
    private Long fileSize;

    private String versions;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
