/*
 * Delegates task instance paging and lookup to the starmap task instance service, fetched from the
 * factory on each call; nothing is stored here.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskInstanceServiceImpl implements TaskInstanceService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public Page<TaskInstance> pageTaskInstance(Page<TaskInstance> page, PageTaskInstanceQuery query) {
        // The query is passed through unchanged, and the page returned is whatever pageByQuery
        // gives.
        return starmapServiceFactory.getTaskInstanceService().pageByQuery(page, query);
    }

    @Override
    public TaskInstance getById(Long taskInstanceId) {
        return starmapServiceFactory.getTaskInstanceService().getById(taskInstanceId);
    }
}
