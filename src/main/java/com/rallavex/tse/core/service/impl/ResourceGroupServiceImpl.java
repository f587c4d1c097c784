/*
 * Reads and writes resource groups, hiding rows flagged is_delete through the notDeleted wrapper
 * that every read starts from. Tenant listing includes shared groups. save stamps the creation
 * time and the not-deleted flag, and deleteById only sets the flag and stamps gmt_delete.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.rallavex.tse.common.dao.ResourceGroupMapper;
import com.rallavex.tse.common.dao.dataobject.ResourceGroupDO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.service.ResourceGroupService;
import com.rallavex.tse.core.service.convert.ResourceGroupConverter;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * A group with a null or empty tenant id is shared by all tenants; deletes are soft.
 */
@Service
public class ResourceGroupServiceImpl implements ResourceGroupService {

    @Resource
    private ResourceGroupMapper resourceGroupMapper;

    @Override
    public List<ResourceGroup> listByTenantId(String tenantId) {
        // The or-chain sits inside and() so it is bracketed; otherwise the OR terms would bypass
        // the is_delete filter. Tenant "t1" sees its own groups plus those with a null or empty
        // tenant_id.
        return list(notDeleted().and(w -> w.eq("tenant_id", tenantId).or().isNull("tenant_id").or().eq("tenant_id", "")));
    }

    @Override
    public List<ResourceGroup> listByIds(List<Long> resourceGroupId) {
        // A null or empty id list returns an empty list without a query.
        return CollectionUtils.isEmpty(resourceGroupId) ? CollectionUtils.emptyList() : list(notDeleted().in("id", resourceGroupId));
    }

    @Override
    public ResourceGroup getById(Long id) {
        // For a soft-deleted or unknown id, selectOne finds no row and null goes to the converter.
        return ResourceGroupConverter.INSTANCE.convertToModel(resourceGroupMapper.selectOne(notDeleted().eq("id", id)));
    }

    /**
     * Sets the generated id back on the group.
     */
    @Override
    public int save(ResourceGroup resourceGroup) {
        // A new group always starts as not deleted, whatever the caller set.
        resourceGroup.setIsDelete(false);
        resourceGroup.setGmtCreate(new Date());
        resourceGroup.setGmtUpdate(resourceGroup.getGmtCreate());
        ResourceGroupDO resourceGroupDO = ResourceGroupConverter.INSTANCE.convertToPO(resourceGroup);
        int rs = resourceGroupMapper.insert(resourceGroupDO);
        resourceGroup.setId(resourceGroupDO.getId());
        return rs;
    }

    /**
     * Updates the fields that are set.
     */
    @Override
    public int updateById(ResourceGroup resourceGroup) {
        return resourceGroupMapper.updateById(ResourceGroupConverter.INSTANCE.convertToPO(resourceGroup));
    }

    @Override
    public int deleteById(Long id) {
        // Matching only rows not yet deleted keeps the first gmt_delete, and a repeat delete
        // returns 0.
        return resourceGroupMapper.update(null, new UpdateWrapper<ResourceGroupDO>().eq("id", id).eq("is_delete", false)
                .set("is_delete", true).set("gmt_delete", new Date()));
    }

    @Override
    public List<String> listAllTenantIds() {
        // ne on the empty string also drops null tenant ids, because a SQL comparison with NULL is
        // never true, so shared groups are left out.
        return StreamUtils.toList(resourceGroupMapper.selectObjs(notDeleted().select("DISTINCT tenant_id")
                .ne("tenant_id", "")), String::valueOf);
    }

    private QueryWrapper<ResourceGroupDO> notDeleted() {
        // Every read in this class starts from this wrapper, so soft-deleted groups never come
        // back.
        return new QueryWrapper<ResourceGroupDO>().eq("is_delete", false);
    }

    private List<ResourceGroup> list(QueryWrapper<ResourceGroupDO> query) {
        return StreamUtils.toList(resourceGroupMapper.selectList(query), ResourceGroupConverter.INSTANCE::convertToModel);
    }
}
