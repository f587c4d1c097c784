/*
 * Runs the program's SQL against PostgreSQL and checks the MySQL-to-DM rewrite. The first test
 * starts a worker process of its own and gives it an interval-scheduled shell task and a two-task
 * process. It then checks the hourly statistics and a case-insensitive guid search. The second
 * test renders the hourly statistics statement, rewrites it with `Mysql2DMSqlAdapter`, and checks
 * that the adapter bean exists only when `tse.db.type` is dm. The worker process is kept in a
 * static field so the static `@AfterAll` method can destroy it.
 */
package com.rallavex.tse;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.tse.common.dao.conf.Mysql2DMSqlAdapter;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.TaskStatisticsService;
import com.rallavex.tse.core.service.query.PageTaskQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's MySQL SQL on PostgreSQL, and rewritten for DM. Its context is on PostgreSQL, so it
 * runs in a JVM of its own (see the surefire settings).
 */
@TestPropertySource(properties = {"server.port=18070", "tse.db.type=postgresql",
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/tse_test", "spring.datasource.username=postgres"})
class SqlAdapterTest extends TseTestBase {

    // Set by the first test and destroyed after all tests.
    private static Process worker;

    @Resource
    private SqlSessionFactory sqlSessionFactory;
    @Resource
    private TaskProcessService taskProcessService;
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private TaskStatisticsService taskStatisticsService;

    @AfterAll
    static void stopWorker() {
        worker.destroy();
    }

    @Test
    void scheduledTaskAndProcessRunAsOnMariaDb() throws Exception {
        // The worker is a separate process, so it must be registered before the schedule is set.
        worker = startWorker(18070, 18171);
        await(() -> clusterNodeService.selectByIpAndPort("127.0.0.1", 18171), 10000);
        String tenant = unique("tenant-");
        TaskModel task = saveShellTask(tenant, unique("etl-"), "echo pg", Map.of());
        ScheduleConfig schedule = new ScheduleConfig();
        schedule.setScheduleType(TaskScheduleType.INTERVAL);
        schedule.setSwitchFlag(true);
        // Runs every 2 seconds, so at least one scheduled run happens during the waits below.
        schedule.setConfig(new ScheduleConfig.IntervalConfig(ScheduleConfig.TimeUnit.SECOND, 2));
        taskService.updateTaskScheduleConfig(task.getId(), null, schedule);

        TaskProcess process = new TaskProcess();
        process.setTenantId(tenant);
        process.setWorkspaceId("ws");
        process.setName("pg");
        ProcessAssembly assembly = new ProcessAssembly();
        assembly.setProcess(process);
        assembly.setTasks(Arrays.asList(shell("first"), shell("second")));
        TaskGuidRelation relation = new TaskGuidRelation();
        relation.setPreGuid("first");
        relation.setPostGuid("second");
        assembly.setTaskRelations(List.of(relation));
        Long processId = taskProcessService.createProcessAssembly(assembly);
        taskProcessService.onlineProcess(processId, "tester");
        Long run = taskProcessService.executeProcess(processId, "tester", "pg", new JSONObject());
        // Waits up to 20 s for the whole process instance to reach SUCCESS.
        await(() -> taskProcessInstanceService.getById(run).getStatus().equals(ProcessInstanceStatus.SUCCESS.getValue()), 20000);

        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTenantId(tenant);
        List<TaskInstanceHourStatDO> byHour = await(() -> {
            List<TaskInstanceHourStatDO> stats = taskStatisticsService.statTaskByHour(query);
            // Needs at least 3 runs in the tenant: the process's two tasks plus at least one
            // scheduled run.
            return stats.stream().mapToLong(TaskInstanceHourStatDO::getCount).sum() >= 3 ? stats : null;
        }, 15000);
        // The hour key must read as year-month-day and a two-digit hour, as MySQL's formatting
        // gives.
        assertTrue(byHour.get(0).getHour().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}"));

        // a guid fragment is found whatever its case, as on MySQL
        PageTaskQuery byGuid = new PageTaskQuery();
        // An upper-case fragment of the lower-case "etl-" guid prefix; exactly 1 match means the
        // search ignored case and found only the scheduled task.
        byGuid.setGuidLike("ETL-");
        byGuid.setTenantId(tenant);
        assertEquals(1, taskService.pageTask(new Page<>(), byGuid).getTotal());
    }

    private Task shell(String guid) {
        Task task = new Task();
        task.setGuid(guid);
        task.setType("SHELL");
        task.setData(new JSONObject(Map.of("command", "echo " + guid)));
        return task;
    }

    @Test
    void theHourStatementIsRewrittenForDmAndTheSettingCreatesTheAdapter() {
        // Renders the statement as MyBatis would run it, with an empty query, so the rewrite sees
        // real SQL.
        String sql = sqlSessionFactory.getConfiguration()
                .getMappedStatement("com.rallavex.tse.common.dao.TaskInstanceStatMapper.statByHour")
                .getBoundSql(new TaskInstanceQuery()).getSql();
        String rewritten = new Mysql2DMSqlAdapter().rewrite(sql);
        assertFalse(rewritten.contains("DATE_FORMAT"));
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts the matches:
        // exactly 2 `TO_CHAR` hour expressions.
        assertEquals(2, rewritten.split("TO_CHAR\\(start_time, 'YYYY-MM-DD HH24'\\)", -1).length - 1);

        // With `tse.db.type=dm` the adapter class yields one bean, and with no setting it yields
        // none.
        new ApplicationContextRunner().withUserConfiguration(Mysql2DMSqlAdapter.class).withPropertyValues("tse.db.type=dm")
                .run(context -> assertEquals(1, context.getBeanNamesForType(Mysql2DMSqlAdapter.class).length));
        new ApplicationContextRunner().withUserConfiguration(Mysql2DMSqlAdapter.class)
                .run(context -> assertEquals(0, context.getBeanNamesForType(Mysql2DMSqlAdapter.class).length));
    }
}
