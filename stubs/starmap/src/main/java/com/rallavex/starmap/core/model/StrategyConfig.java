/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class StrategyConfig implements Serializable {
    private ProcessTaskType processTaskType;
    /** the task's own stop threshold; null takes the scheduler's default */
    private Long stopThresholdSecond;
}
