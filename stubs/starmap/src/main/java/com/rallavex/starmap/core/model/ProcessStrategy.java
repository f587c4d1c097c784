/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;

import lombok.Data;

/** A tenant's default strategy for the tasks of its processes. */
@Data
public class ProcessStrategy implements Serializable {
    private ProcessTaskType processTaskType;
}
