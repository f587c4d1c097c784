package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.DatasourceConfigDO;
import com.rallavex.tse.core.model.DatasourceConfig;

/**
 * Builds a datasource configuration model from its stored row by copying each field. The only
 * field that needs work is properties, which is parsed from JSON text; a null row gives null.
 */
public class DatasourceConverterImpl implements DatasourceConverter {
    private final StringToJSONConverter stringToJSONConverter = new StringToJSONConverter();

    @Override
    public DatasourceConfig convertToModel(DatasourceConfigDO datasource) {
        if (datasource == null) {
            return null;
        }

        DatasourceConfig datasourceConfig = new DatasourceConfig();

        datasourceConfig.setId(datasource.getId());
        datasourceConfig.setName(datasource.getName());
        datasourceConfig.setType(datasource.getType());
        datasourceConfig.setConnectionUrl(datasource.getConnectionUrl());
        datasourceConfig.setUsername(datasource.getUsername());
        // The password is copied exactly as it is stored, with no change.
        datasourceConfig.setPassword(datasource.getPassword());
        // Null or empty properties text gives null properties. Text that is not a JSON object
        // makes the parser throw.
        datasourceConfig.setProperties(stringToJSONConverter.stringToJson(datasource.getProperties()));
        datasourceConfig.setGmtUpdate(datasource.getGmtUpdate());
        datasourceConfig.setGmtCreate(datasource.getGmtCreate());
        datasourceConfig.setUpdateOperator(datasource.getUpdateOperator());
        datasourceConfig.setCreateOperator(datasource.getCreateOperator());

        return datasourceConfig;
    }
}
