/*
 * Sends a SystemMonitor snapshot as a markdown robot message through the adapter and token it
 * inherits. It derives three ratios, puts each ahead of the JSON form of its source object, and
 * appends the send time and the local address.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.monitor.Cpu;
import com.rallavex.tse.common.util.monitor.Jvm;
import com.rallavex.tse.common.util.monitor.Mem;
import com.rallavex.tse.core.service.monitor.SystemMonitor;
import com.rallavex.tse.service.integration.service.ddtalk.dto.MarkdownBody;
import com.rallavex.tse.service.integration.service.ddtalk.dto.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class MonitorDDTalkAlarm extends DDTalkAlarmAdapter implements MonitorAlarm {

    /**
     * Formatter for the time line in the message text.
     */
    private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void send(SystemMonitor sm) {
        Cpu cpu = sm.getCpu();
        Mem memory = sm.getMemory();
        Jvm jvm = sm.getJvm();
        // For example, a load average of 6.0 on 4 CPUs gives 1.5. JVM usage is (total - free) /
        // max, so (512 - 128) / 1024 gives 0.375. Memory usage is used / total.
        double avgCpuLoad = cpu.getLoadAverage() / cpu.getCpuNum();
        double jvmUsage = (jvm.getTotal() - jvm.getFree()) / jvm.getMax();
        double memUsage = memory.getUsed() / memory.getTotal();

        Message message = new Message();

        // Sets the message type to markdown; the title and text go into the MarkdownBody.
        message.setMsgtype("markdown");
        MarkdownBody markdownBody = new MarkdownBody();
        markdownBody.setTitle("Tse 服务资源告警");
        StringBuilder text = new StringBuilder();
        text.append("## Tse 服务资源告警").append("\n ");
        text.append("### CPU 平均负载: ").append(avgCpuLoad).append("\n ").append(JsonUtils.toString(cpu)).append("\n ")
                .append("### 系统内存使用率: ").append(memUsage).append("\n ").append(JsonUtils.toString(memory))
                .append("\n ").append("### JVM内存使用率: ").append(jvmUsage).append("\n ").append(JsonUtils.toString(jvm))
                .append("\n ").append(" > 时间: ").append(LocalDateTime.now().format(dateTimeFormatter))
                .append("\n , ").append(" > IP:   ").append(IpUtils.getLocalAddress());

        markdownBody.setText(text.toString());
        message.setMarkdown(markdownBody);

        // 发送消息
        getDdTalkAdapter().sendRobotMessage(getDdToken(), message);
    }
}
