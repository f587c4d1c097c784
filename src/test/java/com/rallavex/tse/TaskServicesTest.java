/*
 * Covers the task-side services one by one against the running application, with a worker started
 * before each test so that published or scheduled tasks actually run. Each test works under its
 * own tenant from unique() and polls for run results with the base class's await. The helpers at
 * the end build bare task, process instance and task instance rows, and read runs and per-status
 * counts back.
 */
package com.rallavex.tse;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskQuartzScheduleService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskStatisticsService;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The task-side service calls, one test per service. */
class TaskServicesTest extends TseTestBase {

    @Resource
    private TaskInstanceService taskInstanceService;
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private TaskQuartzScheduleService scheduleService;
    @Resource
    private TaskStatisticsService statisticsService;
    @Resource
    private TaskRelationService taskRelationService;

    @BeforeEach
    void worker() throws Exception {
        // Waits until the worker is registered, so published and cron-triggered tasks run.
        startWorker();
    }

    @Test
    void taskService() {
        String tenant = unique("tenant-");
        TaskModel saved = saveShellTask(tenant, unique("job-"), "echo hi", Map.of("owner", "bi"));
        // updateTask reports one updated row, and the plugin config is read back unchanged.
        saved.setPluginConfig(Map.of("priority", 5));
        assertEquals(1, taskService.updateTask(saved));
        TaskModel read = taskService.getTaskModelById(saved.getId());
        // The stored data is the given map plus the command entry.
        assertEquals(Map.of("owner", "bi", "command", "echo hi"), read.getData());
        assertEquals(Map.of("priority", 5), read.getPluginConfig());
        assertEquals(saved.getId(), taskService.getTaskModelByGuid(tenant, saved.getGuid()).getId());

        saveShellTask(tenant, unique("other-"), "echo", Map.of());
        PageTaskQuery query = new PageTaskQuery();
        query.setTenantId(tenant);
        // The guid is "job-" plus eight characters, so substring(2, 8) is "b-" and four random
        // characters, matched only by this task.
        query.setGuidLike(saved.getGuid().substring(2, 8));
        assertEquals(List.of(saved.getId()), ids(taskService.pageTask(new Page<>(), query).getRecords(), Task::getId));
        query.setGuidLike(null);
        // Without the guid filter, both of the tenant's tasks are found.
        assertEquals(2, taskService.queryTask(query).size());

        MultiAddTask multi = new MultiAddTask();
        multi.getTasks().put("a", task(tenant, unique("a-")));
        multi.getTasks().put("b", task(tenant, unique("b-")));
        MultiAddTask.AliasRelation relation = new MultiAddTask.AliasRelation();
        relation.setPreAlias("a");
        relation.setPostAlias("b");
        multi.setRelations(List.of(relation));
        // The returned map takes each alias to the new task's id, and the alias relation becomes a
        // real a-before-b relation.
        Map<String, Long> added = taskService.multiAddTask(multi);
        assertEquals(List.of(added.get("a")), taskRelationService.listPreTaskIds(added.get("b")));
        List<Task> addedTasks = taskService.listByTaskIds(new ArrayList<>(added.values()));
        assertEquals(2, addedTasks.size());

        // Once deleted, the task is found neither by id nor by guid.
        assertEquals(1, taskService.deleteTask(read));
        assertNull(taskService.getTaskById(saved.getId()));
        assertNull(taskService.getTaskByGuid(tenant, saved.getGuid()));
        assertEquals(2, taskService.deleteTasks(addedTasks));
        assertTrue(taskService.listByTaskIds(new ArrayList<>(added.values())).isEmpty());
        // Unknown ids give null, zero updated rows, and an IllegalArgumentException for the
        // pre-relation update.
        assertNull(taskService.getTaskModelById(-1L));
        assertEquals(0, taskService.updateTaskScheduleConfig(-1L, null, new ScheduleConfig()));
        assertThrows(IllegalArgumentException.class, () -> taskService.updateTaskPreRelation(-1L, new ArrayList<TaskRelation>()));
    }

