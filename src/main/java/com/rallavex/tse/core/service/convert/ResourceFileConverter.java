/*
 * Declares a MapStruct mapping between stored resource file rows and the model in both directions.
 * There is no uses clause, because every field is copied directly.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;
import com.rallavex.tse.core.model.ResourceFile;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ResourceFileConverter {
    ResourceFileConverter INSTANCE = Mappers.getMapper(ResourceFileConverter.class);

    ResourceFile convertToModel(ResourceFileDO po);

    ResourceFileDO convertToPO(ResourceFile model);
}
