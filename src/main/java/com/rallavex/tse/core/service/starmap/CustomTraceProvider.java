/*
 * Backs the scheduler's trace hooks with the application's TraceUtil, so both read and write the
 * same trace id.
 */
package com.rallavex.tse.core.service.starmap;

import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.tse.common.util.TraceUtil;

/**
 * 自定义traceId
 */
public class CustomTraceProvider implements TraceContext.TraceProvider {

    @Override
    public String getTraceId() {
        return TraceUtil.getTraceId();
    }

    @Override
    public String initTraceId() {
        TraceUtil.initTraceId();
        // Reads the id back after initializing, so the caller gets the id just created.
        return TraceUtil.getTraceId();
    }

    @Override
    public void setTraceId(String traceId) {
        TraceUtil.setTraceId(traceId);
    }

    @Override
    public void clear() {
        TraceUtil.clear();
    }

}
