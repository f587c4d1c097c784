package com.rallavex.tse.common.util;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * The trace id of the current thread, kept in the slf4j MDC under "traceId".
 */
public class TraceUtil {

    public static final String TRACE_ID = "traceId";

    public static String getTraceId() {
        return MDC.get(TRACE_ID);
    }

    /**
     * Sets a new UUID, without dashes, as the trace id.
     */
    public static void initTraceId() {
        setTraceId(UUID.randomUUID().toString().replace("-", ""));
    }

    public static void setTraceId(String traceId) {
        MDC.put(TRACE_ID, traceId);
    }

    public static void clear() {
        MDC.remove(TRACE_ID);
    }
}
