/*
 * Tests the period-dependency plugin, first end to end through a running worker and then by
 * calling its services directly. The first test builds a process where task B follows task A, both
 * with DAY period configs. It runs the process for one day, then republishes B for chosen periods
 * and checks each run's status and which period records it leaves behind. The second test checks
 * that a period type spreads down the task graph as relations are added, and that a relation
 * closing a cycle is refused. The third test records upstream periods by hand and asks
 * `PeriodDependencyManager` which periods are effective.
 */
package com.rallavex.tse;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.model.TaskPeriodInstance;
import com.rallavex.tse.core.service.TaskPeriodInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.plugin.PluginConfigUtils;
import com.rallavex.tse.core.service.plugin.perioddependency.PeriodDependencyCheckResult;
import com.rallavex.tse.core.service.plugin.perioddependency.PeriodDependencyManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** A task runs only for the periods its upstream period tasks recorded, and records its own. */
class PeriodDependencyTest extends TseTestBase {

    /**
     * Midnight dates that the period lookups use; the awaits below expect them to match the
     * "2026-12-01" and "2026-12-02" strings passed in run parameters.
     */
    private static final Date DAY1 = Timestamp.valueOf("2026-12-01 00:00:00");
    private static final Date DAY2 = Timestamp.valueOf("2026-12-02 00:00:00");

    @Resource
    private TaskProcessService taskProcessService;
    @Resource
    private TaskPeriodInstanceService taskPeriodInstanceService;
    @Resource
    private TaskRelationService taskRelationService;
    @Resource
    private PeriodDependencyManager periodDependencyManager;

    /**
     * Runs before each test so that published runs have a worker to execute them.
     */
    @BeforeEach
    void worker() throws Exception {
        startWorker();
    }

    @Test
    void runsOnlyForRecordedUpstreamPeriodsAndRecordsItsOwn() throws Exception {
        TaskProcess process = new TaskProcess();
        process.setTenantId(unique("tenant-"));
        process.setWorkspaceId("ws");
        process.setName(unique("process-"));
        ProcessAssembly assembly = new ProcessAssembly();
        assembly.setProcess(process);
        String a = unique("A-");
        String b = unique("B-");
        // A is not forced and B is forced, so B's runs are limited to the periods A has recorded.
        assembly.setTasks(Arrays.asList(periodTask(a, false), periodTask(b, true)));
        TaskGuidRelation relation = new TaskGuidRelation();
        relation.setPreGuid(a);
        relation.setPostGuid(b);
        // The relation is given by guid, because the tasks have no ids until the assembly is
        // created.
        assembly.setTaskRelations(List.of(relation));
        Long processId = taskProcessService.createProcessAssembly(assembly);
        taskProcessService.onlineProcess(processId, "tester");
        // Ids are looked up by guid within the tenant only after the process is created and
        // online.
        Long taskA = taskService.getTaskByGuid(process.getTenantId(), a).getId();
        Long taskB = taskService.getTaskByGuid(process.getTenantId(), b).getId();

        // Only day 1 is requested, so A records DAY1 and nothing for DAY2.
        taskProcessService.executeProcess(processId, "tester", "day 1", periods("2026-12-01"));
        // B runs after A, so waiting for B's DAY1 record (up to 20 s) also covers A's run.
        await(() -> taskPeriodInstanceService.findTaskPeriodInstance(taskB, DAY1), 20000);
        assertNotNull(taskPeriodInstanceService.findTaskPeriodInstance(taskA, DAY1));

        // forced: only the day A has recorded runs
        assertEquals(TaskStatus.SUCCESS.getValue(), run(taskB, "2026-12-01", "2026-12-02").getStatus());
        // The forced run asked for both days but ran only DAY1, so B still has no DAY2 record even
        // though the run succeeded.
        assertNull(taskPeriodInstanceService.findTaskPeriodInstance(taskB, DAY2));
        // A run whose only period lacks an upstream record has nothing left to run, and it ends
        // DISCARDED.
        assertEquals(TaskStatus.DISCARDED.getValue(), run(taskB, "2026-12-02").getStatus());

        // not forced: every period runs
        Task notForced = taskService.getTaskById(taskB);
        // The task is saved again with `isForceDependency` false, so the same two-day run no
        // longer drops DAY2.
        notForced.setPluginConfig(pluginConfig(false));
        taskService.updateTask(notForced);
        assertEquals(TaskStatus.SUCCESS.getValue(), run(taskB, "2026-12-01", "2026-12-02").getStatus());
        // recorded as the run completes, just after its status
        await(() -> taskPeriodInstanceService.findTaskPeriodInstance(taskB, DAY2), 10000);
    }

