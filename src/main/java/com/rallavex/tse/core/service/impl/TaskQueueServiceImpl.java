/*
 * Runs a work queue kept in the database. add creates the tenant and resource group queue row when
 * it is missing and inserts a waiting item. listNotEmptyQueue chooses queues, pull reads their
 * waiting items, and claimExecuting moves items to executing with a conditional update so that two
 * pullers cannot both take one item. Executing items are counted per tenant and group, listed by
 * how long they have been executing, and removed by id. executingUpdate is the shared status
 * change and always stamps gmt_update.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.tse.common.dao.TaskQueueItemMapper;
import com.rallavex.tse.common.dao.TaskQueueMapper;
import com.rallavex.tse.common.dao.dataobject.TaskQueueDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.model.TaskQueueStat;
import com.rallavex.tse.core.service.TaskQueueService;
import com.rallavex.tse.core.service.convert.TaskQueueConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * One queue row per tenant and resource group; its items wait (status 0) until claimed, then execute
 * (status 1) until removed.
 */
@Service
public class TaskQueueServiceImpl implements TaskQueueService {
    /**
     * These are the status column values: items are inserted as WAITING and executingUpdate sets
     * EXECUTING.
     */
    private static final int WAITING = 0;
    private static final int EXECUTING = 1;

    @Resource
    private TaskQueueMapper taskQueueMapper;

    @Resource
    private TaskQueueItemMapper taskQueueItemMapper;

    /**
     * The ids passed are queue ids to leave out. Queues holding the highest-priority waiting item come
     * first, then those pulled longest ago.
     */
    @Override
    public List<TaskQueue> listNotEmptyQueue(List<Long> excludedQueueIds, int queueLimit) {
        // Exclusion, ordering and the limit all happen in the mapper's listNotEmpty SQL; WAITING
        // is passed so that only waiting items make a queue count as not empty.
        return StreamUtils.toList(taskQueueMapper.listNotEmpty(excludedQueueIds, WAITING, queueLimit),
                TaskQueueConverter.INSTANCE::convertToModel);
    }

    /**
     * Creates the queue when absent; the same task queued again for the same process instances
     * raises DuplicateKeyException.
     */
    @Override
    public void add(TaskQueueItem item) {
        QueryWrapper<TaskQueueDO> queueQuery = new QueryWrapper<TaskQueueDO>().eq("tenant_id", item.getTenantId())
                .eq("resource_group_id", item.getResourceGroupId());
        // Two concurrent adds can both see a count of 0; the catch below lets the later queue
        // insert fail without stopping the item insert.
        if (taskQueueMapper.selectCount(queueQuery) == 0) {
            TaskQueueDO queue = new TaskQueueDO();
            queue.setTenantId(item.getTenantId());
            queue.setResourceGroupId(item.getResourceGroupId());
            queue.setCreateOperator(item.getCreateOperator());
            queue.setGmtCreate(new Date());
            queue.setGmtUpdate(queue.getGmtCreate());
            try {
                taskQueueMapper.insert(queue);
            } catch (DuplicateKeyException e) {
                // a concurrent add created the queue
            }
        }
        TaskQueueItemDO itemDO = TaskQueueConverter.INSTANCE.convertItemToDO(item);
        // Status and task instance id are always reset here, overriding any values the caller set.
        itemDO.setStatus(WAITING);
        itemDO.setTaskInstanceId(0L);
        // A caller-given gmt_create is kept and only a null one becomes now, which affects the
        // oldest-first order in pull.
        ObjectsUtils.putIfAbsent(itemDO::getGmtCreate, itemDO::setGmtCreate, Date::new);
        taskQueueItemMapper.insert(itemDO);
    }

