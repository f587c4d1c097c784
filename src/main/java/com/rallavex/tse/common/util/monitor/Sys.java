package com.rallavex.tse.common.util.monitor;

import lombok.Data;

/**
 * The host and operating system the program runs on.
 */
@Data
public class Sys {

    private String computerName;

    private String osName;

    private String osArch;

    private String userDir;
}
