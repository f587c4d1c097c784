package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.ReflectionTaskModel;

import java.util.List;

/**
 * @description: 反射任务服务接口
 */
public interface ReflectionTaskService {
    /**
     * 保存反射任务
     *
     * @param task
     */
    int saveReflectionTask(ReflectionTaskModel task);

    /**
     * 获取指定 dataset下面的所有反射任务
     * @param datasetGuid
     * @return
     */
    List<ReflectionTaskModel> listByDatasetGuid(String datasetGuid);

    /**
     * 获取反射任务
     * @param reflectionId
     * @return
     */
    ReflectionTaskModel getByReflectionId(String reflectionId);

    /**
     * 通过反射id获取任务id
     * @param reflectionId
     * @return
     */
    Long getTaskIdByReflectionId(String reflectionId);

    /**
     * 通过id进行删除
     * @param taskId
     * @return
     */
    int deleteReflectionTask(Long taskId);

    /**
     * 通过reflectionIds批量查询 ReflectionTask
     * @param reflectionIds
     * @return
     */
    List<ReflectionTaskModel> listByReflectionIds(List<String> reflectionIds);
}
