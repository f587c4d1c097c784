/*
 * Converts a task's plugin configuration into a PluginConfigDTO through a fastjson round-trip,
 * either whole or just its period-dependency section, and returns null when the task carries no
 * configuration.
 */
package com.rallavex.tse.core.service.plugin;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;

import java.util.Objects;

/**
 * 插件的工具类，获取一些配置之类的
 */
public class PluginConfigUtils {

    /**
     * 获取周期依赖插件相关配置
     */
    public static PluginConfigDTO.PeriodDependencyConfig getPeriodDependencyConfig(Task task) {
        // fastjson's toJSON yields null for a null plugin config, so a missing config surfaces as
        // the null check below rather than as an exception.
        JSONObject pluginConfigJson = (JSONObject) JSONObject.toJSON(task.getPluginConfig());
        if (Objects.isNull(pluginConfigJson)) {
            return null;
        }
        PluginConfigDTO pluginConfig = pluginConfigJson.toJavaObject(PluginConfigDTO.class);
        if (Objects.isNull(pluginConfig.getPeriodDependency())) {
            return null;
        }
        return pluginConfig.getPeriodDependency();
    }

    /**
     * Same conversion as above, but hands back the whole DTO so callers can read any plugin
     * section.
     */
    public static PluginConfigDTO getPluginConfig(Task task) {
        JSONObject pluginConfigJson = (JSONObject) JSONObject.toJSON(task.getPluginConfig());
        if (Objects.isNull(pluginConfigJson)) {
            return null;
        }
        return pluginConfigJson.toJavaObject(PluginConfigDTO.class);
    }
}
