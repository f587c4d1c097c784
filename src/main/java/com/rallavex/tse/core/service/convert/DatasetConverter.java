/*
 * Declares the MapStruct mapping between the stored dataset row and the Dataset model in both
 * directions. The shared INSTANCE comes from Mappers.getMapper, and the uses clause supplies the
 * JSON text converter.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.DatasetDO;
import com.rallavex.tse.core.model.Dataset;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {StringToJSONConverter.class})
public interface DatasetConverter {
    public static DatasetConverter INSTANCE = Mappers.getMapper(DatasetConverter.class);

    /**
     * 转为 do 对象
     *
     * @param dataset
     * @return
     */
    public DatasetDO convertToDO(Dataset dataset);

    /**
     * 转为模型对象
     *
     * @param datasetDO
     * @return
     */
    public Dataset convertToModel(DatasetDO datasetDO);

}
