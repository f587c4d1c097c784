/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.ProcessExecutor;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskContextFactory;
import com.rallavex.starmap.scheduler.task.TaskServiceAdapter;
import com.rallavex.starmap.service.config.StarmapServiceFactory;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.AccessLevel;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/** The scheduler's parts; once the program is ready it fires the switched on schedules whose time has come. */
@Getter
@Component
public class StarmapScheduler implements ApplicationListener<ApplicationReadyEvent>, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(StarmapScheduler.class);

    @Autowired
    private StarmapTaskExecutor taskExecutor;
    @Resource
    private ProcessExecutor processExecutor;
    @Resource
    private TaskPublisher taskPublisher;
    @Resource
    private StarmapConfig starmapConfig;
    @Resource
    private TaskContextFactory taskContextFactory;
    @Resource
    private StarmapServiceFactory serviceFactory;

    @Getter(AccessLevel.NONE)
    private final ScheduledExecutorService trigger = Executors.newSingleThreadScheduledExecutor();

    public TaskServiceAdapter getTaskServiceAdapter() {
        return serviceFactory.getTaskService();
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        trigger.scheduleWithFixedDelay(this::fireDueSchedules, 1, 1, TimeUnit.SECONDS);
    }

    private void fireDueSchedules() {
        Date now = new Date();
        try {
            for (ScheduleConfig schedule : serviceFactory.getTaskScheduleService().listDue(now)) {
                // only the node that moves the schedule on fires it
                if (serviceFactory.getTaskScheduleService().claim(schedule, serviceFactory.getTaskScheduleService().nextFireTime(schedule, now))) {
                    fire(schedule);
                }
            }
        } catch (Exception e) {
            log.error("fire schedules error", e);
        }
    }

    private void fire(ScheduleConfig schedule) {
        if (schedule.getTaskId() != null) {
            Task task = serviceFactory.getTaskService().getById(schedule.getTaskId());
            if (task != null) {
                TaskExecutionContext context = new TaskExecutionContext();
                context.setTaskId(task.getId());
                context.setTaskType(task.getType());
                taskPublisher.publishTask(context);
            }
            return;
        }
        TaskProcess process = serviceFactory.getTaskProcessService().getById(schedule.getProcessId());
        if (process != null && Objects.equals(process.getStatus(), TaskProcessStatus.ONLINE.getValue())) {
            RunProcessParam param = new RunProcessParam();
            param.setProcessId(process.getId());
            processExecutor.handle(ProcessCommand.builder().commandType(CommandType.RUN_PROCESS).tenantId(process.getTenantId())
                    .triggerType(schedule.getScheduleType()).operator("schedule").commandParam(param).build());
        }
    }

    @Override
    public void destroy() {
        trigger.shutdownNow();
    }
}
