/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.config;

import lombok.Data;

/** Bound from starmap.task.* */
@Data
public class TaskProperties {
    /** a run is checked again when it has not been checked for this long */
    private long recheckThresholdSecond = 600;
    /** a run is stopped when it has run this long, unless its task says otherwise */
    private long stopThresholdSecond = 3600;
    /** how long a delayed task waits before it is published */
    private long delaySecond = 10;
}
