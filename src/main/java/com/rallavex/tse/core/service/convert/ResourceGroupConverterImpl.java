package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ResourceGroupDO;
import com.rallavex.tse.core.model.ResourceGroup;

/**
 * Copies resource group fields between the row and the model, including the delete operator,
 * delete time and delete flag. The rule and schedule configurations pass through the interface's
 * JsonUtils default methods. Because of that, the stored JSON text must match the shape of the
 * ScheduleConfig and RuleConfig classes.
 */
public class ResourceGroupConverterImpl implements ResourceGroupConverter {

    @Override
    public ResourceGroup convertToModel(ResourceGroupDO po) {
        if (po == null) {
            return null;
        }

        ResourceGroup resourceGroup = new ResourceGroup();

        resourceGroup.setId(po.getId());
        resourceGroup.setTenantId(po.getTenantId());
        resourceGroup.setName(po.getName());
        resourceGroup.setDescription(po.getDescription());
        resourceGroup.setMatchPriority(po.getMatchPriority());
        // The rule configuration goes through stringToRuleConfig, so whatever JsonUtils does with
        // null or bad text decides the result here.
        resourceGroup.setRuleConfig(stringToRuleConfig(po.getRuleConfig()));
        resourceGroup.setScheduleConfig(stringToScheduleConfig(po.getScheduleConfig()));
        resourceGroup.setCreateOperator(po.getCreateOperator());
        resourceGroup.setUpdateOperator(po.getUpdateOperator());
        resourceGroup.setDeleteOperator(po.getDeleteOperator());
        resourceGroup.setGmtCreate(po.getGmtCreate());
        resourceGroup.setGmtUpdate(po.getGmtUpdate());
        resourceGroup.setGmtDelete(po.getGmtDelete());
        // The delete flag is copied as it is, so rows marked deleted still convert to ordinary
        // models.
        resourceGroup.setIsDelete(po.getIsDelete());

        return resourceGroup;
    }

    @Override
    public ResourceGroupDO convertToPO(ResourceGroup resourceGroup) {
        if (resourceGroup == null) {
            // A null model gives null, so callers must not pass the result straight to an insert.
            return null;
        }
        ResourceGroupDO resourceGroupDO = new ResourceGroupDO();
        resourceGroupDO.setId(resourceGroup.getId());
        resourceGroupDO.setGmtUpdate(resourceGroup.getGmtUpdate());
        resourceGroupDO.setGmtCreate(resourceGroup.getGmtCreate());
        resourceGroupDO.setUpdateOperator(resourceGroup.getUpdateOperator());
        resourceGroupDO.setCreateOperator(resourceGroup.getCreateOperator());
        resourceGroupDO.setTenantId(resourceGroup.getTenantId());
        resourceGroupDO.setName(resourceGroup.getName());
        resourceGroupDO.setDescription(resourceGroup.getDescription());
        resourceGroupDO.setMatchPriority(resourceGroup.getMatchPriority());
        // Both configurations are written back as JSON text through the default methods. This
        // mirrors convertToModel, so the values survive a round trip.
        resourceGroupDO.setRuleConfig(ruleConfigToJson(resourceGroup.getRuleConfig()));
        resourceGroupDO.setScheduleConfig(scheduleConfigToJson(resourceGroup.getScheduleConfig()));
        resourceGroupDO.setDeleteOperator(resourceGroup.getDeleteOperator());
        resourceGroupDO.setGmtDelete(resourceGroup.getGmtDelete());
        // The delete operator, delete time and delete flag are copied back so that an update does
        // not clear them.
        resourceGroupDO.setIsDelete(resourceGroup.getIsDelete());
        return resourceGroupDO;
    }

}
