/*
 * MapStruct mapping between TaskPeriodInstanceDO rows and TaskPeriodInstance models.
 * Mappers.getMapper loads INSTANCE from the class named after this interface plus Impl.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.TaskPeriodInstanceDO;
import com.rallavex.tse.core.model.TaskPeriodInstance;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * @description: 周期任务实例和PO转换
 */
@Mapper
public interface TaskPeriodInstanceConverter {
    TaskPeriodInstanceConverter INSTANCE = Mappers.getMapper(TaskPeriodInstanceConverter.class);

    TaskPeriodInstance convertToModel(TaskPeriodInstanceDO po);

    TaskPeriodInstanceDO convertToPo(TaskPeriodInstance taskPeriodInstance);
}
