/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class TaskProcess implements Serializable {
    private Long id;
    private String tenantId;
    private String workspaceId;
    private String name;
    private String description;
    /** {@link TaskProcessStatus} value */
    private Integer status;
    private String createOperator;
    private String updateOperator;
    private Date gmtCreate;
    private Date gmtUpdate;
}
