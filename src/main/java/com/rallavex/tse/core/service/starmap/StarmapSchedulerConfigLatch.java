/*
 * Registers task observers, task processors and interceptors with the StarmapScheduler after
 * Spring has injected them, then releases the StarmapSchedulerLatch so anything waiting on it
 * starts only after registration. Processors whose supported types overlap masterOnlyTaskTypes go
 * straight into the scheduler's task executor; every other processor is collected into one
 * ClusterTaskProcessorWrapper built around MasterClusterManager, and that wrapper is added to the
 * executor as one more processor.
 */
package com.rallavex.tse.core.service.starmap;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.starmap.service.observer.TaskObserver;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;
import com.rallavex.tse.core.service.task.remote.ClusterTaskProcessorWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

/**
 * starmap 配置类，配置完成后再启动调度器
 */
@Configuration
public class StarmapSchedulerConfigLatch implements InitializingBean {


    @Autowired(required = false)
    private List<TaskProcessor> taskProcessorList;

    @Autowired(required = false)
    private List<Interceptor> interceptorList;

    @Autowired(required = false)
    private List<TaskObserver> taskObserverList;

    @Resource
    private StarmapScheduler starmapScheduler;

    @Resource
    private StarmapSchedulerLatch starmapSchedulerLatch;

    @Resource
    private MasterClusterManager masterClusterManager;

    /**
     * Optional; when no bean with this qualifier exists the field stays null.
     */
    @Qualifier("masterOnlyTaskTypes")
    @Autowired(required = false)
    public Set<String> masterOnlyTaskTypes;

    @Override
    public void afterPropertiesSet() throws Exception {

        // 注册任务观察者
        if (CollectionUtils.isNotEmpty(taskObserverList)) {
            for (TaskObserver taskObserver : taskObserverList) {
                starmapScheduler.getServiceFactory().getTaskObserverWrapper().registerObserver(taskObserver);
            }
        }
        // 注册任务处理器
        List<TaskProcessor> workerEnableTaskProcessors = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(taskProcessorList)) {
            for (TaskProcessor taskProcessor : taskProcessorList) {
                // 非worker可执行任务，直接在该机器执行加入executor中
                if (CollectionUtils.containsAny(masterOnlyTaskTypes, taskProcessor.supportTaskType())) {
                    // A processor counts as master-only if any one of its supported types is in
                    // the set.
                    starmapScheduler.getTaskExecutor().addTaskProcessor(taskProcessor);
                } else {
                    workerEnableTaskProcessors.add(taskProcessor);
                }
            }
        }
        //worker可执行任务，需要注册到集群中
        ClusterTaskProcessorWrapper clusterTaskProcessorWrapper = new ClusterTaskProcessorWrapper(masterClusterManager);
        clusterTaskProcessorWrapper.addTaskProcessors(workerEnableTaskProcessors);
        String workExtendTaskTypes = masterClusterManager.getMasterClusterConfig().getWorkExtendTaskTypes();
        if (StringUtils.isNotEmpty(workExtendTaskTypes)) {
            // The configured value is split on commas without trimming, so 'a,b' gives 'a' and
            // 'b', while 'a, b' gives 'a' and ' b'.
            clusterTaskProcessorWrapper.addWorkExtendTaskTypes(Arrays.asList(workExtendTaskTypes.split(",")));
        }
        // Added even when no processor was collected, so the executor holds the wrapper in every
        // case.
        starmapScheduler.getTaskExecutor().addTaskProcessor(clusterTaskProcessorWrapper);

        // 注册拦截器
        if (CollectionUtils.isNotEmpty(interceptorList)) {
            // Interceptors are registered last, and only after them is the latch released, so a
            // waiter never sees the scheduler without its interceptors.
            for (Interceptor interceptor : interceptorList) {
                starmapScheduler.getTaskExecutor().getInterceptorFactory().register(interceptor);
            }
        }
        // 组件注册完成后再启动 starmap
        starmapSchedulerLatch.startup();
    }
}
