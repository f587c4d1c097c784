/*
 * Holds one partition event: tenant, workspace, datasource and table names, catalogs, a partition
 * key with its values, and two ids, with accessors, equals and hashCode generated by Lombok @Data.
 */
package com.rallavex.tse.core.service.event;

import java.util.List;

import lombok.Data;

/**
 * pds event data
 *
 */
@Data
public class PdsEventData {

    private String tenantName;

    private String workspaceName;

    private String datasourceName;

    private String tableName;

    private List<String> catalogs;

    private String partitionKey;

    private List<String> partitionValues;

    private String extendId;

    private String bizId;
}
