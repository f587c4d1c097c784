package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.TenantDO;

/**
 * Mapper of ts_tenant.
 */
public interface TenantMapper extends BaseMapper<TenantDO> {
}
