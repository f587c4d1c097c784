package com.rallavex.tse.core.model;

import lombok.Data;

/**
 * An edge between two tasks of a process, named by their guids.
 */
@Data
public class TaskGuidRelation {

    private String preGuid;

    private String postGuid;
}
