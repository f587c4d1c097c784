/*
 * Implements the tenant mapping by hand, pairing two text columns with structured model fields:
 * globalConfig goes through StringToJSONConverter, and strategyConfig goes through the interface's
 * JsonUtils-based default methods. Both methods return null for null input.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.TenantDO;
import com.rallavex.tse.core.model.Tenant;

public class TenantConverterImpl implements TenantConverter{

    /**
     * Created once per converter in the no-argument constructor, which Mappers.getMapper uses to
     * instantiate INSTANCE.
     */
    private final StringToJSONConverter stringToJSONConverter;

    public TenantConverterImpl() {
        this.stringToJSONConverter =  new StringToJSONConverter();
    }

    /**
     * Parses the stored globalConfig and strategyConfig strings into objects. The other seven
     * fields are copied unchanged.
     */
    @Override
    public Tenant convertToModel(TenantDO tenantDO) {
        if ( tenantDO == null ) {
            return null;
        }

        Tenant tenant = new Tenant();

        tenant.setId( tenantDO.getId() );
        tenant.setName( tenantDO.getName() );
        tenant.setTenantId( tenantDO.getTenantId() );
        tenant.setGlobalConfig( stringToJSONConverter.stringToJson( tenantDO.getGlobalConfig() ) );
        tenant.setStrategyConfig( stringToStrategy( tenantDO.getStrategyConfig() ) );
        tenant.setGmtUpdate( tenantDO.getGmtUpdate() );
        tenant.setGmtCreate( tenantDO.getGmtCreate() );
        tenant.setUpdateOperator( tenantDO.getUpdateOperator() );
        tenant.setCreateOperator( tenantDO.getCreateOperator() );

        return tenant;
    }

    /**
     * Serializes globalConfig and strategyConfig back to strings, the inverse of the two parses in
     * convertToModel.
     */
    @Override
    public TenantDO convertToPO(Tenant tenant) {
        if ( tenant == null ) {
            return null;
        }

        TenantDO tenantDO = new TenantDO();

        tenantDO.setId( tenant.getId() );
        tenantDO.setGmtUpdate( tenant.getGmtUpdate() );
        tenantDO.setGmtCreate( tenant.getGmtCreate() );
        tenantDO.setUpdateOperator( tenant.getUpdateOperator() );
        tenantDO.setCreateOperator( tenant.getCreateOperator() );
        tenantDO.setName( tenant.getName() );
        tenantDO.setTenantId( tenant.getTenantId() );
        tenantDO.setGlobalConfig( stringToJSONConverter.jsonToString( tenant.getGlobalConfig() ) );
        tenantDO.setStrategyConfig( strategyToString( tenant.getStrategyConfig() ) );

        return tenantDO;
    }
}
