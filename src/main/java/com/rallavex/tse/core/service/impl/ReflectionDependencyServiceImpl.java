package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.ReflectionDependencyMapper;
import com.rallavex.tse.common.dao.dataobject.ReflectionDependencyDO;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.service.ReflectionDependencyService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * One row per task and dataset guid; the instance list is kept as a JSON array.
 */
@Service
public class ReflectionDependencyServiceImpl implements ReflectionDependencyService {

    @Resource
    private ReflectionDependencyMapper reflectionDependencyMapper;

    /**
     * Replaces the extra, instance list and merge hash of the task's row for the dataset, or adds the row.
     */
    @Override
    public void addReflectionDependency(Long taskId, String datasetGuid, String extra, List<String> instanceList, String mergeHash) {
        ReflectionDependencyDO dependency = reflectionDependencyMapper.selectOne(new QueryWrapper<ReflectionDependencyDO>()
                .eq("task_id", taskId).eq("dataset_guid", datasetGuid));
        if (dependency == null) {
            dependency = new ReflectionDependencyDO();
            dependency.setTaskId(taskId);
            dependency.setDatasetGuid(datasetGuid);
            dependency.setGmtCreate(new Date());
        }
        dependency.setExtra(extra);
        dependency.setInstanceList(JsonUtils.toString(instanceList));
        dependency.setMergeHash(mergeHash);
        if (dependency.getId() == null) {
            reflectionDependencyMapper.insert(dependency);
        } else {
            reflectionDependencyMapper.updateById(dependency);
        }
    }

    /**
     * The ids of the tasks that depend on the dataset.
     */
    @Override
    public List<Long> listReflectionByDatasetGuid(String datasetGuid) {
        return StreamUtils.toList(reflectionDependencyMapper.selectObjs(new QueryWrapper<ReflectionDependencyDO>()
                .select("DISTINCT task_id").eq("dataset_guid", datasetGuid)), id -> ((Number) id).longValue());
    }

    @Override
    public void deleteByDatasetGuid(String datasetGuid) {
        reflectionDependencyMapper.delete(new QueryWrapper<ReflectionDependencyDO>().eq("dataset_guid", datasetGuid));
    }

    /**
     * Deletes the rows of the task that ts_reflection_task binds to the reflection.
     */
    @Override
    public void deleteByReflectionId(String reflectionId) {
        reflectionDependencyMapper.delete(new QueryWrapper<ReflectionDependencyDO>()
                .apply("task_id IN (SELECT task_id FROM ts_reflection_task WHERE reflection_id = {0})", reflectionId));
    }
}
