/*
 * Runs tasks and processes end to end through the live scheduler and a separate worker process,
 * then polls the database and the master until the expected results appear. Each test makes its
 * own tenant with unique(), so counts and queue checks see only that test's rows. Checks go
 * through await, which retries a supplier every 200 ms until it yields something other than null
 * or false; that is why helpers such as ended, atLeast and endedRun return null to mean not yet.
 * Some tests write rows straight through the mappers to build states the services then act on,
 * such as stale queue items, old start times or a busy tenant.
 */
package com.rallavex.tse;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.mapper.TaskInstanceMapper;
import com.rallavex.tse.common.dao.TaskQueueItemMapper;
import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.ResourceGroupService;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.TaskQueueService;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.core.service.resource.ResourceTaskRateLimit;
import com.rallavex.tse.core.service.task.alarm.CompleteCheckTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tasks run: publish, resource group, queue, pull, executor, interceptors, worker. */
class TaskRunTest extends TseTestBase {

    @Resource
    private ResourceGroupService resourceGroupService;
    @Resource
    private TaskInstanceService taskInstanceService;
    @Resource
    private TaskQueueService taskQueueService;
    @Resource
    private TaskQueueItemMapper taskQueueItemMapper;
    @Resource
    private TaskInstanceMapper taskInstanceMapper;
    @Resource
    private TaskProcessService taskProcessService;
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private CompleteCheckTask completeCheckTask;
    @Resource
    private ResourceTaskRateLimit resourceTaskRateLimit;
    /**
     * Used only to read which task instances the master currently records as running on a given
     * worker.
     */
    @Resource
    private MasterClusterManager masterClusterManager;

    @BeforeEach
    void worker() throws Exception {
        // The base class starts the worker process once per JVM, but it waits for the master to
        // list it before every test, so no test publishes before a worker is registered.
        startWorker();
    }

