package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.query.TenantQuery;

/**
 * @className TenantService
 */
public interface TenantService {
    /**
     * 根据租户id查询
     *
     * @param tenantId
     * @return
     */
    Tenant getByTenantId(String tenantId);

    /**
     * 通过id查询租户信息
     *
     * @param id
     * @return
     */
    Tenant getById(Long id);

    /**
     * 分页查询租户
     *
     * @param page
     * @param tenantQuery
     * @return
     */
    Page<Tenant> pageTenant(Page<Tenant> page, TenantQuery tenantQuery);

    /**
     * 根据id更新租户
     *
     * @param tenant
     * @return
     */
    int updateTenant(Tenant tenant);

    /**
     * 保存租户
     *
     * @param tenant
     * @return
     */
    int createTenant(Tenant tenant);


    /**
     * 根据id删除定义
     *
     * @param id
     * @return
     */
    int deleteTenant(Long id);
}
