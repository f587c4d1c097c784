/*
 * Periodic compensation job that the scheduler runs as the processor for task type COMPLETE_CHECK.
 * When the bean starts, it registers itself as a system interval task, or rewrites that task's
 * schedule when the stored version differs. Each run makes three passes in order. First, executing
 * task instances that have run past 70% of the stop threshold are failed, stopped or sent a
 * completion check. Second, queue items that have been executing too long are republished or
 * removed. Third, INIT or EXECUTING run-process instances that have no queue items are cancelled.
 * afterPropertiesSet must run before execute, because it builds the taskStrategyProperties that
 * checkTaskInstance reads.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.DateUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.CancelCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.task.TaskContextFactory;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.scheduler.task.TaskStrategyProperties;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.TaskQueueService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;
import com.rallavex.tse.core.service.query.PageProcessQuery;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.core.service.resource.ResourceTaskRateLimit;
import com.rallavex.tse.core.service.task.config.TaskProperties;
import com.rallavex.tse.core.service.task.remote.ClusterTaskProcessorWrapper;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * 客户端完成补偿检测，用于解决更新状态时可能失败导致任务实例状态不能更新问题 定时任务
 */
@Component("CompleteCheckTask")
public class CompleteCheckTask implements InitializingBean, TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(CompleteCheckTask.class);

    /**
     * 当前任务版本
     */
    private static final String TASK_VERSION = "1.1";
    /**
     * Key in the system task's data map under which TASK_VERSION is stored; afterPropertiesSet
     * compares against it to decide whether to rewrite the schedule.
     */
    private static final String TASK_VERSION_KEY = "version";


    /**
     * This is the project's own TaskProperties, not the starmap TaskProperties read inside the
     * check methods; here it supplies only the process-start check threshold.
     */
    @Resource
    private TaskProperties taskProperties;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    @Resource
    private TaskProcessService taskProcessService;

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Resource
    private TaskQueueService taskQueueService;

    @Resource
    private StarmapScheduler starmapScheduler;

    @Resource
    private TaskService taskService;

    /**
     * Gives the task execution contexts currently held by each worker cluster;
     * checkUnCompleteTaskInstance syncs it before reading.
     */
    @Resource
    private MasterClusterManager masterClusterManager;

    /**
     * 任务策略配置信息
     */
    private TaskStrategyProperties taskStrategyProperties;

    /**
     * Accepted task type, and also the type given to the system task created in
     * afterPropertiesSet, which ties the scheduled task to this processor.
     */
    public static final String RP_COMPLETE_CHECK_TASK_TYPE = "COMPLETE_CHECK";

    @Override
    public Set<String> supportTaskType() {
        return Collections.singleton(RP_COMPLETE_CHECK_TASK_TYPE);
    }

    /**
     * Does nothing; all work happens in execute.
     */
    @Override
    public void init(TaskExecutionContext taskExecutionContext) {

    }

    /**
     * Returns success once the three passes have finished; per-item failures caught inside the
     * passes are only logged and never reach the result.
     */
    @Override
    public ExecutionResult execute(TaskExecutionContext taskExecutionContext) {
        checkUnCompleteTaskInstance();
        checkExecutingQueueItem();
        checkUnCompleteTaskProcessInstance();
        return ExecutionResult.success().build();
    }

    /**
     * Only the first page is read, so at most 1000 online processes and 1000 matching instances
     * are examined per run.
     */
    private void checkUnCompleteTaskProcessInstance() {
        List<TaskProcess> processList = listAllOnLineTaskProcess();
        List<Long> processIds = StreamUtils.toList(processList, TaskProcess::getId);
        if (CollectionUtils.isEmpty(processIds)) {
            return;
        }
        Page<TaskProcessInstance> page = new Page<>();
        page.setSize(1000);
        PageProcessInstanceQuery processInstanceQuery = new PageProcessInstanceQuery();
        processInstanceQuery
                .setInStatus(Arrays.asList(ProcessInstanceStatus.INIT.getValue(), ProcessInstanceStatus.EXECUTING
                        .getValue()));
        // Selects instances created at least getStaticProcessStartCheckThreshold seconds ago. For
        // example, a threshold of 60 at 10:00:00 selects instances created at or before 09:59:00,
        // so newly started instances get time to enqueue work.
        processInstanceQuery.setLteGmtCreate(DateUtils.minus(new Date(), taskProperties
                .getStaticProcessStartCheckThreshold(), TimeUnit.SECONDS));
        processInstanceQuery.setProcessIds(processIds);
        processInstanceQuery.setCommandType(CommandType.RUN_PROCESS.name());

        Page<TaskProcessInstance> taskProcessInstanceList = taskProcessInstanceService
                .pageTask(page, processInstanceQuery);

        for (TaskProcessInstance processInstance : taskProcessInstanceList.getRecords()) {

            // The try/catch is per instance, so one failing check or cancel does not stop the rest
            // of the page.
            try {
                checkProcessInstance(processInstance);
            } catch (Exception e) {
                log.error("check process instance error:" + processInstance.getId(), e);
            }
        }
    }

    /**
     * Polls the queue up to three times, 200 ms apart, for items of this process instance; finding
     * any item ends the check. Only after three empty polls (about 600 ms) is the instance
     * cancelled, with TASK_GUID as operator. If the sleep is interrupted, the method returns
     * without cancelling.
     */
    private void checkProcessInstance(TaskProcessInstance processInstance) {
        int i = 0;
        while (i < 3) {
            List<TaskQueueItem> queueItems = taskQueueService.listItemByProcessInstanceId(processInstance.getId());
            if (CollectionUtils.isNotEmpty(queueItems)) {
                return;
            }
            try {
                Thread.sleep(200);
                i++;
            } catch (InterruptedException e) {
                log.error("check process interrupted");
                return;
            }
        }
        log.error("process instance lose task execution:{}", processInstance.getId());
        CancelCommand command = new CancelCommand();
        command.setOperator(TASK_GUID);
        command.setProcessInstanceId(processInstance.getId());
        starmapScheduler.getProcessExecutor().cancel(command);
    }

    /**
     * Returns only the first 1000 online processes; later pages are not fetched.
     */
    private List<TaskProcess> listAllOnLineTaskProcess() {
        Page<TaskProcess> page = new Page<>();
        page.setSize(1000);
        PageProcessQuery processQuery = new PageProcessQuery();
        processQuery.setStatus(TaskProcessStatus.ONLINE.getValue());
        Page<TaskProcess> taskProcessPage = taskProcessService.pageProcess(page, processQuery);
        return taskProcessPage.getRecords();
    }

    /**
     * Examines up to 1000 queue items whose executing time is older than now minus the recheck
     * threshold. Items with no task instance are republished from their stored context, or removed
     * if that context does not parse. Other items are removed when their instance is gone or no
     * longer EXECUTING.
     */
    private void checkExecutingQueueItem() {

        com.rallavex.starmap.service.config.TaskProperties taskProperties = starmapScheduler.getStarmapConfig()
                .getTaskProperties();

        List<TaskQueueItem> executingTaskRecords = listExecutingTaskInstances(taskProperties
                .getRecheckThresholdSecond());
        for (TaskQueueItem taskQueueItem : executingTaskRecords) {
            Long taskInstanceId = taskQueueItem.getTaskInstanceId();
            // A task instance id of 0 marks an item whose task has not yet become an instance, so
            // it is handled through its serialized context.
            if (Objects.equals(taskInstanceId, 0L)) {
                //重新发布即将被消费的消息
                TaskExecutionContext taskContext = JsonUtils.toObject(taskQueueItem.getData(),
                        TaskExecutionContext.class);
                if (Objects.nonNull(taskContext)) {
                    // Puts the queue item id into the options under EXECUTING_TASK_ID; the item
                    // itself is removed before the context is published again.
                    taskContext.getOptions().put(ResourceTaskRateLimit.EXECUTING_TASK_ID, String.valueOf(taskQueueItem.getId()));
                    taskQueueService.remove(taskQueueItem);
                    starmapScheduler.getTaskPublisher().publishTask(taskContext);
                    log.info("task haven't executed ,republish it: {}", taskContext.getTaskId());
                } else {
                    //毒消息，消息内容是空的
                    taskQueueService.remove(taskQueueItem);
                }
            } else {
                try {
                    TaskInstance instance = taskInstanceService.getById(taskInstanceId);
                    if (Objects.isNull(instance)) {
                        //实例已不存在，从队列删除
                        taskQueueService.remove(taskQueueItem);
                        continue;
                    }
                    // An instance in any status other than EXECUTING no longer needs its queue
                    // item; items of executing instances stay.
                    if (!Objects.equals(instance.getStatus(), TaskStatus.EXECUTING.getValue())) {
                        taskQueueService.remove(taskQueueItem);
                    }
                } catch (Throwable throwable) {
                    log.error("checkTaskInstance error: ", throwable);
                }
            }
        }
    }

    private void checkUnCompleteTaskInstance() {
        // Syncs before reading, so the map built below reflects current worker state; an instance
        // that is missing from the map is treated as lost.
        masterClusterManager.syncWorkTaskInstance();

        Map<Long, List<TaskExecutionContext>> allWorkTaskExecutionContexts = masterClusterManager
                .getAllWorkTaskExecutionContexts();

        // Flattens the per-worker lists into one map keyed by task instance id; if two workers
        // report the same id, putAll keeps the one seen last.
        Map<Long, TaskExecutionContext> allWorkTaskExecutionContextMap = new HashMap<>();
        for (Map.Entry<Long, List<TaskExecutionContext>> workerTaskCtxEntry : allWorkTaskExecutionContexts.entrySet()) {
            allWorkTaskExecutionContextMap.putAll(StreamUtils
                    .toMap(workerTaskCtxEntry.getValue(), TaskExecutionContext::getTaskInstanceId));
        }

        com.rallavex.starmap.service.config.TaskProperties taskProperties = starmapScheduler.getStarmapConfig()
                .getTaskProperties();
        // 查找执行超过 临界时间的 70%的时间 去手动检查，免得等startTime+stopThreshold < now() 才去检查，中间可能逃逸任务
        long stopThresholdSecond = taskProperties.getStopThresholdSecond();
        // The cast truncates. For example, a stop threshold of 1000 s selects instances started at
        // least 700 s ago, and 999 s gives 699 s.
        List<TaskInstance> unCompleteTaskInstances = listUnCompleteTaskInstances((long) (stopThresholdSecond * 0.7));

        for (TaskInstance unCompleteTaskInstance : unCompleteTaskInstances) {
            // A null task means it was deleted, so its running instance is stopped instead of
            // checked.
            Task task = taskService.getTaskById(unCompleteTaskInstance.getTaskId());

            if (Objects.isNull(task)) {
                // TODO 查询运行队列，改为stopped
                starmapScheduler.getTaskExecutor().stop(unCompleteTaskInstance.getId(), "task is deleted");
            } else {
                try {
                    // 执行端回收的实例不落地

                    if (Objects.nonNull(unCompleteTaskInstance.getParam())) {
                        // Only instances with a worker cluster id in their params are matched
                        // against worker contexts. A non-numeric id makes Long.valueOf throw; the
                        // outer catch logs it, and checkTaskInstance is skipped for that instance.
                        Object workerClusterIdObj = unCompleteTaskInstance.getParam().get(ClusterTaskProcessorWrapper.WORKER_CLUSTER_ID);
                        if (Objects.nonNull(workerClusterIdObj)) {
                            Long workerClusterId = Long.valueOf(workerClusterIdObj.toString());
                            if (!allWorkTaskExecutionContextMap.containsKey(unCompleteTaskInstance.getId())) {
                                // The instance is completed as failed, but checkTaskInstance below
                                // still runs for it in the same iteration.
                                TaskExecutionContext context = getTaskContext(task, unCompleteTaskInstance);
                                // 运行中的实例找不到，直接complete
                                starmapScheduler.getTaskExecutor().complete(context,
                                        ExecutionResult.failed()
                                                .errorMsg(String.format("running task context is not found at worker %s", workerClusterId))
                                                .build());
                            }
                        }
                    }
                    checkTaskInstance(task, unCompleteTaskInstance);
                } catch (Throwable throwable) {
                    log.error("checkTaskInstance error: ", throwable);
                }
            }
        }
    }

    /**
     * Uses the per-task stop threshold; zero or less means the task has no timeout. Past start
     * plus threshold, the instance is stopped. Otherwise a completion check is sent, but only when
     * the context exists and its last check is older than the recheck threshold.
     */
    private void checkTaskInstance(Task task, TaskInstance instance) {

        TaskExecutionContext context = getTaskContext(task, instance);

        // 获取任务停止阈值
        long stopThresholdSecond = taskStrategyProperties.getStopThresholdSecond(task);

        if (stopThresholdSecond <= 0) {
            // 未设置超时控制
            return;
        }

        // For example, a start of 10:00:00 and a threshold of 600 give 10:10:00; at 10:12:00
        // costSeconds is 720 and the instance is stopped.
        Date stopThresholdDate = DateUtils.plus(instance.getStartTime(), stopThresholdSecond, TimeUnit.SECONDS);

        long costSeconds = (System.currentTimeMillis() - instance.getStartTime().getTime()) / 1000;

        // 任务已过执行超时阈值
        if (DateUtils.isBefore(stopThresholdDate, new Date())) {
            log.info("task instance :{} , is need complete check ,but task execution context is null ,then stop it",
                            instance.getId());
            starmapScheduler.getTaskExecutor()
                    .stop(instance.getId(),
                            String.format("任务执行超时,当前耗时:%s,超时阈值:%s", costSeconds, stopThresholdSecond));
        } else {
            // 发布超时检查消息
            if (Objects.nonNull(context)) {
                // The comparison is strict: a gap exactly equal to the recheck threshold only
                // logs, and no check is sent.
                if (DateUtils.secondsBetween(context.getLastCheckTime(), DateUtils.now()) > starmapScheduler
                        .getStarmapConfig().getTaskProperties().getRecheckThresholdSecond()) {
                    // 直接更新最后检查时间，避免消息可能重复消费
                    log.info("task instance :{} , is need complete check ,and publish time out task message",
                                    instance.getId());
                    starmapServiceFactory.getTaskExecutingService()
                            .updateExecutionContextLastCheckTime(context.getId(), new Date());
                    starmapScheduler.getTaskExecutor().checkComplete(context.getId());
                } else {
                    log.info("task instance :{} , last check time is {} ", instance.getId(), context
                            .getLastCheckTime());
                }
            } else {
                log.error("task instance :{} execution context is null ", instance);
            }
        }
    }


    /**
     * A page size of Integer.MAX_VALUE fetches every match in one page. The start-time bound is
     * inclusive and lies completeCheckTime seconds before now.
     */
    private List<TaskInstance> listUnCompleteTaskInstances(long completeCheckTime) {
        Page<TaskInstance> pageCond = new Page<>();
        pageCond.setSize(Integer.MAX_VALUE);
        PageTaskInstanceQuery instanceQuery = new PageTaskInstanceQuery();
        instanceQuery.setStatus(TaskStatus.EXECUTING.getValue());

        Date endTime = Date.from(Instant.now().minusSeconds(completeCheckTime));
        instanceQuery.setLteStartTime(endTime);

        Page<TaskInstance> instancePage = taskInstanceService.pageTaskInstance(pageCond, instanceQuery);

        return instancePage.getRecords();
    }


    /**
     * Looks up the context by the instance's ctxId and writes task and instance onto the returned
     * object, so callers get it already populated.
     */
    private TaskExecutionContext getTaskContext(Task task, TaskInstance instance) {
        TaskContextFactory taskContextFactory = starmapScheduler.getTaskContextFactory();
        TaskExecutionContext context = taskContextFactory.getHolder().getContext(instance.getCtxId());
        // 上下文可能已不存在，由调用方处理空值
        if (Objects.nonNull(context)) {
            context.setTask(task);
            context.setTaskInstance(instance);
        }
        return context;
    }

    /**
     * Caps the batch at 1000 items whose executing time is older than now minus completeCheckTime
     * seconds.
     */
    private List<TaskQueueItem> listExecutingTaskInstances(long completeCheckTime) {
        return taskQueueService.listExecutingTask(Date.from(Instant.now().minusSeconds(completeCheckTime)), 1000);
    }


    /** 补偿检查任务的租户、工作空间及操作人 */
    public static final String SYSTEM = "System";

    /** 补偿检查任务的任务guid */
    public static final String TASK_GUID = "completeCheckTask";

    /**
     * Runs once when the bean is initialised; it must create taskStrategyProperties before any
     * execute call.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // 初始化任务策略属性对象
        this.taskStrategyProperties = new TaskStrategyProperties(
                starmapScheduler.getStarmapConfig().getTaskProperties());

        // 1.判断系统类型的执行完成补偿任务是否存在
        Task existTask = starmapServiceFactory.getTaskService().getByGuid(SYSTEM, TASK_GUID);

        // 2.已存在且版本不同时更新调度配置
        if (Objects.nonNull(existTask)) {
            // A missing data map is replaced by an empty one so that the version can be written
            // into it.
            Map<String, Object> data = Optional.ofNullable(existTask.getData()).orElse(Maps.newHashMap());
            Object version = data.get(TASK_VERSION_KEY);
            // Matches only when the stored value equals the String TASK_VERSION; any other value,
            // including a non-String one, leads to an update.
            if (Objects.equals(version, TASK_VERSION)) {
                return;
            }
            data.put(TASK_VERSION_KEY, TASK_VERSION);

            // The update carries only the id and the new data, plus one interval schedule of 1200
            // seconds.
            Task update = new Task();
            update.setId(existTask.getId());
            update.setData(data);

            ScheduleConfig scheduleConfig = new ScheduleConfig();
            scheduleConfig.setScheduleType(TaskScheduleType.INTERVAL);
            scheduleConfig.setSwitchFlag(true);
            ScheduleConfig.IntervalConfig intervalConfig = new ScheduleConfig.IntervalConfig(ScheduleConfig.TimeUnit.SECOND, 1200);
            scheduleConfig.setConfig(intervalConfig);

            starmapServiceFactory.getTaskService()
                    .updateTask(update, CollectionUtils.singletonList(scheduleConfig), CollectionUtils.emptyList());
            log.info("completeCheckTask update to version:{}", TASK_VERSION);

            return;
        }

        // 3.不存在就调用taskService添加任务
        Task task = new Task();

        // Tenant, workspace and creator are all SYSTEM; together with TASK_GUID they form the key
        // that getByGuid finds on later starts.
        task.setTenantId(SYSTEM);
        task.setWorkspaceId(SYSTEM);
        task.setType(RP_COMPLETE_CHECK_TASK_TYPE);
        task.setGuid(TASK_GUID);
        task.setCreateOperator(SYSTEM);
        StrategyConfig strategyConfig = new StrategyConfig();
        // 使用静态任务
        strategyConfig.setProcessTaskType(ProcessTaskType.STATIC);
        task.setStrategyConfig(strategyConfig);

        ScheduleConfig scheduleConfig = new ScheduleConfig();
        scheduleConfig.setScheduleType(TaskScheduleType.INTERVAL);
        scheduleConfig.setSwitchFlag(true);
        // 每600秒补偿检查一次
        ScheduleConfig.IntervalConfig intervalConfig = new ScheduleConfig.IntervalConfig(ScheduleConfig.TimeUnit.SECOND, 600);
        scheduleConfig.setConfig(intervalConfig);
        starmapServiceFactory.getTaskService().addTask(task, scheduleConfig, CollectionUtils.emptyList());
    }
}
