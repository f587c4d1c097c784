/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.service.mapper.TaskInstanceMapper;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.QueryBuilder;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/** The runs of tasks. */
@Component
public class TaskInstanceBizService {
    @Resource
    private TaskInstanceMapper taskInstanceMapper;

    public TaskInstance getById(Long id) {
        return taskInstanceMapper.selectById(id);
    }

    public Page<TaskInstance> pageByQuery(Page<TaskInstance> page, TaskInstanceQuery query) {
        return QueryBuilder.page(taskInstanceMapper, page, query);
    }

    /** The runs that belong to a process run, oldest first. */
    public List<TaskInstance> listByProcessInstanceId(Long processInstanceId) {
        return taskInstanceMapper.selectList(byProcessInstance(processInstanceId).orderByAsc("id"));
    }

    public void save(TaskInstance instance) {
        Date now = new Date();
        instance.setGmtCreate(now);
        instance.setGmtUpdate(now);
        taskInstanceMapper.insert(instance);
    }

    public void update(TaskInstance instance) {
        instance.setGmtUpdate(new Date());
        taskInstanceMapper.updateById(instance);
    }

    /** Ends an executing run; false when it had already ended. */
    public boolean finish(Long id, TaskStatus status, String result, String errorMsg) {
        Date now = new Date();
        return taskInstanceMapper.update(null, new UpdateWrapper<TaskInstance>().eq("id", id)
                .eq("status", TaskStatus.EXECUTING.getValue()).set("status", status.getValue()).set("result", result)
                .set("error_msg", errorMsg).set("end_time", now).set("gmt_update", now)) == 1;
    }

    public int deleteByProcessInstanceId(Long processInstanceId) {
        return taskInstanceMapper.delete(byProcessInstance(processInstanceId));
    }

    private static QueryWrapper<TaskInstance> byProcessInstance(Long processInstanceId) {
        return new QueryWrapper<TaskInstance>().apply("CONCAT(',', process_instance_ids, ',') LIKE {0}", "%," + processInstanceId + ",%");
    }
}