    /**
     * Waiting items of the tenant and group, highest priority first, then oldest; stamps the queue's
     * last pull time.
     */
    @Override
    public List<TaskQueueItem> pull(Long queueId, String tenantId, Long resourceGroupId, int taskLimit) {
        QueryWrapper<TaskQueueItemDO> query = new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenantId)
                .eq("resource_group_id", resourceGroupId).eq("status", WAITING)
                .orderByDesc("priority").orderByAsc("gmt_create", "id");
        // Page 1 of taskLimit rows with the count query turned off, so only the items are fetched.
        // Pulled items stay WAITING until claimExecuting moves them.
        List<TaskQueueItemDO> items = taskQueueItemMapper.selectPage(new Page<>(1, taskLimit, false), query).getRecords();
        // last_pull_time is stamped even when no items come back, which moves this queue behind
        // others in the pulled-longest-ago order.
        taskQueueMapper.update(null, new UpdateWrapper<TaskQueueDO>().eq("id", queueId).set("last_pull_time", new Date()));
        return StreamUtils.toList(items, TaskQueueConverter.INSTANCE::convertItemToModel);
    }

    @Override
    public void remove(TaskQueueItem item) {
        // Only the item row is deleted; the queue row stays, even when it is empty.
        taskQueueItemMapper.deleteById(item.getId());
    }

    @Override
    public List<TaskQueue> listByTenantId(String tenantId) {
        return StreamUtils.toList(taskQueueMapper.listWithCntByTenantId(tenantId, WAITING),
                TaskQueueConverter.INSTANCE::convertToModel);
    }

    @Override
    public void setExecuting(Long id) {
        // This update has no status condition, so it sets executing whatever the current status,
        // unlike claimExecuting.
        taskQueueItemMapper.update(null, executingUpdate().eq("id", id));
    }

    @Override
    public void batchSetExecuting(List<Long> ids) {
        // A null or empty id list skips the update entirely.
        if (CollectionUtils.isNotEmpty(ids)) {
            taskQueueItemMapper.update(null, executingUpdate().in("id", ids));
        }
    }

    /**
     * Moves each waiting item to executing; an item another puller moved first is left out.
     */
    @Override
    public List<TaskQueueItem> claimExecuting(List<TaskQueueItem> items) {
        List<TaskQueueItem> claimed = new ArrayList<>();
        for (TaskQueueItem item : items) {
            // The status = WAITING condition makes the update a compare-and-set: if another puller
            // claimed the item first, no row changes and the item is skipped. For items [a, b]
            // where b was already taken, only [a] is returned.
            if (taskQueueItemMapper.update(null, executingUpdate().eq("id", item.getId()).eq("status", WAITING)) > 0) {
                // The model's status is changed in memory to match the row.
                item.setStatus(EXECUTING);
                claimed.add(item);
            }
        }
        return claimed;
    }

    /**
     * Waiting items per resource group.
     */
    @Override
    public List<TaskQueueStat> statTaskQueue(String tenantId) {
        return StreamUtils.toList(taskQueueItemMapper.statByTenantId(tenantId, WAITING),
                TaskQueueConverter.INSTANCE::convertStatToModel);
    }

    @Override
    public TaskQueueItem getItemById(Long id) {
        return TaskQueueConverter.INSTANCE.convertItemToModel(taskQueueItemMapper.selectById(id));
    }

    @Override
    public int countExecutingByTenantId(String tenantId) {
        // selectCount returns a Long, which is narrowed to the int the interface returns.
        return taskQueueItemMapper.selectCount(new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenantId)
                .eq("status", EXECUTING)).intValue();
    }

    @Override
    public int countExecutingByTenantIdAndResourceGroupId(String tenantId, Long resourceGroupId) {
        return taskQueueItemMapper.selectCount(new QueryWrapper<TaskQueueItemDO>().eq("tenant_id", tenantId)
                .eq("resource_group_id", resourceGroupId).eq("status", EXECUTING)).intValue();
    }

    /**
     * Updates the fields that are set.
     */
    @Override
    public void updateItem(TaskQueueItem item) {
        taskQueueItemMapper.updateById(TaskQueueConverter.INSTANCE.convertItemToDO(item));
    }

    @Override
    public TaskQueueItem getItemByTaskInstanceId(Long taskId, Long taskInstanceId) {
        List<TaskQueueItemDO> items = taskQueueItemMapper.selectList(new QueryWrapper<TaskQueueItemDO>()
                .eq("task_id", taskId).eq("task_instance_id", taskInstanceId));
        // Only the first matching row is returned, and the query sets no order.
        return items.isEmpty() ? null : TaskQueueConverter.INSTANCE.convertItemToModel(items.get(0));
    }

    /**
     * Items executing since before the time, longest executing first.
     */
    @Override
    public List<TaskQueueItem> listExecutingTask(Date time, int limit) {
        // Every move to executing stamps gmt_update, so this time is when the item started
        // executing unless updateItem changed it later.
        QueryWrapper<TaskQueueItemDO> query = new QueryWrapper<TaskQueueItemDO>().eq("status", EXECUTING)
                .lt("gmt_update", time).orderByAsc("gmt_update");
        // Page 1 without a count query caps the result at limit rows.
        return StreamUtils.toList(taskQueueItemMapper.selectPage(new Page<>(1, limit, false), query).getRecords(),
                TaskQueueConverter.INSTANCE::convertItemToModel);
    }

    @Override
    public List<TaskQueueItem> listItemByProcessInstanceId(Long processInstanceId) {
        // process_instance_ids holds a comma-separated list; wrapping it in commas and matching
        // ",id," finds whole ids only, so 12 matches "5,12" but not "112". The pattern is bound as
        // a parameter.
        return StreamUtils.toList(taskQueueItemMapper.selectList(new QueryWrapper<TaskQueueItemDO>()
                        .apply("CONCAT(',', process_instance_ids, ',') LIKE {0}", "%," + processInstanceId + ",%")),
                TaskQueueConverter.INSTANCE::convertItemToModel);
    }

    private UpdateWrapper<TaskQueueItemDO> executingUpdate() {
        // Every path to EXECUTING goes through this, so gmt_update always records when the status
        // changed.
        return new UpdateWrapper<TaskQueueItemDO>().set("status", EXECUTING).set("gmt_update", new Date());
    }
}
