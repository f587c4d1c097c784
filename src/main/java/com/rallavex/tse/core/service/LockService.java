package com.rallavex.tse.core.service;

import java.util.concurrent.locks.Lock;

/**
 * 分布式锁实现
 */
public interface LockService {

    /**
     * 通过传入指定的关键字构造出锁对象
     * 所有相同的关键均为同一把锁
     * @param key
     * @return
     */
    Lock requireLock(String key);

}
