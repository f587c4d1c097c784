/*
 * Declares the MapStruct mapping for reflection task rows: to the model singly or as a list, and
 * back to the row through convertPO. The uses clause supplies the JSON text converter for the data
 * field.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ReflectionTask;
import com.rallavex.tse.core.model.ReflectionTaskModel;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {StringToJSONConverter.class})
public interface ReflectionTaskConverter {
    public static ReflectionTaskConverter INSTANCE = Mappers.getMapper(ReflectionTaskConverter.class);

    /**
     * 转为模型对象
     *
     * @param reflectionTask
     * @return
     */
    public ReflectionTaskModel convertToModel(ReflectionTask reflectionTask);

    /**
     * 转为模型列表对象
     *
     * @param reflectionTask
     * @return
     */
    public List<ReflectionTaskModel> convertToModelList(List<ReflectionTask> reflectionTask);

    // Reverse direction, from the model back to the stored row.
    public ReflectionTask convertPO(ReflectionTaskModel reflectionTask);

}
