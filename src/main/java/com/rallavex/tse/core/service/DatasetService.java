package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.Dataset;

import java.util.List;

/**
 * @description: dataset 服务
 */
public interface DatasetService {
    /**
     * 根据guid获取dataset
     *
     * @param guid
     */
    Dataset getByDatasetGuid(String guid);

    /**
     * 保存dataset
     *
     * @param dataset
     */
    int save(Dataset dataset);

    /**
     * 根据id更新dataset
     *
     * @param dataset
     */
    int updateById(Dataset dataset);

    /**
     * 根据guid删除dataset
     *
     * @param guid
     */
    int deleteByDatasetGuid(String guid);

    /**
     * 保存或者更新dataset
     * @param dataset
     */
    void saveOrUpdate(Dataset dataset);

    /**
     * 根据guids获取dataset列表
     * @param datasetGuids
     */
    List<Dataset> listByDatasetGuids(List<String> datasetGuids);
}
