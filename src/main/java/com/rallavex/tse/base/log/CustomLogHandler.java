package com.rallavex.tse.base.log;

import com.dtflys.forest.logging.DefaultLogHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forest's request and response log, written at info level with this class's logger.
 */
public class CustomLogHandler extends DefaultLogHandler {

    private static final Logger log = LoggerFactory.getLogger(CustomLogHandler.class);

    @Override
    public void logContent(String content) {
        log.info("[Forest] {}", content);
    }
}
