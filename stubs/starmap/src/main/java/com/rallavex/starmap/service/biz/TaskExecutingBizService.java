/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.service.mapper.ExecutionContextMapper;
import com.rallavex.starmap.service.po.ExecutionContextDO;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/** The stored contexts of running task instances. */
@Component
public class TaskExecutingBizService {
    @Resource
    private ExecutionContextMapper executionContextMapper;

    /** Stores a new context and gives it its id. */
    public void saveContext(TaskExecutionContext context) {
        ExecutionContextDO row = new ExecutionContextDO();
        row.setTaskInstanceId(context.getTaskInstanceId());
        row.setLastCheckTime(context.getLastCheckTime());
        row.setGmtCreate(new Date());
        executionContextMapper.insert(row);
        context.setId(row.getId());
        updateContext(context);
    }

    public void updateContext(TaskExecutionContext context) {
        ExecutionContextDO row = new ExecutionContextDO();
        row.setId(context.getId());
        row.setContent(JsonUtils.toString(context));
        executionContextMapper.updateById(row);
    }

    public TaskExecutionContext getContext(Long id) {
        ExecutionContextDO row = id == null ? null : executionContextMapper.selectById(id);
        if (row == null) {
            return null;
        }
        TaskExecutionContext context = JsonUtils.toObject(row.getContent(), TaskExecutionContext.class);
        context.setLastCheckTime(row.getLastCheckTime());
        return context;
    }

    public void updateExecutionContextLastCheckTime(Long id, Date lastCheckTime) {
        executionContextMapper.update(null, new UpdateWrapper<ExecutionContextDO>().eq("id", id).set("last_check_time", lastCheckTime));
    }

    public void deleteContext(Long id) {
        executionContextMapper.deleteById(id);
    }
}
