/*
 * Declares only the read direction, from the stored datasource configuration row to the model,
 * through a MapStruct INSTANCE. The uses clause supplies the JSON text converter for the
 * properties.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.DatasourceConfigDO;
import com.rallavex.tse.core.model.DatasourceConfig;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {StringToJSONConverter.class})
public interface DatasourceConverter {
    public static DatasourceConverter INSTANCE = Mappers.getMapper(DatasourceConverter.class);


    /**
     * 转为模型对象
     *
     * @param datasourceConfigDO
     * @return
     */
    public DatasourceConfig convertToModel(DatasourceConfigDO datasourceConfigDO);

}
