/*
 * Declares a MapStruct mapping between stored resource group rows and the model. Its default
 * methods turn the schedule and rule configurations to and from JSON text with JsonUtils, and the
 * implementation calls them for those two fields.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ResourceGroupDO;
import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.core.model.ResourceGroup;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ResourceGroupConverter {
    ResourceGroupConverter INSTANCE = Mappers.getMapper(ResourceGroupConverter.class);

    ResourceGroup convertToModel(ResourceGroupDO po);

    ResourceGroupDO convertToPO(ResourceGroup model);

    /**
     * Parses the stored schedule configuration text into its typed form; convertToModel uses it.
     */
    default ResourceGroup.ScheduleConfig stringToScheduleConfig(String scheduleConfig) {
        return JsonUtils.toObject(scheduleConfig, ResourceGroup.ScheduleConfig.class);
    }

    default ResourceGroup.RuleConfig stringToRuleConfig(String ruleConfig) {
        return JsonUtils.toObject(ruleConfig, ResourceGroup.RuleConfig.class);
    }

    /**
     * Writes the schedule configuration as JSON text for storage; convertToPO uses it.
     */
    default String scheduleConfigToJson(ResourceGroup.ScheduleConfig scheduleConfig) {
        return JsonUtils.toString(scheduleConfig);
    }

    default String ruleConfigToJson(ResourceGroup.RuleConfig ruleConfig) {
        return JsonUtils.toString(ruleConfig);
    }

}
