/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.service.config.TaskProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Calls every configurer, and builds the MyBatis session factory the framework and the program share. */
@Configuration
@MapperScan("com.rallavex.starmap.service.mapper")
public class StarmapAutoConfiguration {

    /** The framework's own tables; their names get the configured prefix. */
    private static final Set<String> TABLES = new HashSet<>(Arrays.asList("task", "task_process", "task_relation",
            "task_schedule", "task_instance", "task_process_instance", "task_execution_context"));

    @Bean
    @ConfigurationProperties("starmap.task")
    public TaskProperties starmapTaskProperties() {
        return new TaskProperties();
    }

    @Bean
    public StarmapConfig starmapConfig(TaskProperties starmapTaskProperties, List<StarmapConfigurer> configurers) {
        StarmapConfig starmapConfig = new StarmapConfig();
        starmapConfig.setTaskProperties(starmapTaskProperties);
        StarmapConfigurer.ComponentRegistry registry = new StarmapConfigurer.ComponentRegistry();
        for (StarmapConfigurer configurer : configurers) {
            configurer.configure(starmapConfig);
            configurer.configureMessageChannel(registry);
            if (configurer.getTraceContext() != null) {
                TraceContext.setProvider(configurer.getTraceContext());
            }
        }
        starmapConfig.setMessageChannel(registry.getTaskExecutionContextMessageChannel());
        return starmapConfig;
    }

    /** Built once the schema is applied, since beans read their tables while they start. */
    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, StarmapConfig starmapConfig,
            List<StarmapConfigurer> configurers, ObjectProvider<DataSourceScriptDatabaseInitializer> initializer) throws Exception {
        initializer.getIfAvailable();
        MybatisConfiguration configuration = new MybatisConfiguration();
        configuration.setMapUnderscoreToCamelCase(true);
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        DynamicTableNameInnerInterceptor tableNames = new DynamicTableNameInnerInterceptor();
        tableNames.setTableNameHandler((sql, table) ->
                TABLES.contains(table) ? starmapConfig.getServiceProperties().getTablePrefix() + table : table);
        interceptor.addInnerInterceptor(tableNames);
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        configuration.addInterceptor(interceptor);
        for (StarmapConfigurer configurer : configurers) {
            configurer.configure(configuration);
        }
        MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.setConfiguration(configuration);
        return factory.getObject();
    }
}
