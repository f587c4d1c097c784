package com.rallavex.tse;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.TaskService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The program as it starts, on the test database; every test class shares this one context.
 */
@SpringBootTest(classes = TseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ActiveProfiles("test")
public abstract class TseTestBase {

    /** The master's port; another may be given as a system property. */
    protected static final int MASTER_PORT = Integer.getInteger("server.port", 18080);

    private static Process worker;

    @Resource
    protected TaskService taskService;

    @Resource
    protected ClusterNodeService clusterNodeService;

    @Resource
    protected StarmapScheduler starmapScheduler;

    /** Starts the worker stand-in, which registers with the master on the port given. */
    protected static Process startWorker(int masterPort, int port) throws IOException {
        return new ProcessBuilder("python3", "stubs/worker/worker.py", "--master", "http://127.0.0.1:" + masterPort,
                "--port", String.valueOf(port)).inheritIO().start();
    }

    /** Starts one worker for all tests, and waits until the master has it. */
    protected void startWorker() throws Exception {
        int port = MASTER_PORT + 100;
        if (worker == null) {
            worker = startWorker(MASTER_PORT, port);
            Runtime.getRuntime().addShutdownHook(new Thread(worker::destroy));
        }
        await(() -> clusterNodeService.selectByIpAndPort("127.0.0.1", port), 10000);
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Saves a task that the worker stand-in runs: the command, with more data when given. */
    protected TaskModel saveShellTask(String tenantId, String guid, String command, Map<String, Object> data) {
        TaskModel task = new TaskModel();
        task.setTenantId(tenantId);
        task.setWorkspaceId("ws");
        task.setGuid(guid);
        task.setType("SHELL");
        task.setData(new HashMap<>(data));
        task.getData().put("command", command);
        taskService.saveTask(task);
        return task;
    }

    protected void publish(Long taskId) {
        TaskExecutionContext context = new TaskExecutionContext();
        context.setTaskId(taskId);
        starmapScheduler.getTaskPublisher().publishTask(context);
    }

    /** Waits until the value is there, or fails. */
    protected static <T> T await(Supplier<T> value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not there after " + timeoutMs + " ms");
    }
}