    @Test
    void taskInstanceService() throws Exception {
        TaskModel task = saveShellTask(unique("tenant-"), unique("run-"), "echo run", Map.of());
        publish(task.getId());
        // Re-reads the run found by ended through getById, so both read paths are checked.
        TaskInstance run = taskInstanceService.getById(await(() -> ended(task.getId()), 15000).getId());
        assertEquals("run\n", run.getResult());
        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setIds(List.of(run.getId()));
        assertEquals(List.of(run.getId()), ids(taskInstanceService.pageTaskInstance(new Page<>(), query).getRecords(), TaskInstance::getId));
        // The run succeeded with status 2, as the statistics test shows, so adding "status = 3" to
        // the id filter leaves nothing.
        query.setCustomQuerySql("status = 3");
        assertEquals(0, taskInstanceService.pageTaskInstance(new Page<>(), query).getTotal());
        assertNull(taskInstanceService.getById(-1L));
    }

    @Test
    void taskProcessInstanceService() {
        String tenant = unique("tenant-");
        // The current time serves only as a shared process id for the two rows; no process with
        // this id is created.
        Long processId = System.currentTimeMillis();
        Long first = processRun(tenant, processId);
        Long second = processRun(tenant, processId);
        TaskProcessInstance update = new TaskProcessInstance();
        update.setId(first);
        update.setRemark("done");
        // With an id set, saveOrUpdate updates that row and returns its id.
        assertEquals(first, taskProcessInstanceService.saveOrUpdate(update));
        TaskProcessInstance read = taskProcessInstanceService.getById(first);
        assertEquals("done", read.getRemark());
        // The tenant survives the update even though the update object left it unset.
        assertEquals(tenant, read.getTenantId());
        PageProcessInstanceQuery query = new PageProcessInstanceQuery();
        query.setProcessIds(List.of(processId));
        assertEquals(2, taskProcessInstanceService.pageTask(new Page<>(), query).getTotal());

        Long firstRun = taskRun(first);
        Long secondRun = taskRun(second);
        // Deleting a process instance also removes the task runs linked to it, while the other
        // instance and its run stay.
        taskProcessInstanceService.delete(first);
        assertNull(taskProcessInstanceService.getById(first));
        assertNull(taskInstanceService.getById(firstRun));
        assertNotNull(taskProcessInstanceService.getById(second));
        assertNotNull(taskInstanceService.getById(secondRun));
    }

    @Test
    void taskQuartzScheduleService() throws Exception {
        String tenant = unique("tenant-");
        Long taskId = saveShellTask(tenant, unique("cron-"), "echo cron", Map.of()).getId();
        ScheduleConfig schedule = new ScheduleConfig();
        schedule.setScheduleType(TaskScheduleType.CRON);
        // A cron expression firing every two seconds, so the three computed times are 2000 ms
        // apart.
        schedule.setConfig("*/2 * * * * ?");
        Date before = new Date();
        scheduleService.addTaskSchedule(taskId, schedule);
        List<Date> times = scheduleService.calFutureTriggerTime(taskId, 3);
        assertEquals(3, times.size());
        assertTrue(times.get(0).after(before));
        assertEquals(2000, times.get(1).getTime() - times.get(0).getTime());
        assertEquals(2000, times.get(2).getTime() - times.get(1).getTime());
        // Waits for at least two cron-triggered runs to exist.
        await(() -> runs(taskId).size() >= 2, 15000);

        ScheduleConfig off = new ScheduleConfig();
        off.setSwitchFlag(false);
        // The wrong tenant changes zero rows; the task's own tenant changes one.
        assertEquals(0, scheduleService.switchTaskSchedule("other", taskId, off));
        assertEquals(1, scheduleService.switchTaskSchedule(tenant, taskId, off));
        assertEquals(false, scheduleService.getScheduleByTaskId(taskId).getSwitchFlag());
        // The first pause lets a trigger already under way finish; then no new run may appear over
        // the next three seconds, one and a half cron periods.
        Thread.sleep(3000);
        int count = runs(taskId).size();
        Thread.sleep(3000);
        assertEquals(count, runs(taskId).size());

        // After deletion there is no schedule and no future trigger time.
        assertEquals(1, scheduleService.deleteTaskScheduleByTaskIds(List.of(taskId)));
        assertNull(scheduleService.getScheduleByTaskId(taskId));
        assertTrue(scheduleService.calFutureTriggerTime(taskId, 3).isEmpty());
        // A switched-off schedule can also be added and then removed with deleteTaskSchedule.
        scheduleService.addTaskSchedule(taskId, off);
        scheduleService.deleteTaskSchedule(taskId, off);
        assertNull(scheduleService.getScheduleByTaskId(taskId));
        assertThrows(IllegalArgumentException.class, () -> scheduleService.addTaskSchedule(-1L, new ScheduleConfig()));
    }

