/*
 * Binds the monitor.threshold configuration keys to the limits that SystemMonitor.checkIsBusy
 * compares against, and refresh scope lets them be reloaded at runtime. The defaults are a load of
 * 4.0 per core and usage ratios of 1.0 for JVM and system memory.
 */
package com.rallavex.tse.core.service.monitor;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Data
@Component
@RefreshScope
@ConfigurationProperties(prefix = "monitor")
public class MonitorProperties {

    private Threshold threshold = new Threshold();

    /**
     * 阈值
     */
    @Data
    public static class Threshold {
        /**
         * 每核平均load 阈值
         *
         */
        private double avgCpuLoad = 4.0;

        /**
         *
         * jvm 内存占用阈值 0-1
         */
        private double jvmUsage = 1.0;

        /**
         *
         * 内存 内存占用阈值 0-1
         */
        private double memUsage = 1.0;
    }


}
