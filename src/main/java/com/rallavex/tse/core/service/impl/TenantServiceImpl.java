/*
 * Creates, reads, pages, updates and deletes tenant rows through a MyBatis-Plus TenantMapper.
 * TenantConverter maps each TenantDO row to a Tenant model and back. Lookups go by row id or by
 * the tenant_id column. Paging adds a LIKE condition only for each fragment that is set. Create
 * and update stamp their timestamps on the caller's model before converting it.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.common.dao.TenantMapper;
import com.rallavex.tse.common.dao.dataobject.TenantDO;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.TenantService;
import com.rallavex.tse.core.service.convert.PageConverter;
import com.rallavex.tse.core.service.convert.TenantConverter;
import com.rallavex.tse.core.service.query.TenantQuery;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TenantServiceImpl implements TenantService {

    @Resource
    private TenantMapper tenantMapper;

    @Override
    public Tenant getByTenantId(String tenantId) {
        // selectOne expects at most one row per tenant_id.
        return TenantConverter.INSTANCE.convertToModel(tenantMapper.selectOne(
                new QueryWrapper<TenantDO>().eq("tenant_id", tenantId)));
    }

    @Override
    public Tenant getById(Long id) {
        return TenantConverter.INSTANCE.convertToModel(tenantMapper.selectById(id));
    }

    /**
     * Filters by the fragments of tenant id and name that are set; newest first. Fills and returns the
     * page passed.
     */
    @Override
    public Page<Tenant> pageTenant(Page<Tenant> page, TenantQuery tenantQuery) {
        // When the boolean argument of like is false the condition is left out, and hasLength is
        // false for both null and "". A likeTenantId of "abc" adds tenant_id LIKE '%abc%'.
        QueryWrapper<TenantDO> query = new QueryWrapper<TenantDO>()
                .like(StringUtils.hasLength(tenantQuery.getLikeTenantId()), "tenant_id", tenantQuery.getLikeTenantId())
                .like(StringUtils.hasLength(tenantQuery.getLikeName()), "name", tenantQuery.getLikeName())
                .orderByDesc("id");
        // PageConverter turns the caller's page into the MyBatis-Plus page that the mapper fills.
        IPage<TenantDO> rs = tenantMapper.selectPage(PageConverter.INSTANCE.convert(page, null), query);
        page.setTotal(rs.getTotal());
        // Only the total and the converted records are copied onto the page passed in.
        page.setRecords(StreamUtils.toList(rs.getRecords(), TenantConverter.INSTANCE::convertToModel));
        return page;
    }

    /**
     * Updates the fields that are set.
     */
    @Override
    public int updateTenant(Tenant tenant) {
        // The update time is set on the caller's model, so the caller sees the new stamp as well.
        tenant.setGmtUpdate(new Date());
        return tenantMapper.updateById(TenantConverter.INSTANCE.convertToPO(tenant));
    }

    /**
     * Sets the generated id back on the tenant; a tenant id already taken raises DuplicateKeyException.
     */
    @Override
    public int createTenant(Tenant tenant) {
        tenant.setGmtCreate(new Date());
        // A new tenant starts with equal create and update times.
        tenant.setGmtUpdate(tenant.getGmtCreate());
        TenantDO tenantDO = TenantConverter.INSTANCE.convertToPO(tenant);
        int rs = tenantMapper.insert(tenantDO);
        // insert fills the generated key on the DO, not on the model, so the id is copied back
        // here.
        tenant.setId(tenantDO.getId());
        return rs;
    }

    @Override
    public int deleteTenant(Long id) {
        // Returns the number of rows deleted, 0 when there is no such id.
        return tenantMapper.deleteById(id);
    }
}
