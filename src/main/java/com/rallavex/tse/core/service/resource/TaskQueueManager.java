/*
 * Spring component that starts one sentinel thread when the bean initializes and stops it when the
 * bean is destroyed. The sentinel first waits on the scheduler latch. It then loops: while the
 * shared pool's backlog is small enough, it lists non-empty queues that are not already being
 * pulled and submits a TaskPullAndExecuteRunnable for each. Those runnables submit their item
 * executions to the same pool. pullingTaskQueueMap marks queues in flight; the pull callback
 * clears a queue's mark and wakes the sentinel when the backlog has drained. isRunning serves as
 * both the loop flag and the monitor for these waits and wakeups. enqueue stores new items and
 * publishes a duplicate as a delayed task.
 */
package com.rallavex.tse.core.service.resource;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.LockService;
import com.rallavex.tse.core.service.ResourceGroupService;
import com.rallavex.tse.core.service.TaskQueueService;
import com.rallavex.tse.core.service.starmap.StarmapSchedulerLatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

/**
 * 1. 保持一个后台线程从任务队列一直拉取任务<br/>
 * 2. 接口 {@link #enqueue(TaskQueueItem)} 负责任务入队<br/>
 * 3. 开启一个线程池负责执行拉取到的任务
 */
@Component
public class TaskQueueManager implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TaskQueueManager.class);

    @Resource
    private ResourceTaskRateLimit resourceTaskRateLimit;

    @Resource
    private TaskQueueService taskQueueService;

    @Resource
    private LockService lockService;

    @Resource
    private ResourceGroupService resourceGroupService;

    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    @Resource
    private StarmapScheduler starmapScheduler;

    @Resource
    private StarmapSchedulerLatch starmapSchedulerLatch;

    /**
     * This pool has concurrentThreadCnt fixed threads and an unbounded queue, and it runs both the
     * pull runnables and the item executions they submit.
     */
    private ThreadPoolExecutor taskQueuePullerExecutor;

    /**
     * Values are wrapped in Optional because a Guava cache loader cannot return null, so a group
     * that is not found is also cached for a minute.
     */
    private final Cache<Long, Optional<ResourceGroup>> resourceGroupCache = CacheBuilder.newBuilder().expireAfterWrite(
            Duration.ofMinutes(1)).build();

    @Value("${task.queue.concurrentThreadCnt:80}")
    private int concurrentThreadCnt;

    @Value("${task.queue.pullQueueMaxWaitMills:3000}")
    private long pullQueueMaxWaitMills;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Entries expire after three minutes, so a queue whose entry was never invalidated becomes
     * eligible for pulling again after that.
     */
    private final Cache<Long, TaskQueue> pullingTaskQueueMap = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofMinutes(3)).build();

    /**
     * 按 id 获取资源组（带缓存），忽略 null 和 0
     *
     * @param ids
     * @return
     */
    private List<ResourceGroup> listResourceGroupsByIds(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return CollectionUtils.emptyList();
        }

        // After filtering, the list may be empty, and the loop then returns an empty list.
        ids = ids.stream().filter(id -> !Objects.isNull(id) && !Objects.equals(0L, id))
                .collect(Collectors.toList());

        List<ResourceGroup> resourceGroups = new ArrayList<>(ids.size());


        for (Long resourceGroupId : ids) {
            try {
                // A loader failure reported as ExecutionException is logged, and that group is
                // left out of the result.
                Optional<ResourceGroup> resourceGroup = resourceGroupCache.get(resourceGroupId, () -> Optional.ofNullable(
                        resourceGroupService.getById(
                                resourceGroupId)));
                resourceGroup.ifPresent(resourceGroups::add);
            } catch (ExecutionException e) {
                log.error("load resource group cache error :", e);
            }
        }
        return resourceGroups;
    }

    /**
     * <pre>
     * 哨兵线程用于从队列中取任务进行提交
     * 1 每次都从不在拉取中的非空任务队列中取一组任务队列进行拉取
     * 2 队列拉取完成后，回调唤醒哨兵线程继续提交
     * 3 哨兵线程如果拉不到任务或线程池繁忙，最多等待 pullQueueMaxWaitMills
     * </pre>
     */
    public void start() {

        ExecutorService mainPullExecutor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new TseDefaultThreadFactory("Resource-Main-Thread"));

        taskQueuePullerExecutor = new ThreadPoolExecutor(concurrentThreadCnt, concurrentThreadCnt,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new TseDefaultThreadFactory("Task"));

        this.isRunning.set(true);

        // 哨兵线程
        Runnable taskQueueRunnable = () -> {
            try {
                // If interrupted, the thread logs the interruption and starts the loop anyway.
                starmapSchedulerLatch.await();
            } catch (InterruptedException e) {
                log.error("config interrupted", e);
            }
            log.info("Resource-Main-Thread is started");
            while (isRunning.get()) {
                try {
                    boolean needWait = false;
                    // 如果线程池中的任务过多，则阻塞等待
                    if (!isExecutorBusy()) {

                        // 筛选需要拉取的队列 id
                        List<Long> pullingTaskQueueIds = Lists.newArrayList(pullingTaskQueueMap.asMap().keySet());

                        // The ids of queues currently being pulled are passed along so the service
                        // can leave them out.
                        List<TaskQueue> notEmptyQueues = taskQueueService.listNotEmptyQueue(pullingTaskQueueIds, concurrentThreadCnt);
                        if (CollectionUtils.isEmpty(notEmptyQueues)) {
                            needWait = true;
                        } else {
                            doPullTaskFromQueue(notEmptyQueues);
                        }
                    } else {
                        // 任务执行线程池繁忙
                        needWait = true;
                    }
                    // The flag is checked again under the monitor, so a close that has already
                    // notified does not leave the thread waiting out a full pullQueueMaxWaitMills.
                    synchronized (isRunning) {
                        if (isRunning.get() && needWait) {
                            isRunning.wait(pullQueueMaxWaitMills);
                        }
                    }
                } catch (Throwable e) {
                    // Throwable is caught so that a failing round does not end the sentinel loop.
                    log.info("pullTaskFromQueue error", e);
                }
            }
            log.info("Resource-Main-Thread is ended");
        };
        mainPullExecutor.execute(taskQueueRunnable);
        // Its one thread ends with the sentinel loop.
        mainPullExecutor.shutdown();
    }

    /**
     * 任务池中的任务数量是否忙碌
     */
    private boolean isExecutorBusy() {
        // Example: with 80 threads, the pool counts as busy once more than 96 tasks are waiting in
        // its queue.
        return taskQueuePullerExecutor.getQueue().size() > concurrentThreadCnt * 1.2;
    }


    private void doPullTaskFromQueue(List<TaskQueue> notEmptyQueues) {
        List<ResourceGroup> resourceGroups = listResourceGroupsByIds(StreamUtils.toList(notEmptyQueues,
                TaskQueue::getResourceGroupId));
        Map<Long, ResourceGroup> resourceGroupMap = StreamUtils.toMap(resourceGroups, ResourceGroup::getId);

        for (TaskQueue taskQueue : notEmptyQueues) {
            // The group is null when its id was null or 0 or when no group was found; it is passed
            // to the runnable as is.
            ResourceGroup resourceGroup = resourceGroupMap.get(taskQueue.getResourceGroupId());
            TaskPullAndExecuteRunnable taskPullAndExecuteRunnable = new TaskPullAndExecuteRunnable(taskQueue,
                    taskQueueService, resourceTaskRateLimit, resourceGroup, taskQueuePullerExecutor,
                    starmapTaskExecutor, lockService,
                    (taskQueueItems -> afterPullFromQueue(taskQueue)));
            // 同个任务队列，不重复拉取
            pullingTaskQueueMap.put(taskQueue.getId(), taskQueue);
            taskQueuePullerExecutor.submit(taskPullAndExecuteRunnable);
        }
    }

    private void afterPullFromQueue(TaskQueue taskQueue) {
        pullingTaskQueueMap.invalidate(taskQueue.getId());
        // Example: with 80 threads, the sentinel is woken only when 64 or fewer tasks are waiting,
        // which is below the busy limit of 96.
        if (taskQueuePullerExecutor.getQueue().size() <= concurrentThreadCnt * 0.8) {
            synchronized (isRunning) {
                isRunning.notifyAll();
            }
        }
    }

    /**
     * Stops the sentinel loop and shuts the task pool down once what it holds has run. The notify
     * ends a pending wait so the loop exits without waiting out the timeout.
     */
    public void close() {
        // 关闭哨兵线程
        isRunning.set(false);
        synchronized (isRunning) {
            isRunning.notifyAll();
        }
        taskQueuePullerExecutor.shutdown();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("Start Task Queue Manager");
        start();
    }

    @Override
    public void destroy() throws Exception {
        log.info("Close Task Queue Manager");
        close();
    }

    public void enqueue(TaskQueueItem taskQueueItem) {
        try {
            // A DuplicateKeyException is thrown when the store rejects the item as already
            // present.
            taskQueueService.add(taskQueueItem);
        } catch (DuplicateKeyException e) {
            // 重复入队时，将任务作为延时任务发布
            log.warn("duplicate queue item:{} , publish DELAY_EXECUTE_TRANSFER delay message", taskQueueItem);
            TaskExecutionContext taskExecutionContext = JsonUtils.toObject(
                    taskQueueItem.getData(),
                    TaskExecutionContext.class);
            starmapScheduler.getTaskPublisher().publishDelayTask(taskExecutionContext);
        }
    }

}
