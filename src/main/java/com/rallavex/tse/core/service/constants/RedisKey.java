/*
 * Holds the Redis key templates and fixed field names used to record task run state. The static
 * builders fill a template with String.format, so task id 42 gives tse:task_meta:42.
 */
package com.rallavex.tse.core.service.constants;

/**
 * Redis key 定义
 */
public final class RedisKey {

    /**
     * Private so this holder of constants and static builders is never instantiated.
     */
    private RedisKey() {
        //do nothing
    }

    //任务运行信息
    private static final String TASK_EXECUTE_HASH_KEY_PREFIX = "tse:task_meta:%s";
    /**
     * 运行中的任务集合
     */
    public static final String TASK_RUNNING_KEY = "tse:task_running";
    /**
     * 任务执行正在用版本(on_execute)
     */
    public static final String TASK_EXECUTE_VERSION_KEY = "ev";
    /**
     * 任务实际生效版本(current_version)
     */
    public static final String TASK_CURRENT_VERSION_KEY = "cv";
    /**
     * 任务运行中版本(running_version)
     */
    public static final String TASK_RUNNING_VERSION_KEY = "rv";


    public static final String TASK_PARAMS = "params";

    private static final String TASK_EXECUTE_PARAM = "tse:task_process_param:%s";

    private static final String TASK_PRE_IDS_KEY = "tse:task_pre_ids_key_%s_%s";

    private static final String TASK_POST_IDS_KEY = "tse:task_post_ids_key_%s_%s";

    public static String buildTaskExecuteHashKey(Long taskId) {
        return String.format(TASK_EXECUTE_HASH_KEY_PREFIX, taskId);
    }

    /**
     * Both ids and the type go into the key, so postId 7 with type 1 gives
     * tse:task_pre_ids_key_7_1. A null argument is formatted as the text null rather than failing.
     */
    public static String buildTaskPreIdsKey(Long postId, Byte type) {
        return String.format(TASK_PRE_IDS_KEY, postId, type);
    }

    public static String buildTaskPostIdsKey(Long preId, Byte type) {
        return String.format(TASK_POST_IDS_KEY, preId, type);
    }

    public static String buildTaskProcessParamKey(Long taskId) {
        return String.format(TASK_EXECUTE_PARAM, taskId);
    }

}
