/*
 * Works out how many more tasks a tenant, and optionally one of its resource groups, may start. It
 * counts executing queue rows against a per-tenant limit and against the group's own rate limit.
 * It also updates or removes those rows, which is how the interceptor frees capacity when a run
 * ends. batchPullCnt is only exposed through its getter here.
 */
package com.rallavex.tse.core.service.resource;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.TaskQueueService;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @description: 资源组限流
 */
@Component
public class ResourceTaskRateLimit {

    private static final Logger log = LoggerFactory.getLogger(ResourceTaskRateLimit.class);

    /**
     * Ceiling on executing rows per tenant: 100 unless the property overrides it.
     */
    @Value("${task.defaultGlobalRateLimit:100}")
    private int defaultGlobalRateLimit;

    @Value("${task.batchPullCnt:10}")
    private int batchPullCnt;

    /**
     * Options key read by the interceptor. Its value is the queue row id, stored as a string.
     */
    public static final String EXECUTING_TASK_ID = "executingTaskQueuedId";

    @Resource
    private TaskQueueService taskQueueService;

    /**
     * True when no slots remain, including when the count already exceeds the limit and the
     * remainder is negative.
     */
    @Deprecated
    public boolean limitExceeded(String tenantId, ResourceGroup resourceGroup) {
        return remainingExecutablesCnt(tenantId, resourceGroup) <= 0;
    }

    public int getBatchPullCnt() {
        return this.batchPullCnt;
    }

    /**
     * 可执行剩余个数
     */
    public int remainingExecutablesCnt(String tenantId, ResourceGroup resourceGroup) {
        // 租户下的任务数量
        int tenantTaskCnt = this.taskQueueService.countExecutingByTenantId(tenantId);
        // Once the tenant is at or over its limit, the difference is returned as is, zero or
        // negative. For example, a limit of 100 with 104 running gives -4.
        if (this.defaultGlobalRateLimit <= tenantTaskCnt) {
            log.debug("rate limited for tenantId: {} ,threshold: {}", tenantId,
                this.defaultGlobalRateLimit);
            return this.defaultGlobalRateLimit - tenantTaskCnt;
        }
        // 租户下的任务剩余可执行数量
        int globalRemainingCnt = this.defaultGlobalRateLimit - tenantTaskCnt;

        // Without a group, or without a group rate limit, only the tenant remainder applies.
        if (Objects.isNull(resourceGroup)) {
            return globalRemainingCnt;
        }
        ResourceGroup.ScheduleConfig scheduleConfig = resourceGroup.getScheduleConfig();
        if (Objects.isNull(scheduleConfig) || Objects.isNull(scheduleConfig.getRateLimit())) {
            return globalRemainingCnt;
        }
        // 租户、资源组下的任务数量
        int resourceGroupTaskCnt = this.taskQueueService
            .countExecutingByTenantIdAndResourceGroupId(tenantId, resourceGroup.getId());
        // This only logs. The group remainder is capped by the tenant remainder: with a tenant
        // remainder of 5 and a group limit of 20 with 3 running, it returns 5.
        if (scheduleConfig.getRateLimit() <= resourceGroupTaskCnt) {
            log.debug("rate limited for tenantId: {} ,threshold: {},resource group: {},threshold: {}",
                tenantId, this.defaultGlobalRateLimit, resourceGroup.getId(),
                scheduleConfig.getRateLimit());
        }
        // 返回租户、资源组下的剩余可执行数量
        return Math.min(globalRemainingCnt, scheduleConfig.getRateLimit() - resourceGroupTaskCnt);
    }

    /**
     * Loads the row first, so an unknown id does nothing. The overload below removes the given row
     * without a lookup.
     */
    public void deleteExecutingTask(Long id) {
        TaskQueueItem item = this.taskQueueService.getItemById(id);
        if (Objects.nonNull(item)) {
            this.taskQueueService.remove(item);
        }
    }

    /**
     * Removes the given row directly, with no existence check.
     */
    public void deleteExecutingTask(TaskQueueItem taskQueueItem) {
        this.taskQueueService.remove(taskQueueItem);
    }

    /**
     * 根据任务队列更新任务实例ID
     */
    public void updateExecutingTaskProcessById(Long id, TaskExecutionContext context) {
        // Builds a row holding only the id and the task instance id, then passes it to updateItem.
        // getTaskInstance() is dereferenced here, so the context must carry a task instance.
        TaskQueueItem taskQueueItem = new TaskQueueItem();
        taskQueueItem.setId(id);
        taskQueueItem.setTaskInstanceId(context.getTaskInstance().getId());
        this.taskQueueService.updateItem(taskQueueItem);
    }

    /**
     * 根据任务实例 ID 删除
     */
    public void deleteExecutingTaskByTaskInstanceId(Long taskId, Long taskInstanceId) {
        // Matches on both the task id and the task instance id. Nothing is removed when no row
        // matches.
        TaskQueueItem taskQueueItem = this.taskQueueService.getItemByTaskInstanceId(taskId,
            taskInstanceId);
        if (Objects.nonNull(taskQueueItem)) {
            this.taskQueueService.remove(taskQueueItem);
        }
    }
}
