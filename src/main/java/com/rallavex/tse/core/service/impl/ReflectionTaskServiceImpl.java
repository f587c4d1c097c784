/*
 * Stores and reads the rows that bind reflections to tasks, converting between ReflectionTaskModel
 * and the ReflectionTask row. Every read goes through the private list helper, which runs a query
 * wrapper and converts the whole result. getTaskIdByReflectionId builds on getByReflectionId.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.ReflectionTaskMapper;
import com.rallavex.tse.common.dao.dataobject.ReflectionTask;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.model.ReflectionTaskModel;
import com.rallavex.tse.core.service.ReflectionTaskService;
import com.rallavex.tse.core.service.convert.ReflectionTaskConverter;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ReflectionTaskServiceImpl implements ReflectionTaskService {

    @Resource
    private ReflectionTaskMapper reflectionTaskMapper;

    /**
     * Sets the generated id back on the task.
     */
    @Override
    public int saveReflectionTask(ReflectionTaskModel task) {
        // The model is stamped before conversion so the row carries both times, and create and
        // update start equal.
        task.setGmtCreate(new Date());
        task.setGmtUpdate(task.getGmtCreate());
        ReflectionTask reflectionTask = ReflectionTaskConverter.INSTANCE.convertPO(task);
        int rs = reflectionTaskMapper.insert(reflectionTask);
        // The insert fills the generated id on the row object only, so it is copied back for
        // callers that need it.
        task.setId(reflectionTask.getId());
        return rs;
    }

    @Override
    public List<ReflectionTaskModel> listByDatasetGuid(String datasetGuid) {
        return list(new QueryWrapper<ReflectionTask>().eq("dataset_guid", datasetGuid));
    }

    /**
     * The reflection's task, or null.
     */
    @Override
    public ReflectionTaskModel getByReflectionId(String reflectionId) {
        List<ReflectionTaskModel> tasks = list(new QueryWrapper<ReflectionTask>().eq("reflection_id", reflectionId));
        // With several rows for one reflection, the first one the database returns is used; the
        // query sets no order.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Null when the reflection has no task.
     */
    @Override
    public Long getTaskIdByReflectionId(String reflectionId) {
        ReflectionTaskModel task = getByReflectionId(reflectionId);
        return task == null ? null : task.getTaskId();
    }

    /**
     * Deletes the rows that bind reflections to the task of that id.
     */
    @Override
    public int deleteReflectionTask(Long taskId) {
        return reflectionTaskMapper.delete(new QueryWrapper<ReflectionTask>().eq("task_id", taskId));
    }

    @Override
    public List<ReflectionTaskModel> listByReflectionIds(List<String> reflectionIds) {
        // A null or empty id list returns an empty list without running a query.
        return CollectionUtils.isEmpty(reflectionIds) ? CollectionUtils.emptyList()
                : list(new QueryWrapper<ReflectionTask>().in("reflection_id", reflectionIds));
    }

    private List<ReflectionTaskModel> list(QueryWrapper<ReflectionTask> query) {
        // Runs the query and converts the rows to models in one step.
        return ReflectionTaskConverter.INSTANCE.convertToModelList(reflectionTaskMapper.selectList(query));
    }
}
