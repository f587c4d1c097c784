/*
 * MapStruct mapping for task queues, their per-group statistics and queue items, with
 * StringToJSONConverter registered for type conversions. INSTANCE resolves through
 * Mappers.getMapper to the class named after this interface plus Impl.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.TaskQueueDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueStatDO;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.model.TaskQueueStat;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * @description: 任务对象和PO转换
 */
@Mapper(uses = {StringToJSONConverter.class})
public interface TaskQueueConverter {
    TaskQueueConverter INSTANCE = Mappers.getMapper(TaskQueueConverter.class);

    TaskQueue convertToModel(TaskQueueDO po);

    // Statistics only go one way, from DO to model.
    TaskQueueStat convertStatToModel(TaskQueueStatDO po);

    TaskQueueItemDO convertItemToDO(TaskQueueItem model);

    TaskQueueItem convertItemToModel(TaskQueueItemDO po);
}
