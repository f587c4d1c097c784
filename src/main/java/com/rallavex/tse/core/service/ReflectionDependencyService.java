package com.rallavex.tse.core.service;

import java.util.List;

/**
 * 记录反射的依赖情况，用于优化任务运行判断
 */
public interface ReflectionDependencyService {

    /**
     * 添加任务的依赖情况定义
     * @param taskId
     * @param datasetGuid
     * @param extra
     * @param instanceList
     * @param mergeHash
     */
    void addReflectionDependency(Long taskId, String datasetGuid, String extra, List<String> instanceList, String mergeHash);


    /**
     * 获取的数据集下所有的反射任务id列表
     * @param datasetGuid
     * @return
     */
    List<Long> listReflectionByDatasetGuid(String datasetGuid);


    /**
     * 删除指定的数据集下的任务依赖数据
     * @param datasetGuid
     */
    void deleteByDatasetGuid(String datasetGuid);


    /**
     * 删除指定的反射任务的依赖数据
     * @param reflectionId
     */
    void deleteByReflectionId(String reflectionId);

}
