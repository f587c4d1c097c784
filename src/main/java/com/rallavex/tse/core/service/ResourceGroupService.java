package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.ResourceGroup;

import java.util.List;

/**
 * @description: 资源组服务
 */
public interface ResourceGroupService {

    /**
     * 列出租户拥有的资源组id，包括公用资源组和租户隔离资源组
     *
     * @param tenantId
     * @return
     */
    List<ResourceGroup> listByTenantId(String tenantId);

    /**
     * 根据id列表查询
     *
     * @param resourceGroupId
     * @return
     */
    List<ResourceGroup> listByIds(List<Long> resourceGroupId);

    /**
     * 查询资源组
     *
     * @param id
     * @return
     */
    ResourceGroup getById(Long id);

    /**
     * 保存资源组
     *
     * @param resourceGroup
     */
    int save(ResourceGroup resourceGroup);

    /**
     * 根据 id 更新资源组
     *
     * @param resourceGroup
     * @return
     */
    int updateById(ResourceGroup resourceGroup);

    /**
     * 根据id删除资源组
     *
     * @param id
     * @return
     */
    int deleteById(Long id);

    /**
     * 获取所有租户id
     *
     * @return
     */
    List<String> listAllTenantIds();
}
