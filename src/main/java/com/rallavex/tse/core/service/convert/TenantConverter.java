/*
 * MapStruct mapping between tenant rows and Tenant models. The two default methods turn a
 * ProcessStrategy into a JSON string and back through JsonUtils, which is how the strategyConfig
 * column is written and read. StringToJSONConverter handles the globalConfig string.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.tse.common.dao.dataobject.TenantDO;
import com.rallavex.tse.core.model.Tenant;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * @description: 租户，实例和PO转换
 */
@Mapper(uses = {StringToJSONConverter.class})
public interface TenantConverter {
    TenantConverter INSTANCE = Mappers.getMapper(TenantConverter.class);

    Tenant convertToModel(TenantDO po);

    TenantDO convertToPO(Tenant tenant);


    default ProcessStrategy stringToStrategy(String strategyString) {
        return JsonUtils.toObject(strategyString, ProcessStrategy.class);
    }

    default String strategyToString(ProcessStrategy strategyConfig) {
        return JsonUtils.toString(strategyConfig);
    }
}
