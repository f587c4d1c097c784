/*
 * Registers a default RestTemplate and a Redisson client for a single Redis server addressed by
 * the spring.redis host and port properties.
 */
package com.rallavex.tse.core.service;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 业务配置
 *
 */
@Configuration
public class ServiceMainConf {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * The Redis behind LockService.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        // Spring calls shutdown on this client when the context closes.
        return Redisson.create(config);
    }
}
