/*
 * Plugs this application into the starmap scheduler: it sets the service table prefix, adds
 * whichever SQL dialect adapters exist as MyBatis interceptors, supplies the trace provider and
 * routes task execution messages to ResourceGroupTaskChannel. It also declares the
 * StarmapSchedulerLatch bean that StarmapSchedulerConfigLatch releases once registration is done.
 */
package com.rallavex.tse.core.service.starmap;

import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.scheduler.config.StarmapConfig;
import com.rallavex.starmap.scheduler.config.StarmapConfigurer;
import com.rallavex.starmap.service.config.ServiceProperties;
import com.rallavex.tse.common.dao.conf.Mysql2DMSqlAdapter;
import com.rallavex.tse.common.dao.conf.Mysql2PGSqlAdapter;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StarmapConfiguration implements StarmapConfigurer {

    @Resource
    private ResourceGroupTaskChannel resourceGroupTaskChannel;

    /**
     * Optional beans: either may be absent, and the MyBatis configure method adds only those
     * present.
     */
    @Autowired(required = false)
    private Mysql2PGSqlAdapter mysql2PGSqlAdapter;

    @Autowired(required = false)
    private Mysql2DMSqlAdapter mysql2DMSqlAdapter;

    @Bean
    public StarmapSchedulerLatch starmapSchedulerLatch() {
        return new StarmapSchedulerLatch();
    }

    @Override
    public void configure(StarmapConfig starmapConfig) {
        ServiceProperties serviceProperties = starmapConfig.getServiceProperties();
        serviceProperties.setTablePrefix("ts_");
    }

    @Override
    public void configure(org.apache.ibatis.session.Configuration configuration) {
        // When both adapters exist, the DM adapter is added before the PG adapter.
        if (mysql2DMSqlAdapter != null) {
            configuration.addInterceptor(mysql2DMSqlAdapter);
        }
        if (mysql2PGSqlAdapter != null) {
            configuration.addInterceptor(mysql2PGSqlAdapter);
        }
    }

    @Override
    public TraceContext.TraceProvider getTraceContext() {
        // A new provider on each call is harmless because it holds no state; every method
        // delegates to TraceUtil.
        return new CustomTraceProvider();
    }

    @Override
    public void configureMessageChannel(ComponentRegistry registry) {
        registry.setTaskExecutionContextMessageChannel(resourceGroupTaskChannel);
    }
}
