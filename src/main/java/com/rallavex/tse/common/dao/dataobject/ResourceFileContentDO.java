package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * One chunk of a resource file's content; the chunks in order of seq make the whole.
 */
@Data
@TableName("ts_resource_file_content")
public class ResourceFileContentDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long fileId;

    private Integer seq;

    private byte[] content;
}
