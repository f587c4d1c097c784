/*
 * Contract for sending a SystemMonitor snapshot as a resource alarm.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.tse.core.service.monitor.SystemMonitor;

public interface MonitorAlarm {
    /**
     * 发送
     *
     * @param sm 监控填充数据
     */
    void send(SystemMonitor sm);
}
