package com.rallavex.tse.core.service;

import com.rallavex.starmap.core.model.TaskRelation;

import java.util.List;

/**
 * @className TaskRelationService
 * @description 单个任务前向拓扑信息
 */
public interface TaskRelationService {


    /**
     * 更新任务的拓扑关系，并返回是否有环出现，不允许任务之间有环，有环直接抛出异常
     *
     * @param taskId
     * @param taskRelationList
     * @return
     */
    int updateTaskPreRelations(Long taskId, List<TaskRelation> taskRelationList);

    /**
     * 增加任务的拓扑关系，并返回是否有环出现，不允许任务之间有环，有环直接抛出异常
     *
     * @param newTaskId
     * @param taskRelationList
     * @return
     */
    int addTaskPreRelations(Long newTaskId, List<TaskRelation> taskRelationList);


    /**
     * 列出任务的前向拓扑信息
     *
     * @param taskId
     * @return
     */
    List<TaskRelation> listTaskPreRelation(Long taskId);


    /**
     * 列出任务的后向拓扑
     *
     * @param taskId
     * @return
     */
    List<TaskRelation> listTaskPostRelation(Long taskId);


    /**
     * 删除关系，需要同时删除有关联的taskId的配置
     *
     * @param taskId
     */
    void deleteRelationsByTaskId(Long taskId);


    /**
     * 根据任务id列出所有的前向的任务id
     * @param taskId
     * @return
     */
    List<Long> listPreTaskIds(Long taskId);

    /**
     * 列出当前任务的后向任务id
     * @param taskId
     * @return
     */
    List<Long> listPostTaskIds(Long taskId);

    /**
     * 根据任务id列出所有的拓扑配置关系列表
     * @param taskIds
     * @return
     */
    List<TaskRelation> listRelationByTaskIds(List<Long> taskIds);
}
