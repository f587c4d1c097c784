/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.mapper.ProcessInstanceMapper;
import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.QueryBuilder;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** The runs of processes. */
@Component
public class ProcessInstanceBizService {
    @Resource
    private ProcessInstanceMapper processInstanceMapper;
    @Resource
    private TaskInstanceBizService taskInstanceService;

    public TaskProcessInstance getById(Long id) {
        return processInstanceMapper.selectById(id);
    }

    public Page<TaskProcessInstance> pageByQuery(Page<TaskProcessInstance> page, ProcessInstanceQuery query) {
        return QueryBuilder.page(processInstanceMapper, page, query);
    }

    /** Inserts a run without id, else updates the fields that are set; returns the id. */
    public Long saveOrUpdate(TaskProcessInstance instance) {
        Date now = new Date();
        instance.setGmtUpdate(now);
        if (instance.getId() == null) {
            if (instance.getGmtCreate() == null) {
                instance.setGmtCreate(now);
            }
            processInstanceMapper.insert(instance);
        } else {
            processInstanceMapper.updateById(instance);
        }
        return instance.getId();
    }

    /** Locks the run's row for the transaction that is open. */
    public void lock(Long id) {
        processInstanceMapper.lockById(id);
    }

    @Transactional(rollbackFor = Exception.class)
    public void delete(long id) {
        taskInstanceService.deleteByProcessInstanceId(id);
        processInstanceMapper.deleteById(id);
    }
}
