package com.rallavex.tse.common.util.monitor;

import lombok.Data;

/**
 * Physical memory of this machine, in bytes.
 */
@Data
public class Mem {

    private double total;

    private double used;

    private double free;
}