    @Test
    void periodTypesFollowTheDagAndCyclesAreRefused() {
        String tenant = unique("tenant-");
        // Only this task carries a DAY period config, and it is forced.
        TaskModel upstream = saveShellTask(tenant, unique("up-"), "echo", Map.of());
        upstream.setPluginConfig(pluginConfig(true));
        taskService.updateTask(upstream);
        Long middle = saveShellTask(tenant, unique("mid-"), "echo", Map.of()).getId();
        Long below = saveShellTask(tenant, unique("low-"), "echo", Map.of()).getId();
        for (Long id : List.of(middle, below)) {
            Task task = taskService.getTaskById(id);
            // These two tasks get keys other than `periodDependency`, so the later check can show
            // those keys survive when the type is written in.
            task.setPluginConfig(JSONObject.parseObject("{\"priority\":7,\"isolate\":true}"));
            taskService.updateTask(task);
        }
        // Below now follows middle, but middle has no period type yet, so below stays NONE.
        taskService.updateTaskPreRelation(below, List.of(pre(middle)));
        assertEquals(PluginConfigDTO.PeriodType.NONE, periodType(below));

        // Linking middle to upstream gives middle DAY, and the type carries on to below, two
        // levels down.
        taskService.updateTaskPreRelation(middle, List.of(pre(upstream.getId())));
        assertEquals(PluginConfigDTO.PeriodType.DAY, periodType(middle));
        assertEquals(PluginConfigDTO.PeriodType.DAY, periodType(below));
        // the other keys of the config stay beside the recomputed type
        for (Long id : List.of(middle, below)) {
            Map<String, Object> config = taskService.getTaskById(id).getPluginConfig();
            assertEquals(List.of(7, true), Arrays.asList(config.get("priority"), config.get("isolate")));
        }

        // Upstream after below would close the loop upstream -> middle -> below -> upstream, so
        // the call must throw.
        assertThrows(IllegalArgumentException.class, () -> taskService.updateTaskPreRelation(upstream.getId(), List.of(pre(below))));
        // The refused call must leave upstream with no pre tasks at all, not a half-saved
        // relation.
        assertEquals(List.of(), taskRelationService.listPreTaskIds(upstream.getId()));
    }

    @Test
    void aDateAnUpstreamTaskLacksCarriesNoUpstreamParams() {
        String tenant = unique("tenant-");
        List<Long> upstream = new ArrayList<>();
        // Two non-forced upstream tasks, so the test checks the manager's filtering on its own
        // rather than a forced discard.
        for (int i = 0; i < 2; i++) {
            TaskModel task = saveShellTask(tenant, unique("up-"), "echo", Map.of());
            task.setPluginConfig(pluginConfig(false));
            taskService.updateTask(task);
            upstream.add(task.getId());
        }
        Long below = saveShellTask(tenant, unique("low-"), "echo", Map.of()).getId();
        taskService.updateTaskPreRelation(below, List.of(pre(upstream.get(0)), pre(upstream.get(1))));
        // the first upstream task has both days, the second only the second day
        record(upstream.get(0), DAY1, 1L);
        record(upstream.get(0), DAY2, 2L);
        // The second upstream has no DAY1 record, and that gap is what removes DAY1 below.
        record(upstream.get(1), DAY2, 3L);

        TaskExecutionContext context = new TaskExecutionContext();
        context.setTaskId(below);
        // The manager is called directly with only the task id in the context, asking about both
        // days.
        PeriodDependencyCheckResult result = periodDependencyManager.filterTaskEffectivePeriod(context, PluginConfigDTO.PeriodType.DAY, List.of(DAY1, DAY2));
        // DAY1 is dropped because one upstream lacks it, and DAY2 stays because both upstreams
        // have it.
        assertEquals(List.of(DAY2), result.getEffectivePeriodDate());
        // Only the DAY2 records' params are gathered: 2 from the first upstream and 3 from the
        // second. The DAY1 record's 1 is left out with its day.
        assertEquals(Set.of(2L, 3L), result.getPeriodTaskParam().getParams().stream().map(param -> param.getLong("processInstanceId")).collect(Collectors.toSet()));
    }

