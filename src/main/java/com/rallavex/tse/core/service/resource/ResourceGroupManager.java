/*
 * Routes each task execution to a resource group and queues it. dispatchTask loads the task, reads
 * the tenant's groups through a one-minute cache, tries them in ascending matchPriority and
 * enqueues an item for the first group whose rules match. When none matches, the item gets group
 * id 0. Matching checks guid, task type, workspace and data-property regexes, then an optional
 * rule expression. Compiled evaluators are cached by expression text until thirty minutes pass
 * without access. Each queued item carries the serialized context, a priority taken from the
 * plugin config and the chosen group's custom parameters.
 */
package com.rallavex.tse.core.service.resource;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.service.ResourceGroupService;
import com.rallavex.tse.core.service.TaskService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResourceGroupManager {

    private static final Logger log = LoggerFactory.getLogger(ResourceGroupManager.class);

    @Resource
    private ResourceGroupService resourceGroupService;

    @Resource
    private TaskQueueManager taskQueueManager;

    @Resource
    private TaskService taskService;

    /**
     * Options key under which the chosen group's custom schedule parameters are stored as a JSON
     * string.
     */
    public static final String RESOURCE_GROUP_PARAM = "resourceParam";

    /**
     * Priority used when the plugin config is empty, lacks the key or holds a non-numeric value.
     */
    private static final Integer DEFAULT_PRIORITY = 3;

    /**
     * 租户下资源组缓存
     */
    private final Cache<String, List<ResourceGroup>> tenantResourceGroupCache = CacheBuilder
        .newBuilder().expireAfterWrite(Duration.ofMinutes(1)).build();

    /**
     * 规则计算器缓存
     */
    private final Cache<String, RuleEvaluator> ruleEvaluatorCache = CacheBuilder.newBuilder()
        .expireAfterAccess(Duration.ofMinutes(30)).build();

    /**
     * Returns a new ArrayList holding the cached entries, so dispatchTask can sort it without
     * reordering the cached list. A load failure is logged and yields an empty list, which sends
     * every task of that tenant to group 0.
     */
    public List<ResourceGroup> listResourceGroupByTenantId(String tenantId) {
        try {
            return new ArrayList<>(tenantResourceGroupCache.get(tenantId,
                    () -> this.resourceGroupService.listByTenantId(tenantId)));
        } catch (ExecutionException e) {
            log.error("load resource group cache error :", e);
            return CollectionUtils.emptyList();
        }
    }

    public void dispatchTask(TaskExecutionContext taskExecutionContext, long timestamp) {
        log.debug("dispatchTask : {}", taskExecutionContext);
        Long taskId = taskExecutionContext.getTaskId();
        // An unknown task id is logged and nothing is enqueued.
        Task task = this.taskService.getTaskById(taskId);
        if (Objects.isNull(task)) {
            log.error("task is null :{}", taskId);
            return;
        }
        List<ResourceGroup> resourceGroups = listResourceGroupByTenantId(task.getTenantId());
        if (CollectionUtils.isNotEmpty(resourceGroups)) {
            // Lower matchPriority values are tried first. List.sort is stable, so ties keep the
            // order the service returned.
            resourceGroups.sort(Comparator.comparingInt(ResourceGroup::getMatchPriority));
            for (ResourceGroup resourceGroup : resourceGroups) {
                if (matchResourceGroup(resourceGroup, taskExecutionContext, task)) {
                    this.taskQueueManager.enqueue(createTaskQueueDetail(taskExecutionContext, task, resourceGroup, new Date(timestamp)));
                    return;
                }
            }
        }
        // Reached when the tenant has no groups or no group matched. The item is still enqueued,
        // under group 0.
        this.taskQueueManager.enqueue(createTaskQueueDetail(taskExecutionContext, task, null, new Date(timestamp)));
    }

    /**
     * The dispatch timestamp becomes the item's gmtCreate, not the time the item is built.
     */
    private TaskQueueItem createTaskQueueDetail(TaskExecutionContext taskExecutionContext, Task task, ResourceGroup resourceGroup, Date date) {
        TaskQueueItem taskQueueItem = new TaskQueueItem();
        taskQueueItem.setTaskId(task.getId());
        taskQueueItem.setTenantId(task.getTenantId());
        taskQueueItem.setGmtCreate(date);
        taskQueueItem.setPriority(parseTaskPriority(task));
        // Group id 0 marks an item that belongs to no resource group.
        if (Objects.isNull(resourceGroup)) {
            taskQueueItem.setResourceGroupId(0L);
        } else {
            taskQueueItem.setResourceGroupId(resourceGroup.getId());
            if (Objects.nonNull(resourceGroup.getScheduleConfig())) {
                // Written into the options before setData below serializes the context, so the
                // custom parameters travel inside the queued data.
                taskExecutionContext.getOptions().put(RESOURCE_GROUP_PARAM, JSONObject.toJSONString(resourceGroup.getScheduleConfig().getCustomParam()));
            }
        }
        taskQueueItem.setProcessInstanceIds(TaskInstanceConverter.INSTANCE.idsToString(taskExecutionContext.getProcessInstanceIds()));
        taskQueueItem.setData(JSONObject.toJSONString(taskExecutionContext));
        return taskQueueItem;
    }

    /**
     * An Integer is used as is; any other value goes through String.valueOf and parseInt when it
     * is numeric. For example, 5 gives 5, "7" gives 7, and "high" or a missing key gives 3.
     */
    private Integer parseTaskPriority(Task task) {
        Map<String, Object> pluginConfig = task.getPluginConfig();
        if (CollectionUtils.isEmpty(pluginConfig)) {
            return DEFAULT_PRIORITY;
        }
        Object priority = pluginConfig.getOrDefault("priority", DEFAULT_PRIORITY);
        if (priority instanceof Integer) {
            return (Integer) priority;
        }
        String priorityString = String.valueOf(priority);
        return StringUtils.isNumeric(priorityString) ? Integer.parseInt(priorityString) : DEFAULT_PRIORITY;
    }


    /**
     * A group with no rule config, or with all five criteria empty, never matches, so it cannot
     * serve as a catch-all. Every criterion that is set must pass, and the rule expression, when
     * present, has the final say.
     */
    private boolean matchResourceGroup(ResourceGroup resourceGroup,
                                       TaskExecutionContext taskExecutionContext, Task task) {
        ResourceGroup.RuleConfig ruleConfig = resourceGroup.getRuleConfig();
        if (Objects.isNull(ruleConfig)) {
            return false;
        }
        if (StringUtils.isEmpty(ruleConfig.getGuidRegex()) && StringUtils
            .isEmpty(ruleConfig.getWorkspaceRegex())
            && CollectionUtils.isEmpty(ruleConfig.getDataPropertyRegexes()) && StringUtils
            .isEmpty(ruleConfig.getTaskType())
            && StringUtils.isEmpty(ruleConfig.getRuleEvalExpr())) {
            return false;
        }
        // find() is used, so an unanchored pattern matches anywhere in the value. For example,
        // "abc" matches the guid "x-abc-1".
        if (StringUtils.isNotEmpty(ruleConfig.getGuidRegex()) && notMatchRegex(
            ruleConfig.getGuidRegex(), task.getGuid())) {
            return false;
        }
        // Task type is compared by exact equality. A whitespace-only value is treated as unset
        // here.
        if (StringUtils.isNotBlank(ruleConfig.getTaskType()) && !ruleConfig.getTaskType()
            .equals(task.getType())) {
            return false;
        }
        if (StringUtils.isNotEmpty(ruleConfig.getWorkspaceRegex()) && notMatchRegex(
            ruleConfig.getWorkspaceRegex(), task.getWorkspaceId())) {
            return false;
        }
        // Every listed property must be present and non-null in the task data. A missing property
        // name or value fails the group, while an empty regex only requires the value to be
        // present.
        if (CollectionUtils.isNotEmpty(ruleConfig.getDataPropertyRegexes())) {
            Map<String, Object> data = task.getData();
            if (Objects.isNull(data)) {
                return false;
            }
            for (ResourceGroup.DataPropertyRegex dataPropertyRegex : ruleConfig
                .getDataPropertyRegexes()) {
                if (StringUtils.isEmpty(dataPropertyRegex.getName())) {
                    return false;
                }
                // Non-string values are matched through their toString form.
                Object value = data.get(dataPropertyRegex.getName());
                if (Objects.isNull(value)) {
                    return false;
                }
                if (StringUtils.isNotEmpty(dataPropertyRegex.getRegex()) && notMatchRegex(
                    dataPropertyRegex.getRegex(), value.toString())) {
                    return false;
                }
            }
        }

        if (StringUtils.isNotEmpty(ruleConfig.getRuleEvalExpr())) {
            try {
                // Groups that share an expression text share one evaluator. A failure while
                // building it arrives as ExecutionException, is logged, and the group is treated
                // as not matching.
                RuleEvaluator ruleEvaluator = ruleEvaluatorCache.get(
                    ruleConfig.getRuleEvalExpr(),
                    () -> new RuleEvaluator(ruleConfig.getRuleEvalExpr()));
                // The task is exposed as "task", and its data entries are merged at top level. A
                // data key named "task" therefore replaces the task object in the context.
                Map<String, Object> context = new HashMap<>();
                context.put("task", task);
                if (CollectionUtils.isNotEmpty(task.getData())) {
                    context.putAll(task.getData());
                }
                if (ruleEvaluator.match(context)) {
                    return true;
                }
                return false;
            } catch (ExecutionException e) {
                log.error("构建规则表达式错误");
                return false;
            }
        }
        // Reached when no expression is set and every other criterion that is set has passed.
        return true;
    }

    /**
     * Compiles the pattern on each call. Only rule evaluators are cached, not regexes.
     */
    private boolean notMatchRegex(String regex, String value) {
        Pattern pattern = Pattern.compile(regex);
        return !pattern.matcher(value).find();
    }
}
