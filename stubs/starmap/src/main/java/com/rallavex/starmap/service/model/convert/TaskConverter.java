/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.convert;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskProcessDO;
import com.rallavex.starmap.service.po.TaskRelationDO;

import org.springframework.beans.BeanUtils;

/** Copies models to rows and back; maps and objects become JSON text. */
public class TaskConverter {
    public static final TaskConverter INSTANCE = new TaskConverter();

    public TaskDO taskToDO(Task task) {
        if (task == null) {
            return null;
        }
        TaskDO taskDO = new TaskDO();
        BeanUtils.copyProperties(task, taskDO, "data", "strategyConfig", "pluginConfig");
        taskDO.setData(JsonUtils.toString(task.getData()));
        taskDO.setStrategyConfig(JsonUtils.toString(task.getStrategyConfig()));
        taskDO.setPluginConfig(JsonUtils.toString(task.getPluginConfig()));
        return taskDO;
    }

    public Task doToTask(TaskDO taskDO) {
        if (taskDO == null) {
            return null;
        }
        Task task = new Task();
        BeanUtils.copyProperties(taskDO, task, "data", "strategyConfig", "pluginConfig");
        task.setData(JsonUtils.toObject(taskDO.getData(), JSONObject.class));
        task.setStrategyConfig(JsonUtils.toObject(taskDO.getStrategyConfig(), StrategyConfig.class));
        task.setPluginConfig(JsonUtils.toObject(taskDO.getPluginConfig(), JSONObject.class));
        return task;
    }

    public TaskProcessDO taskProcessToDO(TaskProcess process) {
        return copy(process, new TaskProcessDO());
    }

    public TaskProcess doToTaskProcess(TaskProcessDO processDO) {
        return copy(processDO, new TaskProcess());
    }

    public TaskRelationDO relationToDO(TaskRelation relation) {
        return copy(relation, new TaskRelationDO());
    }

    public TaskRelation doToRelation(TaskRelationDO relationDO) {
        return copy(relationDO, new TaskRelation());
    }

    private static <T> T copy(Object source, T target) {
        if (source == null) {
            return null;
        }
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
