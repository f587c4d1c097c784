/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.config;

import com.rallavex.starmap.service.biz.ProcessInstanceBizService;
import com.rallavex.starmap.service.biz.TaskBizService;
import com.rallavex.starmap.service.biz.TaskExecutingBizService;
import com.rallavex.starmap.service.biz.TaskInstanceBizService;
import com.rallavex.starmap.service.biz.TaskProcessBizService;
import com.rallavex.starmap.service.biz.TaskScheduleBizService;
import com.rallavex.starmap.service.observer.TaskObserverWrapper;

import javax.annotation.Resource;

import lombok.Getter;
import org.springframework.stereotype.Component;

/** The framework's services over its tables. */
@Getter
@Component
public class StarmapServiceFactory {
    @Resource
    private TaskProcessBizService taskProcessService;
    @Resource
    private TaskBizService taskService;
    @Resource
    private TaskScheduleBizService taskScheduleService;
    @Resource
    private TaskExecutingBizService taskExecutingService;
    @Resource
    private TaskInstanceBizService taskInstanceService;
    @Resource
    private ProcessInstanceBizService processInstanceService;
    @Resource
    private StarmapSessionFactory sessionFactory;
    @Resource
    private TaskObserverWrapper taskObserverWrapper;
}
