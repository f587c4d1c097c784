/*
 * Passes process instance paging, lookup, deletion and save-or-update straight to the starmap
 * process instance service, fetched from the factory on every call, with no state or checks added
 * here.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskProcessInstanceServiceImpl implements TaskProcessInstanceService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public Page<TaskProcessInstance> pageTask(Page<TaskProcessInstance> page, PageProcessInstanceQuery query) {
        return starmapServiceFactory.getProcessInstanceService().pageByQuery(page, query);
    }

    @Override
    public TaskProcessInstance getById(Long id) {
        return starmapServiceFactory.getProcessInstanceService().getById(id);
    }

    @Override
    public void delete(long id) {
        // The id is a primitive long, so a null can never reach the delete call.
        starmapServiceFactory.getProcessInstanceService().delete(id);
    }

    @Override
    public Long saveOrUpdate(TaskProcessInstance taskProcessInstance) {
        // The id is returned as saveOrUpdate gives it; that service decides whether to insert or
        // update.
        return starmapServiceFactory.getProcessInstanceService().saveOrUpdate(taskProcessInstance);
    }
}
