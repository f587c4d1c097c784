/*
 * Enforces period dependencies around task execution. Before a run, it collects the period strings
 * from every process parameter map and normalises them to the configured PeriodType. It then asks
 * PeriodDependencyManager which periods are effective, and discards the run when enforced
 * dependency leaves none. The chosen periods go into the context's custom params under
 * PERIOD_DEPENDENCY. After a successful run, onComplete reads that entry back to record the task's
 * period instances. When the entry is absent, onComplete rebuilds the periods from the process
 * params, and flags processes whose periods precede the task's largest recorded period for force
 * refresh. All state passes through the mutable TaskExecutionContext.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.interceptor.Invoker;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.common.util.DateUtils;
import com.rallavex.tse.core.service.plugin.PluginConfigUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 周期依赖拦截器
 */
@Component
public class PeriodDependencyInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(PeriodDependencyInterceptor.class);

    /**
     * Key in each process parameter map. A value of Boolean.TRUE exempts that process from
     * dependency checks and disables enforcement for the whole task.
     */
    public static final String IS_FORCE_REFRESH = "isForceRefresh";

    @Resource
    private PeriodDependencyManager periodDependencyManager;

    @Override
    public ExecutionResult execute(Invoker invoker, TaskExecutionContext tec) {
        PeriodDependencyCheckResult result = checkPeriodDependency(tec);
        // A run is discarded only when a result came back and its effective periods are empty. A
        // null result (no config, NONE type, or non-enforced dependency) lets the invoker run
        // normally.
        if (!Objects.isNull(result) && !CollectionUtils.isNotEmpty(result.getEffectivePeriodDate())) {
            return ExecutionResult.discarded().result(result).build();
        }
        return Interceptor.super.execute(invoker, tec);
    }


    /**
     * 本interceptor用作补数任务执行之前，检查是否有依赖关系~~ 如果任务不符合执行条件，业务上通过status 来控制。这里只描述框架的拦截、过滤
     */
    private PeriodDependencyCheckResult checkPeriodDependency(TaskExecutionContext executeContext) {
        // 这里直接从taskContext中拿，所以补数任务实例：  建议只存储当前处理的到期实例，和条件周期实例(这里可能有点多，需要讨论下是否要放进去)

        // 1. 获取当前task 依赖的上游任务的周期配置
        Task task = executeContext.getTask();
        // Tasks without a period-dependency config or period type skip every check.
        PluginConfigDTO.PeriodDependencyConfig periodDependency = PluginConfigUtils.getPeriodDependencyConfig(task);
        if (Objects.isNull(periodDependency) || Objects.isNull(periodDependency.getPeriodType())) {
            return null;
        }
        // May be null or FALSE; only Boolean.TRUE leads to the enforced path below.
        Boolean isForceDependency = periodDependency.getIsForceDependency();
        // 2. 根据任务due实例的周期字段，与实例周期进行匹配，对处理周期进行过滤（将其余没有依赖关系的周期，拼出sql并查询到数据的周期剔除）
        PluginConfigDTO.PeriodType periodType = periodDependency.getPeriodType();
        // With NONE, every process is marked force refresh. putIfAbsent keeps any value a process
        // already set, including an explicit FALSE.
        if (Objects.equals(periodType, PluginConfigDTO.PeriodType.NONE)) {
            // 无周期依赖，所有流程参数默认强制刷新
            for (Map<String, Object> processParam : executeContext.getParams().getProcessParams().values()) {
                processParam.putIfAbsent(IS_FORCE_REFRESH, Boolean.TRUE);
            }
            return null;
        }
        log.info("Task period dependency execute context: {} ", executeContext);
        // 接着 PET 参数放入 customParams 中，注意 executeContext 运行过程中一直是会变的
        // [{periods:[],periodField:"" ,periodType:"" processInstanceId:1111},{}]
        // 处理多周期，放置入 customParams 中
        // {"effectivePeriods":[], "periodParams":[{"processInstanceId":1111,"periods":[],"periodField":"" ,"periodType":""},{}]}, 允许 customParams 中覆盖掉
        List<Date> allPeriods = new ArrayList<>();

        for (Map<String, Object> processParam : executeContext.getParams().getProcessParams().values()) {
            // A single process flagged force refresh, or one without a usable period type, turns
            // enforcement off for the entire task, not just for that process.
            if (Objects.equals(processParam.get(IS_FORCE_REFRESH), Boolean.TRUE)) {
                // 对于不需要周期依赖，则直接进行即可
                isForceDependency = false;
            }
            // todo 在StarMap 上 打通json 反序列化
            ProcessPeriodParam periodParam = parseProcessPeriodParam(processParam);
            if (Objects.isNull(periodParam) || Objects.isNull(periodParam.getPeriodType()) || Objects.equals(periodParam.getPeriodType(), PluginConfigDTO.PeriodType.NONE)) {
                isForceDependency = false;
            }
            if (CollectionUtils.isEmpty(periodParam.getPeriods())) {
                continue;
            }
            // Dates are refined with the task-level periodType from the config, not with the
            // per-process type.
            allPeriods.addAll(convertPeriod(periodParam, periodType));
        }

        // distinct compares Dates by exact millisecond. Two processes reporting the same period
        // therefore collapse to one entry only after refine has mapped both to the same instant.
        allPeriods = allPeriods.stream().distinct().collect(Collectors.toList());

        //  3. 过滤出生效的处理周期，并添加到customParams
        PeriodDependencyCheckResult result =
                periodDependencyManager.filterTaskEffectivePeriod(executeContext, periodType, allPeriods);
        // Without enforcement, all collected periods (not the manager's filtered list) are stored
        // as effective, and null is returned so execute proceeds whatever the filter found.
        if (!Objects.equals(isForceDependency, Boolean.TRUE)) {
            // todo 对于不需要周期依赖，则直接进行即可，校验上游数据
            Map<String, Object> periodDependencyParam = new HashMap<>();
            periodDependencyParam.put(PeriodParamConstant.EFFECTIVE_PERIODS, allPeriods);
            periodDependencyParam.put(PeriodParamConstant.PERIODS_PARAMS, result.getPeriodTaskParam());
            executeContext.getParams().getCustomParams().put(PeriodParamConstant.PERIOD_DEPENDENCY, periodDependencyParam);
            return null;
        }


        List<Date> effectivePeriods = result.getEffectivePeriodDate();
        log.info("Task all periods date from params: {} , and effective periods: {}", allPeriods, effectivePeriods);
        // 如果没有处理周期, 则不进行调度
        if (CollectionUtils.isEmpty(effectivePeriods)) {
            log.info("Effective period is empty ,this task instance will not execute. task context is :{}", task);
            // Returning the result with an empty effective list is what makes execute discard this
            // run.
            return result;
        }

        // 3.4 自定义 param 的字段，供 进行 各类 sql 处理及 拦截
        Map<String, Object> periodDependencyParam = new HashMap<>();
        // [{periods:[],periodField:"" ,periodType:"" processInstanceId:1111},{}]
        periodDependencyParam.put(PeriodParamConstant.EFFECTIVE_PERIODS, effectivePeriods);
        // customerParams  放周期参数  {"effectivePeriods":[], "periodParams":[{"processInstanceId":1111,"periods":[],"periodField":"" ,"periodType":""},{}]}
        periodDependencyParam.put(PeriodParamConstant.PERIODS_PARAMS, result.getPeriodTaskParam());
        // Overwrites any PERIOD_DEPENDENCY entry already in the custom params.
        executeContext.getParams().getCustomParams().put(PeriodParamConstant.PERIOD_DEPENDENCY, periodDependencyParam);

        return result;
    }

    /**
     * The format is detected from the first string only and applied to every period of the
     * process, so mixed formats in one process fail to parse. An unrecognised format yields an
     * empty list.
     */
    private Collection<? extends Date> convertPeriod(ProcessPeriodParam periodParam, PluginConfigDTO.PeriodType periodType) {
        List<String> periods = periodParam.getPeriods();
        if (CollectionUtils.isEmpty(periods)) {
            return CollectionUtils.emptyList();
        }
        DateFormatUtil.Format format = DateFormatUtil.parseFormat(periods.get(0));
        if (Objects.isNull(format)) {
            return CollectionUtils.emptyList();
        }
        return periods.stream().map(period -> {
            // The parsed local date-time is placed in the JVM default zone before being refined to
            // the period boundary.
            Date periodDate = Date.from(DateFormatUtil.parse(format, period).atZone(ZoneId.systemDefault()).toInstant());
            return periodType.refine(periodDate);
        }).collect(Collectors.toList());
    }

    /**
     * Accepts an existing ProcessPeriodParam, or any map or bean converted by a fastjson
     * round-trip in which fields are matched by name.
     */
    private ProcessPeriodParam parseProcessPeriodParam(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof ProcessPeriodParam) {
            return (ProcessPeriodParam) o;
        }
        return ((JSONObject) JSONObject.toJSON(o)).toJavaObject(ProcessPeriodParam.class);
    }

    /**
     * 业务处理完之后，执行后处理，比如插件或业务需要实现过滤之后的输入参数，此时需要对输入参数进行相关的处理及适配
     */
    public void onComplete(TaskExecutionContext executeContext, ExecutionResult executionResult) {
        // Period instances are recorded only after a SUCCESS status.
        if (!Objects.equals(executionResult.getTaskExeStatus(), TaskExeStatus.SUCCESS)) {
            return;
        }
        // 执行成功之后，将周期实例存入
        Task task = executeContext.getTask();
        PluginConfigDTO.PeriodDependencyConfig periodDependency = PluginConfigUtils.getPeriodDependencyConfig(task);
        Map<String, Object> periodDependencyParam =
                (Map) executeContext.getParams().getCustomParams().get(PeriodParamConstant.PERIOD_DEPENDENCY);
        if (CollectionUtils.isNotEmpty(periodDependencyParam)) {
            // Rewrapping the entry as a JSONObject lets it convert whether it holds live Date and
            // PeriodTaskParam objects or their JSON forms.
            JSONObject periodJson = new JSONObject(periodDependencyParam);
            List<Date> effectivePeriods = periodJson.getJSONArray(PeriodParamConstant.EFFECTIVE_PERIODS).toJavaList(Date.class);
            PeriodTaskParam periodTaskParam =
                    periodJson.getObject(PeriodParamConstant.PERIODS_PARAMS, PeriodTaskParam.class);

            // The entry is removed and the periods recorded only when effective periods exist.
            if (CollectionUtils.isNotEmpty(effectivePeriods)) {
                // 移除周期依赖参数
                executeContext.getParams().getCustomParams().remove(PeriodParamConstant.PERIOD_DEPENDENCY);
                periodDependencyManager.addTaskPeriodInstance(
                        executeContext, periodDependency, effectivePeriods, periodTaskParam);
            }
            // Returns even when the stored list is empty, so the rebuild path below never runs
            // once the entry exists.
            return;
        }
        // Reached when no entry was stored, for example with the NONE period type, which returns
        // before storing one.
        if (Objects.isNull(periodDependency) || Objects.isNull(periodDependency.getPeriodType())) {
            return;
        }
        PluginConfigDTO.PeriodType periodType = periodDependency.getPeriodType();
        List<Date> effectivePeriods = new ArrayList<>();
        PeriodTaskParam periodTaskParam = new PeriodTaskParam();
        // May be null when the task has no recorded period, in which case no process is flagged
        // below.
        Date largestPeriodDate = periodDependencyManager.getTaskLargestPeriod(executeContext.getTaskId());
        for (Map.Entry<String, Map<String, Object>> processParamEntry : executeContext.getParams().getProcessParams()
                .entrySet()) {
            Map<String, Object> processParam = processParamEntry.getValue();
            JSONObject processPeriodParam = new JSONObject(processParam);
            // Every process is added, including force-refresh ones. The process instance id comes
            // from the map key, so a non-numeric key makes Long.valueOf throw
            // NumberFormatException.
            processPeriodParam.put(PeriodParamConstant.PROCESS_INSTANCE_ID, Long.valueOf(processParamEntry.getKey()));
            periodTaskParam.getParams().add(processPeriodParam);
            // 对于不需要周期依赖，则直接进行即可，校验上游数据
            if (Objects.equals(processParam.get(IS_FORCE_REFRESH), Boolean.TRUE)) {
                // Force-refresh processes still appear in periodTaskParam but contribute no dates.
                continue;
            }
            ProcessPeriodParam periodParam = parseProcessPeriodParam(processParam);
            if (Objects.isNull(periodParam) || Objects.isNull(periodParam.getPeriodType())
                    || Objects.equals(periodParam.getPeriodType(), PluginConfigDTO.PeriodType.NONE)) {
                continue;
            }
            if (CollectionUtils.isEmpty(periodParam.getPeriods())) {
                continue;
            }
            Collection<? extends Date> dates = convertPeriod(periodParam, periodType);
            // 是否存在比pds之前旧的数据
            // 存在，需要修改IS_FORCE_REFRESH =true
            effectivePeriods.addAll(dates);
            if (Objects.nonNull(largestPeriodDate)) {
                for (Date date : dates) {
                    // Only dates strictly before the largest recorded period set the flag. With
                    // largest period P, a process holding P-1 and P is flagged because of P-1
                    // alone. The flag is written into the live process map, so it remains in the
                    // context after this call.
                    if (DateUtils.isBefore(date, largestPeriodDate)) {
                        processParam.put(IS_FORCE_REFRESH, Boolean.TRUE);
                        log.info("process {} ,periods  {} is before pds largest period data {},set force refresh ",
                                processParamEntry.getKey(), date,
                                largestPeriodDate);
                    }
                }

            }


        }
        // Nothing is recorded when no process contributed dates.
        if (CollectionUtils.isNotEmpty(effectivePeriods)) {
            periodDependencyManager.addTaskPeriodInstance(
                    executeContext, periodDependency, effectivePeriods, periodTaskParam);
        }
    }

}
