package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

/**
 * @className TaskInstanceService
 */
public interface TaskInstanceService {
    /**
     * 任务实例详情页面
     *
     * @param page
     * @param query
     * @return
     */
    Page<TaskInstance> pageTaskInstance(Page<TaskInstance> page, PageTaskInstanceQuery query);

    /**
     * 获取任务实例
     * @param taskInstanceId
     * @return
     */
    TaskInstance getById(Long taskInstanceId);
}
