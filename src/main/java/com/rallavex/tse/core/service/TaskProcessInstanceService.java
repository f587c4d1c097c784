package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;

/**
 * @className TaskProcessInstanceService
 */
public interface TaskProcessInstanceService {

    /**
     * 任务执行 分页返回
     *
     * @param page
     * @param query
     * @return
     */
    Page<TaskProcessInstance> pageTask(Page<TaskProcessInstance> page, PageProcessInstanceQuery query);

    /**
     * 根据ID获取周期任务执行
     *
     * @param id
     * @return
     */
    TaskProcessInstance getById(Long id);

    /**
     * 删除周期任务执行以及该执行下关联的所有task执行
     *
     * @param id 周期任务执行id
     */
    void delete(long id);


    /**
     * 保存或更新周期任务实例
     *
     * @param taskProcessInstance 周期任务实例
     */
    Long saveOrUpdate(TaskProcessInstance taskProcessInstance);
}
