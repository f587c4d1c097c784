/*
 * Holds nothing but its own logger.
 */
package com.rallavex.tse.core.service.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskMonitor {

    private static final Logger log = LoggerFactory.getLogger(TaskMonitor.class);

}
