/*
 * Declares a MapStruct mapping between the starmap Task and the TaskModel in both directions. The
 * shared INSTANCE comes from Mappers.getMapper, and the uses clause supplies the JSON text
 * converter.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.tse.core.model.TaskModel;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {StringToJSONConverter.class})
public interface TaskConverter {
    public static TaskConverter INSTANCE = Mappers.getMapper(TaskConverter.class);

    /**
     * 转为 do 对象
     *
     * @param taskModel
     * @return
     */
    public Task convertToPO(TaskModel taskModel);

    /**
     * 转为模型对象
     *
     * @param task
     * @return
     */
    public TaskModel convertToModel(Task task);

}
