/*
 * Holds the metadata of one stored tenant file, including content type, size and versions text,
 * with audit operators and timestamps, through Lombok-generated accessors.
 */
package com.rallavex.tse.core.model;

import java.util.Date;

import lombok.Data;

/**
 * A resource file of a tenant.
 */
@Data
public class ResourceFile {

    private Long id;

    private String tenantId;

    private String code;

    private String name;

    private String description;

    private String contentType;

    private Long fileSize;

    private String versions;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