    @Test
    void taskStatisticsService() throws Exception {
        String tenant = unique("tenant-");
        TaskModel ok = saveShellTask(tenant, unique("ok-"), "echo ok", Map.of());
        TaskModel bad = saveShellTask(tenant, unique("bad-"), "exit 2", Map.of());
        publish(ok.getId());
        publish(bad.getId());
        // The ok run's start time decides which hour bucket is expected.
        Date started = await(() -> ended(ok.getId()), 15000).getStartTime();
        await(() -> ended(bad.getId()), 15000);

        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTenantId(tenant);
        // One run with status 2 from ok and one with status 3 from bad.
        assertEquals(Map.of(2, 1L, 3, 1L), byStatus(query));
        query.setTaskIds(List.of(ok.getId()));
        assertEquals(Map.of(2, 1L), byStatus(query));
        query.setTaskType("SHELL");
        List<TaskInstanceHourStatDO> hours = statisticsService.statTaskByHour(query);
        assertEquals(1, hours.size());
        // The hour key is the start time in the "yyyy-MM-dd HH" format, here formatted in the
        // JVM's default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH").format(started), hours.get(0).getHour());
        // A start time an hour ahead excludes both runs.
        query.setStartTime(new Date(System.currentTimeMillis() + 3600_000));
        assertTrue(byStatus(query).isEmpty());

        ok.setPluginConfig(Map.of("isolate", true));
        taskService.updateTask(ok);
        bad.setPluginConfig(Map.of("isolate", false));
        taskService.updateTask(bad);
        // Only a task whose plugin config has isolate true is listed, and a deleted task drops
        // out.
        assertEquals(List.of(ok.getId()), statisticsService.selectIsolateTask(tenant));
        taskService.deleteTask(ok);
        assertTrue(statisticsService.selectIsolateTask(tenant).isEmpty());
    }

    /**
     * Builds a bare task without command data, used only for multiAddTask.
     */
    private static Task task(String tenant, String guid) {
        Task task = new Task();
        task.setTenantId(tenant);
        task.setGuid(guid);
        task.setType("SHELL");
        return task;
    }

    private Long processRun(String tenant, Long processId) {
        TaskProcessInstance instance = new TaskProcessInstance();
        instance.setTenantId(tenant);
        instance.setProcessId(processId);
        return taskProcessInstanceService.saveOrUpdate(instance);
    }

    private Long taskRun(Long processInstanceId) {
        TaskInstance run = new TaskInstance();
        // Task id 0 and the instance id as a string link this run to one process instance, which
        // is what the delete above removes by.
        run.setTaskId(0L);
        run.setProcessInstanceIds(String.valueOf(processInstanceId));
        starmapScheduler.getServiceFactory().getTaskInstanceService().save(run);
        return run.getId();
    }

    private List<TaskInstance> runs(Long taskId) {
        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setTaskIds(List.of(taskId));
        Page<TaskInstance> page = new Page<>();
        // A page of 100 keeps the cron run counts from being capped by a smaller default page
        // size.
        page.setSize(100);
        return taskInstanceService.pageTaskInstance(page, query).getRecords();
    }

    private TaskInstance ended(Long taskId) {
        // The newest run whose status is not 1, or null so await keeps polling.
        return runs(taskId).stream().filter(run -> run.getStatus() != 1).findFirst().orElse(null);
    }

    private Map<Integer, Long> byStatus(TaskInstanceQuery query) {
        // Turns the per-status rows into a map from status code to run count.
        return statisticsService.statTaskByStatus(query).stream().collect(Collectors.toMap(TaskInstanceStatusStatDO::getStatus, TaskInstanceStatusStatDO::getCount));
    }

    private static <T> List<Long> ids(List<T> rows, java.util.function.Function<T, Long> id) {
        return rows.stream().map(id).collect(Collectors.toList());
    }
}