    /**
     * Writes an upstream period record directly, without running the task.
     */
    private void record(Long taskId, Date period, long processInstanceId) {
        TaskPeriodInstance instance = new TaskPeriodInstance();
        instance.setTaskId(taskId);
        instance.setPeriod(period);
        instance.setPeriodType("DAY");
        // The param is a JSON object whose `params` list holds one `processInstanceId`, the shape
        // the manager's result is read back through.
        instance.setParam("{\"params\":[{\"processInstanceId\":" + processInstanceId + "}]}");
        taskPeriodInstanceService.addTaskPeriodInstance(List.of(instance));
    }

    /** Publishes a run of the task for the periods, and gives it once it has ended. */
    private TaskInstance run(Long taskId, String... periods) throws InterruptedException {
        // The context carries only the task id and the period parameters.
        TaskExecutionContext context = new TaskExecutionContext();
        context.setTaskId(taskId);
        // The periods go under a fresh key made from `System.nanoTime()`, so each call adds its
        // own entry to the process params.
        context.getParams().getProcessParams().put(String.valueOf(System.nanoTime()), periods(periods));
        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTaskId(taskId);
        // Counts the task's runs before publishing, so the wait below can tell a new ended run
        // from earlier ones.
        long before = starmapScheduler.getServiceFactory().getTaskInstanceService().pageByQuery(new com.rallavex.starmap.common.entity.Page<>(), query).getTotal();
        starmapScheduler.getTaskPublisher().publishTask(context);
        // the newest run, once there is one more that has ended
        return await(() -> {
            List<TaskInstance> ended = starmapScheduler.getServiceFactory().getTaskInstanceService().pageByQuery(new com.rallavex.starmap.common.entity.Page<>(), query)
                    .getRecords().stream().filter(run -> !Objects.equals(run.getStatus(), TaskStatus.EXECUTING.getValue())).collect(Collectors.toList());
            // A run still EXECUTING is not counted. For example, with 2 earlier runs, a third is
            // returned only once it ends, and the highest id picks the newest. Null means "not
            // yet".
            return ended.size() > before ? ended.stream().max(Comparator.comparing(TaskInstance::getId)).get() : null;
        }, 20000);
    }

    /**
     * Builds the run parameter: the list of period strings together with a DAY period type.
     */
    private static JSONObject periods(String... periods) {
        JSONObject param = new JSONObject();
        param.put("periods", Arrays.asList(periods));
        param.put("periodType", "DAY");
        return param;
    }

    /**
     * A plugin config holding only `periodDependency`, with DAY type and the given forced flag.
     */
    private static JSONObject pluginConfig(boolean forced) {
        return JSONObject.parseObject("{\"periodDependency\":{\"periodType\":\"DAY\",\"isForceDependency\":" + forced + "}}");
    }

    /**
     * A shell task that echoes its own guid and carries a DAY period config.
     */
    private static Task periodTask(String guid, boolean forced) {
        Task task = new Task();
        task.setGuid(guid);
        task.setType("SHELL");
        task.setData(new JSONObject(Map.of("command", "echo " + guid)));
        task.setPluginConfig(pluginConfig(forced));
        return task;
    }

    /**
     * Only the pre side is set; the task that follows it is the one passed to
     * `updateTaskPreRelation`.
     */
    private static TaskRelation pre(Long taskId) {
        TaskRelation relation = new TaskRelation();
        relation.setPreId(taskId);
        return relation;
    }

    /**
     * Reads the period type back from the stored task, so the assertions see what was saved, not
     * what the test set.
     */
    private PluginConfigDTO.PeriodType periodType(Long taskId) {
        return PluginConfigUtils.getPeriodDependencyConfig(taskService.getTaskById(taskId)).getPeriodType();
    }
}