    @Test
    void tasksRunInTheResourceGroupTheirRuleMatches() throws Exception {
        String tenant = unique("tenant-");
        ResourceGroup byGuid = group(tenant, 1, rule -> rule.setGuidRegex("^etl-"), null);
        ResourceGroup byExpression = group(tenant, 2, rule -> rule.setRuleEvalExpr("owner == 'bi'"), 1);

        // The "etl-" guid prefix is what lets the priority 1 regex match this task.
        TaskModel scheduled = saveShellTask(tenant, unique("etl-"), "sleep 1; echo scheduled", Map.of());
        ScheduleConfig schedule = new ScheduleConfig();
        schedule.setScheduleType(TaskScheduleType.INTERVAL);
        schedule.setSwitchFlag(true);
        schedule.setConfig(new ScheduleConfig.IntervalConfig(ScheduleConfig.TimeUnit.SECOND, 2));
        // A switched-on two-second interval makes the scheduler queue this task by itself, so it
        // is never published by hand.
        taskService.updateTaskScheduleConfig(scheduled.getId(), null, schedule);
        // The owner entry goes into the task data, where the priority 2 expression reads it; the
        // "bi-" guid keeps the regex group from matching first.
        TaskModel first = saveShellTask(tenant, unique("bi-"), "sleep 2; echo bi", Map.of("owner", "bi"));
        TaskModel second = saveShellTask(tenant, unique("bi-"), "sleep 2; echo bi", Map.of("owner", "bi"));
        TaskModel failing = saveShellTask(tenant, unique("misc-"), "sleep 1; echo broken >&2; exit 3", Map.of());
        // each item stays queued while its run lasts, a second at least
        assertEquals(byGuid.getId(), queuedItem(scheduled.getId()).getResourceGroupId());
        publish(first.getId());
        assertEquals(byExpression.getId(), queuedItem(first.getId()).getResourceGroupId());
        publish(second.getId());
        publish(failing.getId());
        // No rule matches a "misc-" guid without an owner, so the item falls back to group 0.
        assertEquals(0L, queuedItem(failing.getId()).getResourceGroupId());

        // atLeast returns null while fewer than two successful runs exist, so await keeps polling;
        // at one run per two seconds, 20 s leaves room for queueing and worker delays.
        List<TaskInstance> scheduledRuns = await(() -> atLeast(succeeded(scheduled.getId()), 2), 20000);
        // Reuses the same config object with its flag cleared, so no further runs are scheduled
        // after this line.
        taskService.updateTaskScheduleConfig(scheduled.getId(), null, switchedOff(schedule));
        // Runs come back newest first, and the result keeps the trailing newline of the echoed
        // output.
        assertEquals("scheduled\n", scheduledRuns.get(0).getResult());

        TaskInstance failed = await(() -> ended(failing.getId()), 10000);
        assertEquals(TaskStatus.FAILED.getValue(), failed.getStatus());
        // The failure message is the stderr text without its newline, unlike the result field
        // above.
        assertEquals("broken", failed.getErrorMsg());

        // the group with rate limit 1 runs its tasks one at a time
        TaskInstance one = await(() -> ended(first.getId()), 15000);
        TaskInstance other = await(() -> ended(second.getId()), 15000);
        // Passes only when the two run intervals do not overlap: with runs at 0–2 s and 2–4 s, the
        // second starts not before the first ends, so the right-hand side is true.
        assertTrue(!one.getStartTime().before(other.getEndTime()) || !other.getStartTime().before(one.getEndTime()));
        // Ended items leave the queue; this waits until none of the tenant's items remain.
        await(() -> taskQueueItemMapper.selectCount(new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenant)) == 0, 10000);
    }

    @Test
    void processRunsItsDagAndRecoversAndCancels() throws Exception {
        String tenant = unique("tenant-");
        // one run at a time: a recovery's reruns wait for each other
        group(tenant, 1, rule -> rule.setTaskType("SHELL"), 1);
        Long processId = process(tenant, "echo A", "echo B", "echo C");
        // Returns the id of the process instance, which endedRun and runsByGuid then poll.
        Long instanceId = taskProcessService.executeProcess(processId, "tester", "run", new JSONObject());
        // endedRun yields the status only once it is past EXECUTING.
        assertEquals(ProcessInstanceStatus.SUCCESS.getValue(), await(() -> endedRun(instanceId), 20000));
        Map<String, TaskInstance> runs = runsByGuid(instanceId);
        assertFalse(runs.get("B").getStartTime().before(runs.get("A").getEndTime()));
        assertFalse(runs.get("C").getStartTime().before(runs.get("A").getEndTime()));

        // A succeeds while B and C exit with 1, so the whole process run ends FAILED.
        Long failingProcess = process(tenant, "echo A", "exit 1", "exit 1");
        Long failedRun = taskProcessService.executeProcess(failingProcess, "tester", "run", new JSONObject());
        assertEquals(ProcessInstanceStatus.FAILED.getValue(), await(() -> endedRun(failedRun), 20000));
        // Recovery runs the process instance again under the same id, which is why the next await
        // polls failedRun once more.
        taskProcessService.recoverProcessInstance(failedRun, "tester", "again", new JSONObject());
        assertEquals(ProcessInstanceStatus.FAILED.getValue(), await(() -> endedRun(failedRun), 20000));
        Map<String, TaskInstance> reruns = runsByGuid(failedRun);
        // A already succeeded and is not run again, while B and C each run twice and fail twice:
        // counts 1, 2, 2.
        assertEquals(List.of(1, 2, 2), Arrays.asList(instances(reruns.get("A").getTaskId()).size(),
                instances(reruns.get("B").getTaskId()).size(), instances(reruns.get("C").getTaskId()).size()));
        Date end = taskProcessInstanceService.getById(failedRun).getEndTime();
        // The process end time must not come before the end of either rerun, so it reflects the
        // recovery and not the first attempt.
        assertFalse(end.before(reruns.get("B").getEndTime()) || end.before(reruns.get("C").getEndTime()));

        // A sleeps for a minute, so B and C cannot start before the cancel below.
        Long slowProcess = process(tenant, "sleep 60", "echo B", "echo C");
        Long slowRun = taskProcessService.executeProcess(slowProcess, "tester", "run", new JSONObject());
        // runsByGuid has no "A" entry until A's instance exists, so await polls until it does.
        TaskInstance running = await(() -> runsByGuid(slowRun).get("A"), 10000);
        // The worker listens on MASTER_PORT + 100, the same port the base class starts it on.
        Long workerId = clusterNodeService.selectByIpAndPort("127.0.0.1", MASTER_PORT + 100).getId();
        // Cancelling only after the master reports A on the worker makes the cancel reach a run
        // that is actually executing.
        await(() -> runsOnWorker(workerId).contains(running.getId()), 10000);
        taskProcessService.cancel(slowRun, "tester");
        // Both statuses are read right after cancel returns, with no await, so cancel must have
        // written STOPPED to the process and task instances before returning.
        assertEquals(ProcessInstanceStatus.STOPPED.getValue(), taskProcessInstanceService.getById(slowRun).getStatus());
        assertEquals(TaskStatus.STOPPED.getValue(), taskInstanceService.getById(running.getId()).getStatus());
        // The worker drops the run only later, so this one is awaited.
        await(() -> !runsOnWorker(workerId).contains(running.getId()), 10000);
        await(() -> taskQueueItemMapper.selectCount(new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenant)) == 0, 10000);
    }

    @Test
    void processUpdateTouchesOnlyItsOwnTasks() throws Exception {
        String tenant = unique("tenant-");
        Long other = process(tenant, "echo A", "echo B", "echo C");
        Task foreign = tasksOf(other).get(0);
        Long processId = process(tenant, "echo A", "echo B", "echo C");
        // The process is offline when its assembly is updated.
        taskProcessService.offlineProcess(processId, "tester");
        ProcessAssembly assembly = new ProcessAssembly();
        assembly.setProcess(taskProcessService.get(processId));
        // a task that carries the other process's task id under a guid this process lacks
        Task submitted = task(unique("new-"), "echo new");
        // The id belongs to the other process's first task, while the guid is new to this process.
        submitted.setId(foreign.getId());
        assembly.setTasks(List.of(submitted));
        taskProcessService.updateProcessAssembly(assembly);
        // The other process's task keeps its guid, so the update did not write over a task it does
        // not own.
        assertEquals(foreign.getGuid(), taskService.getTaskById(foreign.getId()).getGuid());
        // This process now holds only the submitted task; its own A, B and C are gone.
        assertEquals(List.of(submitted.getGuid()), tasksOf(processId).stream().map(Task::getGuid).collect(Collectors.toList()));
    }

    @Test
    void completeCheckRepublishesLostItemsAndStopsOverdueRuns() throws Exception {
        String tenant = unique("tenant-");
        TaskModel lost = saveShellTask(tenant, unique("lost-"), "echo again", Map.of());
        TaskExecutionContext context = new TaskExecutionContext();
        context.setTaskId(lost.getId());
        TaskQueueItem item = new TaskQueueItem();
        item.setTenantId(tenant);
        item.setTaskId(lost.getId());
        // -1 matches no saved group, so only the complete check can get this item run.
        item.setResourceGroupId(-1L);
        item.setPriority(3);
        item.setData(JsonUtils.toString(context));
        taskQueueService.add(item);
        TaskQueueItemDO stored = taskQueueItemMapper.selectOne(new QueryWrapper<TaskQueueItemDO>().eq("task_id", lost.getId()));
        // Status 1 with an update time two hours back (7200_000 ms) makes the item look taken but
        // long untouched.
        taskQueueItemMapper.update(null, new UpdateWrapper<TaskQueueItemDO>().eq("id", stored.getId())
                .set("status", 1).set("gmt_update", new Date(System.currentTimeMillis() - 7200_000)));

        TaskModel overdue = saveShellTask(tenant, unique("slow-"), "sleep 60", Map.of());
        StrategyConfig strategy = new StrategyConfig();
        // A one-second stop threshold against a 60-second sleep.
        strategy.setStopThresholdSecond(1L);
        overdue.setStrategyConfig(strategy);
        taskService.updateTask(overdue);
        publish(overdue.getId());
        // once bound to the worker, the run is not written again until it ends
        TaskInstance running = await(() -> instances(overdue.getId()).stream()
                .filter(run -> run.getParam().containsKey("workerClusterId")).findFirst().orElse(null), 10000);
        // Moving the start time two hours back puts the run far over its threshold; the worker
        // does not write the row again until the run ends, so this value stays.
        taskInstanceMapper.update(null, new UpdateWrapper<TaskInstance>().eq("id", running.getId())
                .set("start_time", new Date(System.currentTimeMillis() - 7200_000)));

        // Runs one pass of the check directly, with an empty context, instead of waiting for it to
        // be scheduled.
        completeCheckTask.execute(new TaskExecutionContext());

        // The stale item was put back and run, giving the echoed output.
        assertEquals("again\n", await(() -> ended(lost.getId()), 10000).getResult());
        TaskInstance stopped = taskInstanceService.getById(running.getId());
        assertEquals(TaskStatus.STOPPED.getValue(), stopped.getStatus());
        // The stop reason is written as an error message starting with this prefix.
        assertTrue(stopped.getErrorMsg().startsWith("任务执行超时"));
    }

    @Test
    void rateLimitIsCappedByTheTenantAndQueuesComeByTheirTopPriority() throws Exception {
        String tenant = unique("tenant-");
        // the tenant runs 95 of its 100
        executing(tenant, 0, 95);
        // Empty rules and rate limits of 17, 2 and none.
        ResourceGroup wide = group(tenant, 1, rule -> { }, 17);
        ResourceGroup narrow = group(tenant, 2, rule -> { }, 2);
        ResourceGroup unlimited = group(tenant, 3, rule -> { }, null);
        // wide's 17 is cut to the tenant's 5 left; narrow keeps its own 2 because it is smaller;
        // unlimited gets the tenant's 5.
        assertEquals(5, resourceTaskRateLimit.remainingExecutablesCnt(tenant, wide));
        assertEquals(2, resourceTaskRateLimit.remainingExecutablesCnt(tenant, narrow));
        assertEquals(5, resourceTaskRateLimit.remainingExecutablesCnt(tenant, unlimited));

        // at its limit, nothing of the tenant is pulled: its queues keep their waiting items
        executing(tenant, 95, 100);
        // Each pair is a group number and a priority: group -11 holds 50, -12 holds 70 and 10, and
        // -13 holds 90.
        for (int[] queued : new int[][] {{1, 50}, {2, 70}, {2, 10}, {3, 90}}) {
            TaskQueueItem item = new TaskQueueItem();
            item.setTenantId(tenant);
            // Task ids -1050, -1070, -1010 and -1090 stay clear of the -1 to -100 used by
            // executing().
            item.setTaskId(-1000L - queued[1]);
            item.setResourceGroupId(-10L - queued[0]);
            item.setPriority(queued[1]);
            item.setData(JsonUtils.toString(new TaskExecutionContext()));
            taskQueueService.add(item);
        }
        // With a limit of 2, the queues come back by their top priority, 90 for -13 and then 70
        // for -12; -11, with 50, is left out.
        List<TaskQueue> queues = taskQueueService.listNotEmptyQueue(Collections.emptyList(), 2);
        assertEquals(Arrays.asList(-13L, -12L), queues.stream().map(TaskQueue::getResourceGroupId).collect(Collectors.toList()));
        // Removes this tenant's waiting and executing rows so nothing of it is left in the queue
        // table.
        taskQueueItemMapper.delete(new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenant));
    }

    /** Items that the tenant runs, numbered from the first to the last given, in no resource group. */
    private void executing(String tenant, int from, int to) {
        for (int i = from; i < to; i++) {
            TaskQueueItemDO item = new TaskQueueItemDO();
            item.setTenantId(tenant);
            // Task ids -1 to -to, one per item, none of them a saved task.
            item.setTaskId(-1L - i);
            item.setResourceGroupId(0L);
            // Status 1 with group 0 makes the row count as one of the tenant's running items
            // outside any group.
            item.setStatus(1);
            item.setGmtCreate(new Date());
            taskQueueItemMapper.insert(item);
        }
    }

    /**
     * The consumer fills the match rule; a null rate limit leaves the group with no cap of its
     * own.
     */
    private ResourceGroup group(String tenant, int priority, java.util.function.Consumer<ResourceGroup.RuleConfig> rule, Integer rateLimit) {
        ResourceGroup group = new ResourceGroup();
        group.setTenantId(tenant);
        group.setName(unique("group-"));
        group.setMatchPriority(priority);
        group.setRuleConfig(new ResourceGroup.RuleConfig());
        rule.accept(group.getRuleConfig());
        group.setScheduleConfig(new ResourceGroup.ScheduleConfig());
        group.getScheduleConfig().setRateLimit(rateLimit);
        resourceGroupService.save(group);
        return group;
    }

    private Long process(String tenant, String a, String b, String c) throws Exception {
        TaskProcess process = new TaskProcess();
        process.setTenantId(tenant);
        process.setWorkspaceId("ws");
        process.setName(unique("process-"));
        ProcessAssembly assembly = new ProcessAssembly();
        assembly.setProcess(process);
        // unique("") gives eight characters, so every guid is eight characters plus A, B or C;
        // runsByGuid's substring(8) depends on this length.
        String prefix = unique("");
        assembly.setTasks(Arrays.asList(task(prefix + "A", a), task(prefix + "B", b), task(prefix + "C", c)));
        assembly.setTaskRelations(Arrays.asList(relation(prefix + "A", prefix + "B"), relation(prefix + "A", prefix + "C")));
        Long processId = taskProcessService.createProcessAssembly(assembly);
        // Each process is put online as soon as it is created.
        taskProcessService.onlineProcess(processId, "tester");
        return processId;
    }

    private List<Task> tasksOf(Long processId) {
        return starmapScheduler.getServiceFactory().getTaskService().listTaskByProcessId(processId);
    }

    private static Task task(String guid, String command) {
        Task task = new Task();
        task.setGuid(guid);
        task.setType("SHELL");
        task.setData(new JSONObject(Map.of("command", command)));
        return task;
    }

    private static TaskGuidRelation relation(String pre, String post) {
        TaskGuidRelation relation = new TaskGuidRelation();
        relation.setPreGuid(pre);
        relation.setPostGuid(post);
        return relation;
    }

    private static ScheduleConfig switchedOff(ScheduleConfig schedule) {
        schedule.setSwitchFlag(false);
        return schedule;
    }

    private TaskQueueItemDO queuedItem(Long taskId) throws InterruptedException {
        // LIMIT 1 keeps selectOne from meeting more than one row when a scheduled task has several
        // items; await polls until one is there.
        return await(() -> taskQueueItemMapper.selectOne(new QueryWrapper<TaskQueueItemDO>().eq("task_id", taskId).last("LIMIT 1")), 10000);
    }

    private static PageTaskInstanceQuery byTask(Long taskId) {
        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setTaskIds(Collections.singletonList(taskId));
        return query;
    }

    /** The task's ended runs, newest first. */
    private List<TaskInstance> instances(Long taskId) {
        // Reads one page with Page's default size.
        return taskInstanceService.pageTaskInstance(new Page<>(), byTask(taskId)).getRecords();
    }

    private TaskInstance ended(Long taskId) {
        // Because runs come newest first, this is the latest run that is no longer EXECUTING, or
        // null so await keeps polling.
        return instances(taskId).stream().filter(run -> !Objects.equals(run.getStatus(), TaskStatus.EXECUTING.getValue())).findFirst().orElse(null);
    }

    private List<TaskInstance> succeeded(Long taskId) {
        return instances(taskId).stream().filter(run -> Objects.equals(run.getStatus(), TaskStatus.SUCCESS.getValue())).collect(Collectors.toList());
    }

    private static <T> List<T> atLeast(List<T> list, int size) {
        // A null return below the size makes await keep polling.
        return list.size() >= size ? list : null;
    }

    private List<Long> runsOnWorker(Long workerId) {
        return masterClusterManager.getWorkTaskStatus(workerId).getRunningTasks().stream()
                .map(TaskExecutionContext::getTaskInstanceId).collect(Collectors.toList());
    }

    private Integer endedRun(Long instanceId) {
        Integer status = taskProcessInstanceService.getById(instanceId).getStatus();
        // Any status above EXECUTING's value is taken as ended.
        return status > ProcessInstanceStatus.EXECUTING.getValue() ? status : null;
    }

    /** The latest run of each task of the process run, by the last letter of the task guid. */
    private Map<String, TaskInstance> runsByGuid(Long processInstanceId) {
        List<TaskInstance> runs = starmapScheduler.getServiceFactory().getTaskInstanceService().listByProcessInstanceId(processInstanceId);
        // Keys drop the eight-character prefix, so "3f9a2c1bB" becomes "B"; after a recovery a
        // task has several runs, and the merge keeps the later one in the list.
        return runs.stream().collect(Collectors.toMap(run -> taskService.getTaskById(run.getTaskId()).getGuid().substring(8), run -> run, (a, b) -> b));
    }
}
