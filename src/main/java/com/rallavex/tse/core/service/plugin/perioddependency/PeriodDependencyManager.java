/*
 * Decides which scheduled period dates a task may run for, from the period instances its upstream
 * tasks have recorded, and keeps each task's period dependency type in line with its upstream
 * tasks. filterTaskEffectivePeriod keeps only the upstream tasks whose period type is set and not
 * NONE. It widens the dates with coarser upstream periods, loads those tasks' period instances,
 * and keeps a date only when every such task has a matching newest instance, merging their stored
 * params. addTaskPeriodInstance records the covered dates through the same instance service the
 * filter queries. updatePostTaskPeriodType walks downstream tasks and recomputes each one's type
 * from its own upstream tasks.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.TaskPeriodInstance;
import com.rallavex.tse.core.service.TaskPeriodInstanceService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.plugin.PluginConfigUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PeriodDependencyManager {

    private static final Logger log = LoggerFactory.getLogger(PeriodDependencyManager.class);

    @Resource
    private TaskPeriodInstanceService taskPeriodInstanceService;

    @Resource
    private TaskRelationService taskRelationService;

    @Resource
    private TaskService taskService;

    /**
     * Supplies the task adapter that DirectedTaskIterator uses in updatePostTaskPeriodType.
     */
    @Resource
    private StarmapScheduler starmapScheduler;

    /**
     * 根据上下游任务周期依赖配置，筛选可执行的周期任务实例
     *
     * @param periodType：节点配置的周期依赖类型
     * @param allPeriods:需要调度的分区周期实例
     * @return：能够执行的子节点的周期列表
     */
    public PeriodDependencyCheckResult filterTaskEffectivePeriod(TaskExecutionContext executeContext,
                                                                 PluginConfigDTO.PeriodType periodType,
                                                                 List<Date> allPeriods) {
        // The requested type and dates are set first so even the early return carries them;
        // effective dates, merged params and msg are set only on the full path.
        PeriodDependencyCheckResult result = new PeriodDependencyCheckResult();
        result.setPeriodType(periodType);
        result.setPeriodDateParams(allPeriods);

        List<Long> preTaskIds = taskRelationService.listPreTaskIds(executeContext.getTaskId());
        // With no dates or no upstream tasks the result holds the raw upstream id list, possibly
        // empty, but no effective dates or merged params.
        if (CollectionUtils.isEmpty(allPeriods) || CollectionUtils.isEmpty(preTaskIds)) {
            //如果拆解的子任务为空或者没有上游任务，直接返回
            result.setParentTaskIds(preTaskIds);
            return result;
        }
        //获取上游任务
        List<Task> tasks = taskService.listByTaskIds(preTaskIds);

        //获取上游周期依赖类型和dag图中存在的周期类型
        List<PluginConfigDTO.PeriodType> parentPeriodTypes = new ArrayList<>();

        //只统计有开启完完周期依赖的上游批量任务，其他的先过滤掉
        tasks = tasks.stream().filter(task -> {
            // The plugin config is converted to JSON and back into PluginConfigDTO; a task with no
            // config, no period dependency, or a type that is null or NONE is dropped.
            JSONObject pluginConfigJson = (JSONObject) JSONObject.toJSON(task.getPluginConfig());
            if (Objects.isNull(pluginConfigJson)) {
                return false;
            }
            PluginConfigDTO pluginConfig = pluginConfigJson.toJavaObject(PluginConfigDTO.class);
            if (Objects.isNull(pluginConfig.getPeriodDependency())) {
                return false;
            }
            PluginConfigDTO.PeriodDependencyConfig periodDependency = pluginConfig.getPeriodDependency();
            PluginConfigDTO.PeriodType pPeriodType = Objects.isNull(periodDependency) ? null : periodDependency.getPeriodType();
            if (Objects.isNull(pPeriodType) || Objects.equals(pPeriodType, PluginConfigDTO.PeriodType.NONE)) {
                return false;
            }
            // Each kept task appends its type here as a side effect of the filter, so the list
            // follows task order and can repeat a type, e.g. two DAY parents give DAY, DAY.
            parentPeriodTypes.add(pPeriodType);
            return true;
        }).distinct().collect(Collectors.toList());
        // Only these filtered ids count as parents from here on, both in the result and in the
        // per-date check.
        List<Long> parentPeriodTaskIds = StreamUtils.toList(tasks, Task::getId);
        result.setParentTaskIds(parentPeriodTaskIds);

        //根据执行节点的周期类型再次确认周期实例的有效范围
        List<Date> allTaskPeriods = attendDifferentPeriodDate(parentPeriodTypes, periodType, allPeriods);
        //获取上游任务对应的periodInstance
        List<TaskPeriodInstance> allParentPeriodInstance =
            taskPeriodInstanceService.findTaskPeriodInstance(parentPeriodTaskIds, allTaskPeriods);
        // A parent whose id maps to no instances here rejects every date in the filter below.
        Map<Long, List<TaskPeriodInstance>> taskPeriodInstanceMap =
            StreamUtils.groupingByMap(allParentPeriodInstance, TaskPeriodInstance::getTaskId);

        //记录上游任务的周期任务实例
        Map<Long, List<String>> parentPeriodInfo = new HashMap<>();
        // Lists, per upstream task, every loaded period formatted as YYYYMMDD_HHMMSS, including
        // reruns of one period; it is only reported, while the date check uses the map above.
        for (Map.Entry<Long, List<TaskPeriodInstance>> entry : taskPeriodInstanceMap.entrySet()) {
            List<String> existPeriods = parentPeriodInfo.computeIfAbsent(entry.getKey(), i -> new LinkedList<>());
            for (TaskPeriodInstance taskPeriodInstance : entry.getValue()) {
                existPeriods.add(DateFormatUtil.Format.YYYYMMDD_HHMMSS.format(taskPeriodInstance.getPeriod()));
            }
        }
        result.setParentPeriodInfo(parentPeriodInfo);
        result.setMsg(new StringBuilder());

        List<PeriodTaskParam> periodTaskParams = new ArrayList<>();
        // If the filter above left no parent ids, the loop never runs and every date is kept with
        // no params.
        List<Date> effectivePeriodDates = allPeriods.stream().filter(date -> {
            // Params are taken only once every upstream period task has the date.
            List<PeriodTaskParam> dateParams = new ArrayList<>();
            for (Long parentPeriodTaskId : parentPeriodTaskIds) {
                List<TaskPeriodInstance> taskPeriodInstances = taskPeriodInstanceMap.get(parentPeriodTaskId);
                // A parent without any instance rejects the date without writing to msg, unlike
                // the unmatched case further down.
                if (CollectionUtils.isEmpty(taskPeriodInstances)) {
                    return false;
                }
                //优先选择最新的TaskPeriodInstance,由于重跑问题，同一个周期的Instance会有多个，需要选择最新的进行判断
                List<TaskPeriodInstance> sortedPeriodInstances = taskPeriodInstances.stream().sorted(
                    Comparator.comparing(TaskPeriodInstance::getGmtCreate).reversed()).collect(
                    Collectors.toList());
                boolean ifHasDateInstance = false;
                // 检查该上游任务是否有满足调度日期的周期实例
                for (TaskPeriodInstance periodInstance : sortedPeriodInstances) {
                    try {
                        // The type comes from the instance itself, not from the parent's current
                        // config; a name valueOf cannot resolve throws IllegalArgumentException
                        // and that instance is skipped.
                        PluginConfigDTO.PeriodType targetPeriodType =
                            PluginConfigDTO.PeriodType.valueOf(periodInstance.getPeriodType());
                        // For an HOUR node with a DAY parent, each hourly date is refined by DAY
                        // and compared with the DAY instance's period, so several dates can match
                        // one instance.
                        if (Objects.equals(targetPeriodType.refine(date), periodInstance.getPeriod())) {
                            ifHasDateInstance = true;
                            // An instance with an empty param still counts as a match but adds
                            // nothing; the break means only the newest matching instance of each
                            // parent is used.
                            if (StringUtils.isNotEmpty(periodInstance.getParam())) {
                                PeriodTaskParam param = JSONObject.parseObject(periodInstance.getParam(),
                                    PeriodTaskParam.class);
                                dateParams.add(param);
                            }
                            //中断处理
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        //do nothing only skip old error periodType
                    }
                }
                if (!ifHasDateInstance) {
                    result.getMsg().append("task id: ").append(parentPeriodTaskId).append("has no period: ")
                        .append(date).append(";");
                    return false;
                }
            }
            periodTaskParams.addAll(dateParams);
            return true;
        }).collect(Collectors.toList());
        // Params of all kept dates are merged into one, in date order then parent order, leaving
        // out process instances the execution context already has params for.
        result.setPeriodTaskParam(flatPeriodTaskParams(periodTaskParams, executeContext.getParams().getProcessParams()));
        result.setEffectivePeriodDate(effectivePeriodDates);
        return result;
    }


    /**
     * Builds a new PeriodTaskParam holding at most one JSON object per processInstanceId, the
     * first met winning: parents giving ids 7, 7, 9 keep the first 7 and the 9, and if
     * processParams has key 9 only that 7 is kept. processParams must not be null, as containsKey
     * is called on it.
     */
    private PeriodTaskParam flatPeriodTaskParams(List<PeriodTaskParam> periodTaskParams,
                                                 Map<String, Map<String, Object>> processParams) {
        PeriodTaskParam periodTaskParam = new PeriodTaskParam();
        Map<Long, JSONObject> processPdsPartitionParam = new HashMap<>();
        for (PeriodTaskParam taskParam : periodTaskParams) {
            if (CollectionUtils.isNotEmpty(taskParam.getParams())) {
                List<JSONObject> params = taskParam.getParams();
                for (JSONObject param : params) {
                    //如果processParams已经存在该processInstanceId的参数，不能用周期依赖参数覆盖
                    if (!processPdsPartitionParam.containsKey(param.getLong(PeriodParamConstant.PROCESS_INSTANCE_ID))
                        && !processParams.containsKey(String.valueOf(param.getLong(PeriodParamConstant.PROCESS_INSTANCE_ID)))) {
                        processPdsPartitionParam.put(param.getLong(PeriodParamConstant.PROCESS_INSTANCE_ID), param);
                        periodTaskParam.getParams().add(param);
                    }
                }
            }
        }
        return periodTaskParam;
    }

    /**
     * 根据当前的任务周期类型确定当前任务应该对应的上游周期实例
     */
    private List<Date> attendDifferentPeriodDate(List<PluginConfigDTO.PeriodType> parentPeriodTypes,
                                                 PluginConfigDTO.PeriodType periodType, List<Date> allPeriods) {
        // Ordered from finest to coarsest; only types after the node's own type in this list, the
        // coarser ones, can add dates.
        List<PluginConfigDTO.PeriodType> sortedPeriod = Lists.newArrayList(PluginConfigDTO.PeriodType.HOUR,
            PluginConfigDTO.PeriodType.DAY, PluginConfigDTO.PeriodType.MONTH);

        List<Date> attendPeriods = Lists.newArrayList(allPeriods);
        boolean startFlag = false;
        // For a DAY node with HOUR and MONTH parents, HOUR comes before the flag is set and is
        // ignored, while MONTH adds each date refined by MONTH; a node typed NONE adds nothing,
        // and repeats are not removed.
        for (PluginConfigDTO.PeriodType type : sortedPeriod) {
            if (startFlag && parentPeriodTypes.contains(type)) {
                attendPeriods.addAll(StreamUtils.toList(allPeriods, type::refine));
            }

            if (Objects.equals(periodType, type)) {
                startFlag = true;
            }
        }
        return attendPeriods;
    }


    /**
     * Writes one period instance per effective period in a single call to the instance service;
     * periodDependency must hold a non-null type, since its name is read for each instance.
     */
    public void addTaskPeriodInstance(TaskExecutionContext executeContext,
                                      PluginConfigDTO.PeriodDependencyConfig periodDependency,
                                      List<Date> effectivePeriods, PeriodTaskParam periodTaskParams) {
        Task task = executeContext.getTask();
        List<TaskPeriodInstance> taskPeriodInstances = new ArrayList<>();
        for (Date effectivePeriod : effectivePeriods) {
            TaskPeriodInstance taskPeriodInstance = new TaskPeriodInstance();
            taskPeriodInstance.setPeriod(effectivePeriod);
            taskPeriodInstance.setPeriodType(periodDependency.getPeriodType().name());
            taskPeriodInstance.setTaskInstanceId(executeContext.getTaskInstance().getId());
            taskPeriodInstance.setTaskId(executeContext.getTaskId());
            taskPeriodInstance.setGuid(task.getGuid());
            if (periodTaskParams != null) {
                // Every instance gets the same JSON of the merged params; with a null argument
                // param stays unset, which the filter treats as a match adding no params.
                taskPeriodInstance.setParam(JSONObject.toJSONString(periodTaskParams));
            }
            taskPeriodInstances.add(taskPeriodInstance);
        }
        taskPeriodInstanceService.addTaskPeriodInstance(taskPeriodInstances);
    }


    //遍历后置任务，重新定义其周期依赖属性
    public void updatePostTaskPeriodType(Task task) {
        // Walks tasks reachable from the given task through the scheduler's task adapter.
        DirectedTaskIterator directedTaskIterator = new DirectedTaskIterator(task.getId(),
            starmapScheduler.getTaskServiceAdapter());
        directedTaskIterator.forEachTask(taskId -> {
            try {
                // The start task is passed over; its own type is not recomputed here.
                if (Objects.equals(task.getId(), taskId)) {
                    return true;
                }
                Task subTask = taskService.getTaskById(taskId);
                // The callback returns true when the subtask's type changed and false when it was
                // unchanged.
                return updateTaskPeriodType(subTask);
            } catch (Exception e) {
                //记录更新失败的日志
                log.error("Task period type error :" + taskId, e);
                //异常不影响后续的遍历
                return true;
            }
        });
    }


    /**
     * Returns true and saves only when the computed type differs from the stored one; missing
     * config or period dependency is created empty in memory first, so a stored null against a
     * computed NONE counts as a change and is written.
     */
    public boolean updateTaskPeriodType(Task task) {
        PluginConfigDTO pluginConfig = PluginConfigUtils.getPluginConfig(task);
        if (Objects.isNull(pluginConfig)) {
            pluginConfig = new PluginConfigDTO();
        }
        if (Objects.isNull(pluginConfig.getPeriodDependency())) {
            pluginConfig.setPeriodDependency(new PluginConfigDTO.PeriodDependencyConfig());
        }
        PluginConfigDTO.PeriodType oldPeriodType = pluginConfig.getPeriodDependency().getPeriodType();
        PluginConfigDTO.PeriodType newPeriodType = computePeriodDependency(task);
        if (!Objects.equals(oldPeriodType, newPeriodType)) {
            pluginConfig.getPeriodDependency().setPeriodType(newPeriodType);
            // The update carries only the id and the whole rewritten plugin config, so its other
            // fields are written back as read.
            Task updateTask = new Task();
            updateTask.setId(task.getId());
            updateTask.setPluginConfig((JSONObject) JSONObject.toJSON(pluginConfig));
            taskService.updateTask(updateTask);
            return true;
        }
        return false;
    }


    /**
     * 根据节点的上游分区任务返回周期依赖类型，规则如下
     * 1.如果上级没有分区节点 或者上级主分区节点全关了，则returnNONE
     * 2.如果上级有主分区周期的节点， return主分区的最细粒度
     */
    private PluginConfigDTO.PeriodType computePeriodDependency(Task task) {
        // With no upstream tasks the result is NONE.
        List<Long> preTaskIds = taskRelationService.listPreTaskIds(task.getId());
        List<Task> tasks = taskService.listByTaskIds(preTaskIds);
        if (CollectionUtils.isEmpty(tasks)) {
            return PluginConfigDTO.PeriodType.NONE;
        }
        //按照一定顺序排序 NONE,MONTH,DAY,HOUR,只会取大的
        List<PluginConfigDTO.PeriodType> sortedPeriodType =
            Arrays.asList(PluginConfigDTO.PeriodType.NONE, PluginConfigDTO.PeriodType.MONTH,
                PluginConfigDTO.PeriodType.DAY,
                PluginConfigDTO.PeriodType.HOUR);
        // maxIndex picks the finest parent type: MONTH (1) and HOUR (3) give HOUR; a null or
        // unlisted type gets -1 from indexOf and has no effect, and if all parents are skipped the
        // result is NONE.
        int maxIndex = -1;
        for (Task parentTask : tasks) {
            PluginConfigDTO.PeriodDependencyConfig periodDependencyConfig =
                PluginConfigUtils.getPeriodDependencyConfig(parentTask);
            if (Objects.isNull(periodDependencyConfig)) {
                //上游节点没有周期依赖配置
                continue;
            }
            maxIndex = Math.max(maxIndex, sortedPeriodType.indexOf(periodDependencyConfig.getPeriodType()));
        }
        return maxIndex > -1 ? sortedPeriodType.get(maxIndex) : PluginConfigDTO.PeriodType.NONE;
    }


    /**
     * 根据taskId找到最新的period进行返回
     */
    public Date getTaskLargestPeriod(Long taskId) {
        // Returns null when the service finds no period instance for the task.
        TaskPeriodInstance taskLatestPeriod = taskPeriodInstanceService.getTaskLargestPeriod(taskId);
        if (Objects.isNull(taskLatestPeriod)) {
            return null;
        }
        return taskLatestPeriod.getPeriod();
    }
}
