/*
 * Declares one lookup returning the datasource configuration for a numeric id.
 */
package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.DatasourceConfig;

public interface DatasourceConfigService {

    /**
     * 获取数据地址信息
     * @param id
     * @return
     */
    DatasourceConfig getDatasourceConfig(Long id);

}
