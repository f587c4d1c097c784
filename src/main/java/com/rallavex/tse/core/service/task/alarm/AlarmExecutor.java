/*
 * Sends alerts about system monitor readings and task execution results to targets built from
 * AlarmProperties, using DDTalk and email alarm clients. As a SmartLifecycle bean, start creates a
 * bounded thread pool and the mail sender, then fills the monitor and task alarm lists; a refresh
 * event clears and refills those lists under the instance lock, which monitorAlarm and taskAlarm
 * also take. Each alert is handed to the pool, so callers return without waiting for delivery, and
 * alerts arriving when every worker is busy and the queue is full are logged and dropped.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.service.monitor.SystemMonitor;
import com.rallavex.tse.service.integration.service.ddtalk.DDTalkAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.SmartLifecycle;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 监控报警
 */
@Component
@SuppressWarnings("all")
public class AlarmExecutor implements SmartLifecycle, ApplicationListener<RefreshScopeRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AlarmExecutor.class);

    /**
     * 监控报警配置
     */
    @Resource
    private AlarmProperties alarmProperties;

    /**
     * 钉钉适配器
     */
    @Resource
    private DDTalkAdapter ddTalkAdapter;

    /**
     * 邮箱发送器
     */
    private JavaMailSender javaMailSender;

    /**
     * 任务线程池
     */
    private ExecutorService executorService;

    /**
     * 服务运行状态标志
     */
    private volatile boolean isRunning = false;

    /**
     * 监控数据告警客户端
     */
    private final List<MonitorAlarm> monitorAlarmList = new ArrayList<>();

    /**
     * 任务异常告警客户端
     */
    private final List<TaskAlarm> taskAlarmList = new ArrayList<>();

    /**
     * 最新监控通知时间（秒）
     */
    private final AtomicLong latestMonitorAlarmSeconds = new AtomicLong();

    /**
     * Sends at most once per interval, which is 600 seconds when no monitor config exists. For
     * example, with the last alert at 1000 s and an interval of 600, calls before 1600 s return
     * early. It holds the lock a refresh takes, so it never sees the lists while they are rebuilt.
     */
    public synchronized void monitorAlarm(SystemMonitor monitor) {
        // Nothing is configured, so no interval bookkeeping happens either.
        if (CollectionUtils.isEmpty(monitorAlarmList)) {
            return;
        }
        // 秒
        int monitorIntervalSecond = 600;
        if (Objects.nonNull(alarmProperties.getMonitor())) {
            monitorIntervalSecond = alarmProperties.getMonitor().getIntervalSecond();
        }
        // 秒
        long currentSeconds = System.currentTimeMillis() / 1000;
        // The last-alert time starts at zero, so the first call after startup passes; the time is
        // then stamped before any job is submitted, so a round counts toward the interval even if
        // its sends fail or are dropped.
        if (currentSeconds - latestMonitorAlarmSeconds.get() < monitorIntervalSecond) {
            return;
        }
        // 更新最后通知时间
        latestMonitorAlarmSeconds.set(currentSeconds);
        // 遍历报警数据
        for (MonitorAlarm monitorAlarm : monitorAlarmList) {
            // 使用线程池执行，以便于快速返回monitor线程
            executorService.submit(new Runnable() {
                // Built once at submission, so the description shows the monitor as it was when
                // queued.
                final String message = monitorAlarm.getClass().getSimpleName() + " - " + monitor.toString();

                @Override
                public void run() {
                    monitorAlarm.send(monitor);
                }

                @Override
                public String toString() {
                    return message;
                }
            });
        }
    }

    /**
     * Unlike monitor alerts, task alerts are not rate limited: every call submits one job per
     * configured task alarm.
     */
    public synchronized void taskAlarm(TaskExecutionContext tec, ExecutionResult er) {
        if (CollectionUtils.isNotEmpty(taskAlarmList)) {
            for (TaskAlarm taskAlarm : taskAlarmList) {
                // 使用线程池执行，以便于快速返回调用线程
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        taskAlarm.send(tec, er);
                    }

                    @Override
                    public String toString() {
                        // The context and result are serialized to JSON only when this description
                        // is requested, not when the job is queued.
                        return taskAlarm.getClass().getSimpleName() + " - tec:" + JsonUtils.toString(tec) + ",result:" + JsonUtils.toString(er);
                    }
                });
            }
        }
    }

    /**
     * Builds one monitor alarm client per valid entry: entries missing type or target are logged
     * with their index and skipped, and a type other than dd_talk or email adds nothing. For
     * example, two entries where only the second lacks a target produce one client.
     */
    private void configurationMonitorAlarm(AlarmProperties.MonitorConfig monitorConfig) {
        if (Objects.isNull(monitorConfig)) {
            return;
        }
        List<AlarmProperties.AlarmConfig> monitorConfigs = monitorConfig.getAlarms();
        if (CollectionUtils.isNotEmpty(monitorConfigs)) {
            for (int i = 0; i < monitorConfigs.size(); i++) {
                AlarmProperties.AlarmConfig alarmConfig = monitorConfigs.get(i);
                AlarmProperties.AlarmType alarmType = alarmConfig.getType();
                if (Objects.isNull(alarmType)) {
                    log.error("监控告警缺少配置,alarm.monitor.alarms.[{}] 缺少 type 配置", i);
                    continue;
                }
                if (Objects.isNull(alarmConfig.getTarget())) {
                    log.error("监控告警缺少配置,alarm.monitor.alarms.[{}] 缺少 target 配置", i);
                    continue;
                }
                if (alarmType == AlarmProperties.AlarmType.dd_talk) {
                    MonitorDDTalkAlarm monitorDdTalkAlarm = new MonitorDDTalkAlarm();
                    monitorDdTalkAlarm.setDdTalkAdapter(ddTalkAdapter);
                    // 钉钉提供的 token
                    monitorDdTalkAlarm.setDdToken(alarmConfig.getTarget());
                    monitorAlarmList.add(monitorDdTalkAlarm);
                }
                if (alarmType == AlarmProperties.AlarmType.email) {
                    if (Objects.isNull(javaMailSender)) {
                        log.error("alarm.email 配置不正确");
                    }
                    MonitorEmailAlarm monitorEmailAlarm = new MonitorEmailAlarm();
                    // The sender captured here is the one start built; a refresh does not rebuild
                    // it.
                    monitorEmailAlarm.setJavaMailSender(javaMailSender);
                    // The sender address comes from the shared email section, the recipient from
                    // this entry's target.
                    monitorEmailAlarm.setFrom(alarmProperties.getEmail().getAddress());
                    monitorEmailAlarm.setTo(alarmConfig.getTarget());
                    monitorAlarmList.add(monitorEmailAlarm);
                }
            }
        }
    }

    /**
     * Only dd_talk entries become task alarm clients; any other type adds nothing. Task types and
     * keywords are comma-split lists, so 'a,b' gives two filters, and an empty or missing value
     * leaves that filter unset.
     */
    private void configurationTaskAlarm(AlarmProperties.TaskConfig taskConfig) {
        if (Objects.isNull(taskConfig)) {
            return;
        }
        List<AlarmProperties.AlarmConfig> alarmConfigs = taskConfig.getAlarms();
        if (CollectionUtils.isNotEmpty(alarmConfigs)) {
            for (int i = 0; i < alarmConfigs.size(); i++) {
                AlarmProperties.AlarmConfig alarmConfig = alarmConfigs.get(i);
                AlarmProperties.AlarmType alarmType = alarmConfig.getType();
                if (Objects.isNull(alarmType)) {
                    log.error("监控告警缺少配置,alarm.task.alarm.[{}] 缺少 type 配置", i);
                    continue;
                }
                if (Objects.isNull(alarmConfig.getTarget())) {
                    log.error("监控告警缺少配置,alarm.task.alarm.[{}] 缺少 target 配置", i);
                    continue;
                }
                if (alarmType == AlarmProperties.AlarmType.dd_talk) {
                    TaskDDTalkAlarm taskDdTalkAlarm = new TaskDDTalkAlarm();
                    taskDdTalkAlarm.setDdTalkAdapter(ddTalkAdapter);
                    if (StringUtils.hasLength(alarmConfig.getTaskType())) {
                        taskDdTalkAlarm.setTaskType(Arrays.asList(alarmConfig.getTaskType().split(",")));
                    }
                    if (StringUtils.hasLength(alarmConfig.getKeywords())) {
                        taskDdTalkAlarm.setKeywords(Arrays.asList(alarmConfig.getKeywords().split(",")));
                    }
                    // 钉钉提供的 token
                    taskDdTalkAlarm.setDdToken(alarmConfig.getTarget());
                    taskAlarmList.add(taskDdTalkAlarm);
                }
            }
        }
    }


    /**
     * Returns null when the email section is absent or its address, password or SMTP host is
     * empty; otherwise it builds an SMTP sender that logs in with the address as the username and
     * sends in UTF-8.
     */
    private JavaMailSender buildEmailSender() {
        if (Objects.isNull(alarmProperties.getEmail())) {
            return null;
        }
        AlarmProperties.EmailConfig emailConfig = alarmProperties.getEmail();
        if (StringUtils.isEmpty(emailConfig.getAddress())) {
            log.error("alarm.email.address 邮箱密码不能为空");
            return null;
        }
        if (StringUtils.isEmpty(emailConfig.getPassword())) {
            log.error("alarm.email.password 邮箱密码不能为空");
            return null;
        }
        if (StringUtils.isEmpty(emailConfig.getSmtpHost())) {
            log.error("alarm.email.stmpHost 邮箱 host 不能为空");
            return null;
        }
        JavaMailSenderImpl emailSender = new JavaMailSenderImpl();
        emailSender.setHost(emailConfig.getSmtpHost());
        emailSender.setPassword(emailConfig.getPassword());
        emailSender.setUsername(emailConfig.getAddress());
        emailSender.setPort(emailConfig.getPort());
        emailSender.setDefaultEncoding("utf-8");
        emailSender.getJavaMailProperties().put("mail.smtp.auth", true);
        return emailSender;
    }

    /**
     * Core and maximum pool size are both the concurrent setting, so the pool never grows past it;
     * the queue holds at most maxMessageCnt alarms, and any further job goes to the rejection
     * handler, which logs its description and drops it.
     */
    @Override
    public void start() {
        // 线程池创建
        executorService = new ThreadPoolExecutor(
                alarmProperties.getConcurrent(),
                alarmProperties.getConcurrent(),
                1,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(alarmProperties.getMaxMessageCnt()),
                new TseDefaultThreadFactory("alarm"),
                (r, executor) -> log.error("告警任务数超过限制，抛弃消息,{}", r.toString())
        );
        // Must run before configurationAlarm, because email alarm clients capture this sender when
        // they are built.
        javaMailSender = buildEmailSender();
        // 客户端配置
        configurationAlarm();
        // Marked running only once the alarm lists are filled.
        isRunning = true;
    }

    private void configurationAlarm() {
        // 监控通知配置
        AlarmProperties.MonitorConfig monitorConfig = alarmProperties.getMonitor();
        if (Objects.nonNull(monitorConfig)) {
            configurationMonitorAlarm(monitorConfig);
        }
        // 任务通知配置
        AlarmProperties.TaskConfig task = alarmProperties.getTask();
        // Passed even when null; configurationTaskAlarm returns early in that case.
        configurationTaskAlarm(task);
    }

    @Override
    public void stop() {
        //停止服务
        isRunning = false;
        // Already queued alarms still run, but alarms submitted after this are rejected, so the
        // rejection handler logs and drops them.
        executorService.shutdown();
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * 动态配置刷新
     */
    @Override
    public void onApplicationEvent(RefreshScopeRefreshedEvent ignoredEvent) {
        // 加锁避免在同步过程中，未处理完配置就收到新通知。
        synchronized (this) {
            // 清空配置
            taskAlarmList.clear();
            // Both lists are rebuilt from the current properties, but the mail sender and thread
            // pool from start are kept, and the last monitor alert time is not reset, so the
            // interval still counts from before the refresh.
            monitorAlarmList.clear();
            // 重新配置
            configurationAlarm();
        }
    }
}
