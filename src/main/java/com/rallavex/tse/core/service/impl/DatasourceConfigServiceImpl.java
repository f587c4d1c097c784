/*
 * Loads one datasource config row by id through the mapper and turns it into the core model with
 * the converter, keeping no state beyond the injected mapper.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.tse.common.dao.DatasourceConfigMapper;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.service.DatasourceConfigService;
import com.rallavex.tse.core.service.convert.DatasourceConverter;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DatasourceConfigServiceImpl implements DatasourceConfigService {

    @Resource
    private DatasourceConfigMapper datasourceConfigMapper;

    @Override
    public DatasourceConfig getDatasourceConfig(Long id) {
        // Whatever selectById returns, including nothing for an unknown id, goes straight to
        // convertToModel.
        return DatasourceConverter.INSTANCE.convertToModel(datasourceConfigMapper.selectById(id));
    }
}
