/*
 * Hands out a Redisson lock named by the key, shared through Redis.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.tse.core.service.LockService;

import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;

import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Service;

/**
 * A Redisson lock per key.
 */
@Service
public class LockServiceImpl implements LockService {

    @Resource
    private RedissonClient redissonClient;

    @Override
    public Lock requireLock(String key) {
        // The lock is only looked up here; the caller must lock and unlock it.
        return redissonClient.getLock(key);
    }
}
