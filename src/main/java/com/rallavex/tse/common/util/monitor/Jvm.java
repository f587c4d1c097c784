package com.rallavex.tse.common.util.monitor;

import lombok.Data;

/**
 * Heap of this JVM, in bytes, with its version and home.
 */
@Data
public class Jvm {

    private double total;

    private double free;

    private double max;

    private String version;

    private String home;
}
