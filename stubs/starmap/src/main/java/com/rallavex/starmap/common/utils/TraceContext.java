/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

/** Holds the trace provider a configurer hands in; the scheduler reads and sets trace ids through it. */
public class TraceContext {

    private static volatile TraceProvider provider;

    public static void setProvider(TraceProvider traceProvider) {
        provider = traceProvider;
    }

    public static String getTraceId() {
        return provider == null ? null : provider.getTraceId();
    }

    public static String initTraceId() {
        return provider == null ? null : provider.initTraceId();
    }

    public static void setTraceId(String traceId) {
        if (provider != null) {
            provider.setTraceId(traceId);
        }
    }

    public interface TraceProvider {
        String getTraceId();

        String initTraceId();

        void setTraceId(String traceId);

        void clear();
    }
}
