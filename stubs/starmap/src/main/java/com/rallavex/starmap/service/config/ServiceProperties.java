/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.config;

import lombok.Data;

/** The prefix is put before the name of each of the framework's tables. */
@Data
public class ServiceProperties {
    private String tablePrefix = "";
}
