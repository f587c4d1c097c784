/*
 * Emails a SystemMonitor snapshot as HTML through the inherited mail sender, using the inherited
 * from and to addresses. The body holds three usage ratios, each followed by its source object's
 * JSON, plus the time and local address.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.monitor.Cpu;
import com.rallavex.tse.common.util.monitor.Jvm;
import com.rallavex.tse.common.util.monitor.Mem;
import com.rallavex.tse.core.service.monitor.SystemMonitor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.StringUtils;

public class MonitorEmailAlarm extends EmailAlarmAdapter implements MonitorAlarm {

    private static final Logger log = LoggerFactory.getLogger(MonitorEmailAlarm.class);


    @Override
    public void send(SystemMonitor sm) {
        // If there is no recipient, nothing is built or sent.
        if (StringUtils.isEmpty(getTo())) {
            return;
        }

        MimeMessageHelper helper = null;
        try {
            // The true flag creates a multipart message.
            helper = new MimeMessageHelper(getJavaMailSender().createMimeMessage(), true);
            Mem memory = sm.getMemory();
            Cpu cpu = sm.getCpu();
            Jvm jvm = sm.getJvm();
            double avgCpuLoad = cpu.getLoadAverage() / cpu.getCpuNum();
            // The ratios match the DDTalk alarm: CPU load per CPU, JVM (total - free) / max, and
            // memory used / total.
            double jvmUsage = (jvm.getTotal() - jvm.getFree()) / jvm.getMax();
            double memUsage = memory.getUsed() / memory.getTotal();

            StringBuilder text = new StringBuilder();
            // This formatted time goes only into the subject; the body prints LocalDateTime.now()
            // in its default form.
            String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
            text.append("<html><body>").append("<h1> CPU 平均负载: ").append(avgCpuLoad).append("</h1> ")
                    .append(JsonUtils.toString(cpu)).append("\n ").append("<h1> 系统内存使用率: ")
                    .append(memUsage).append("</h1>\n ").append(JsonUtils.toString(memory)).append("\n ")
                    .append("<h1> JVM内存使用率: ").append(jvmUsage).append("</h1>\n ")
                    .append(JsonUtils.toString(jvm)).append("\n <br />").append(" <span> 时间: ")
                    .append(LocalDateTime.now()).append("</span>\n <br /> <br /> ").append(" <span> IP:   ")
                    .append(IpUtils.getLocalAddress()).append("</span>").append("</body></html>");
            // 使用true标签使用html格式

            helper.setText(text.toString(), true);
            helper.setFrom(getFrom());
            helper.setSubject("Tse 资源告警" + dateTime);
            // Recipients are split on commas; surrounding spaces are not trimmed.
            helper.setTo(getTo().split(","));

            getJavaMailSender().send(helper.getMimeMessage());
        } catch (Exception e) {
            log.error("send email error: ", e);
        }
    }

}
