/*
 * Runs one pull cycle for a single task queue and then starts execution of what it pulled. Under a
 * lock keyed by tenant and resource group, it asks the rate limiter how many more tasks may run
 * and pulls at most that many, capped by the batch size. It then claims the pulled items as
 * executing. The callback always runs after the lock is released, with null when nothing was
 * claimed or pulling failed. Each claimed item is then submitted to the executor. An item is
 * deserialized into an execution context, tagged with its queue item id and run. Its executing
 * record is deleted when the executor reports NO_EXECUTED or throws.
 */
package com.rallavex.tse.core.service.resource;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.LockService;
import com.rallavex.tse.core.service.TaskQueueService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskPullAndExecuteRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(TaskPullAndExecuteRunnable.class);

    private final TaskQueue taskQueue;

    private final ResourceTaskRateLimit resourceTaskRateLimit;

    private final ResourceGroup resourceGroup;

    private final StarmapTaskExecutor starmapTaskExecutor;

    private final TaskQueueService taskQueueService;

    private final Consumer<List<TaskQueueItem>> pullCallback;

    private final ExecutorService executorService;

    private LockService lockService;

    /**
     * The two placeholders are the tenant id and the resource group id, so different groups of one
     * tenant can be pulled in parallel.
     */
    private final static String TASK_DEQUEUE_PULL_LOCK = "TASK_DEQUEUE_PULL_LOCK_%s_%s";

    public TaskPullAndExecuteRunnable(TaskQueue taskQueue, TaskQueueService taskQueueService,
            ResourceTaskRateLimit resourceTaskRateLimit, ResourceGroup resourceGroup,
            ExecutorService executorService, StarmapTaskExecutor starmapTaskExecutor,
            LockService lockService, Consumer<List<TaskQueueItem>> pullCallback) {
        this.taskQueue = taskQueue;
        this.taskQueueService = taskQueueService;
        this.resourceTaskRateLimit = resourceTaskRateLimit;
        this.resourceGroup = resourceGroup;
        this.executorService = executorService;
        this.starmapTaskExecutor = starmapTaskExecutor;
        this.pullCallback = pullCallback;
        this.lockService = lockService;
    }

    @Override
    public void run() {
        List<TaskQueueItem> taskQueueItems = null;
        // 按租户和资源组加锁，避免同一资源组被多个线程同时拉取
        Lock lock = lockService.requireLock(String
                .format(TASK_DEQUEUE_PULL_LOCK, taskQueue.getTenantId(), taskQueue.getResourceGroupId()));
        // The lock is taken outside the try, so the finally block, and with it the unlock and the
        // callback, only runs once the lock is held.
        lock.lock();
        try {
            Thread.currentThread().setName(String.format("TaskPull-%s-%s", taskQueue.getId(), taskQueue.getResourceGroupId()));

            taskQueueItems = pullFromQueue();

        } catch (Throwable e) {
            log.error("executing task error", e);
        } finally {
            lock.unlock();
            // The callback runs in finally so the owner hears back even when pulling threw; in
            // that case it receives null, the same value it gets when there was nothing to pull.
            pullCallback.accept(taskQueueItems);
        }
        // Submission happens after the lock is released, so running tasks never hold the pull
        // lock.
        if (CollectionUtils.isEmpty(taskQueueItems)) {
            return;
        }

        for (TaskQueueItem taskQueueItem : taskQueueItems) {
            /**提交线程池并发执行任务*/
            executorService.execute(() -> executeTaskQueueItem(taskQueueItem));
        }
    }

    private List<TaskQueueItem> pullFromQueue() {
        //剩余的可执行任务数量
        int remainingExecutablesCnt = resourceTaskRateLimit.remainingExecutablesCnt(taskQueue.getTenantId(), resourceGroup);
        // Zero or a negative count means the limit is already reached, and the queue is not
        // touched at all.
        if (remainingExecutablesCnt <= 0) {
            return null;
        }
        // 拉取任务数量为：取剩余可执行数与批量任务数的最小值
        int fetchCnt = Math.min(remainingExecutablesCnt, resourceTaskRateLimit.getBatchPullCnt());

        List<TaskQueueItem> pulledItems = taskQueueService.pull(taskQueue.getId(), taskQueue.getTenantId(),
                taskQueue.getResourceGroupId(), fetchCnt);

        if (CollectionUtils.isEmpty(pulledItems)) {
            return null;
        }

        List<Long> ids = pulledItems.stream().map(TaskQueueItem::getId)
                .collect(Collectors.toList());
        log.debug("pull task from queue , tenantId: {} ,resourceGroupId: {} ,itemIds: {}",
                taskQueue.getTenantId(),
                taskQueue.getResourceGroupId(),
                ids);

        // Only the items returned here are executed; a pulled item missing from this list is left
        // out of this cycle.
        List<TaskQueueItem> claimedItems = taskQueueService.claimExecuting(pulledItems);

        if (CollectionUtils.isEmpty(claimedItems)){
            return null;
        }
        return claimedItems;
    }

    public void executeTaskQueueItem(TaskQueueItem taskQueueItem) {
        try {
            Thread.currentThread().setName(String.format("TaskExecute-%s-%s", taskQueueItem.getTaskId(), taskQueueItem.getId()));
            TaskExecutionContext taskExecutionContext = JsonUtils.toObject(
                    taskQueueItem.getData(),
                    TaskExecutionContext.class);
            // A body that deserializes to null is removed from the queue instead of being
            // executed.
            if (Objects.isNull(taskExecutionContext)) {
                taskQueueService.remove(taskQueueItem);
                log.warn("current task queue detail has empty body:{}", taskQueueItem);
                return;
            }
            // The queue item id is stored in the options under EXECUTING_TASK_ID, so the executing
            // task carries a reference to the item it came from.
            taskExecutionContext.getOptions().put(ResourceTaskRateLimit.EXECUTING_TASK_ID, String.valueOf(taskQueueItem.getId()));
            log.debug("task before execute, taskId: {}, processInstanceId:{} ",
                    taskExecutionContext.getTaskId(),
                    taskExecutionContext.getProcessInstanceIds());
            ExecutionResult executionResult = starmapTaskExecutor.execute(taskExecutionContext);
            // NO_EXECUTED means the task did not start, so the executing record claimed for this
            // item is deleted right away; any other status leaves the record for the running task.
            if (Objects.equals(executionResult.getTaskExeStatus(), TaskExeStatus.NO_EXECUTED)) {
                log.debug("task after execute, taskId: {}", taskExecutionContext.getTaskId());
                resourceTaskRateLimit.deleteExecutingTask(taskQueueItem);
            } else {
                // 任务正在执行
                log.debug("task is executing ,taskId:{}",taskExecutionContext.getTaskId());
            }
        } catch (Exception e) {
            // Any exception, whether from parsing or from execute, also deletes the executing
            // record so the item does not stay counted as executing.
            log.error("task execute error ,but also delete executing task:", e);
            resourceTaskRateLimit.deleteExecutingTask(taskQueueItem);
        }
    }
}
