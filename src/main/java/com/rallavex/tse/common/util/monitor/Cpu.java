package com.rallavex.tse.common.util.monitor;

import lombok.Data;

/**
 * CPU load of this machine.
 */
@Data
public class Cpu {

    /**
     * System load average of the last minute; negative when the platform gives none.
     */
    private double loadAverage;

    private int cpuNum;
}
