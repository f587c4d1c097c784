/*
 * Copies task-queue data between DO rows and models field by field. Queues and their statistics
 * only go from DO to model, while queue items go both ways. Every method returns null on null
 * input and allocates a fresh target. The class holds no fields, so calls share nothing.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.TaskQueueDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueStatDO;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.model.TaskQueueStat;

public class TaskQueueConverterImpl implements TaskQueueConverter {

    /**
     * Copies ten fields from the queue row, including lastPullTime and the waiting and total task
     * counts, without computing or checking any of them.
     */
    @Override
    public TaskQueue convertToModel(TaskQueueDO po) {
        if (po == null) {
            return null;
        }

        TaskQueue taskQueue = new TaskQueue();

        taskQueue.setId( po.getId() );
        taskQueue.setTenantId( po.getTenantId() );
        taskQueue.setLastPullTime( po.getLastPullTime() );
        taskQueue.setWaitTaskCnt( po.getWaitTaskCnt() );
        taskQueue.setTotalTaskCnt( po.getTotalTaskCnt() );
        taskQueue.setResourceGroupId( po.getResourceGroupId() );
        taskQueue.setCreateOperator( po.getCreateOperator() );
        taskQueue.setUpdateOperator( po.getUpdateOperator() );
        taskQueue.setGmtCreate( po.getGmtCreate() );
        taskQueue.setGmtUpdate( po.getGmtUpdate() );

        return taskQueue;
    }

    /**
     * A statistic row maps onto just three fields: tenant, resource group and task count.
     */
    @Override
    public TaskQueueStat convertStatToModel(TaskQueueStatDO po) {
        if (po == null) {
            return null;
        }

        TaskQueueStat taskQueueStat = new TaskQueueStat();

        taskQueueStat.setTenantId( po.getTenantId() );
        taskQueueStat.setResourceGroupId( po.getResourceGroupId() );
        taskQueueStat.setTaskCnt( po.getTaskCnt() );

        return taskQueueStat;
    }

    /**
     * Writes eleven item fields into a new DO. The data and processInstanceIds values are passed
     * as they are, with no JSON step, so the DO stores whatever representation the model holds.
     */
    @Override
    public TaskQueueItemDO convertItemToDO(TaskQueueItem model) {
        if (model == null) {
            return null;
        }

        TaskQueueItemDO taskQueueItemDO = new TaskQueueItemDO();

        taskQueueItemDO.setId( model.getId() );
        taskQueueItemDO.setTenantId( model.getTenantId() );
        taskQueueItemDO.setTaskId( model.getTaskId() );
        taskQueueItemDO.setPriority( model.getPriority() );
        taskQueueItemDO.setData( model.getData() );
        taskQueueItemDO.setResourceGroupId( model.getResourceGroupId() );
        taskQueueItemDO.setProcessInstanceIds( model.getProcessInstanceIds() );
        taskQueueItemDO.setStatus( model.getStatus() );
        taskQueueItemDO.setTaskInstanceId( model.getTaskInstanceId() );
        taskQueueItemDO.setCreateOperator( model.getCreateOperator() );
        taskQueueItemDO.setGmtCreate( model.getGmtCreate() );

        return taskQueueItemDO;
    }

    /**
     * Reverse of convertItemToDO over the same eleven fields. The different order has no effect
     * because each setter touches one field; keep both lists in step when adding item fields.
     */
    @Override
    public TaskQueueItem convertItemToModel(TaskQueueItemDO po) {
        if (po == null) {
            return null;
        }

        TaskQueueItem taskQueueItem = new TaskQueueItem();

        taskQueueItem.setId( po.getId() );
        taskQueueItem.setTenantId( po.getTenantId() );
        taskQueueItem.setTaskId( po.getTaskId() );
        taskQueueItem.setPriority( po.getPriority() );
        taskQueueItem.setResourceGroupId( po.getResourceGroupId() );
        taskQueueItem.setProcessInstanceIds( po.getProcessInstanceIds() );
        taskQueueItem.setTaskInstanceId( po.getTaskInstanceId() );
        taskQueueItem.setData( po.getData() );
        taskQueueItem.setCreateOperator( po.getCreateOperator() );
        taskQueueItem.setStatus( po.getStatus() );
        taskQueueItem.setGmtCreate( po.getGmtCreate() );
        return taskQueueItem;
    }
}
