-- Tables of the starmap framework's stand-in, under the ts_ prefix that StarmapConfiguration sets.
CREATE TABLE IF NOT EXISTS ts_task_process (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    workspace_id VARCHAR(64),
    name VARCHAR(255),
    description VARCHAR(1024),
    status INT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS ts_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    guid VARCHAR(255) NOT NULL,
    tenant_id VARCHAR(64) NOT NULL,
    workspace_id VARCHAR(64),
    type VARCHAR(64),
    data TEXT,
    strategy_config TEXT,
    plugin_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE,
    delete_token VARCHAR(64) NOT NULL DEFAULT '',
    UNIQUE KEY uk_task_guid (tenant_id, guid, delete_token),
    KEY idx_task_process (process_id)
);

CREATE TABLE IF NOT EXISTS ts_task_relation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    pre_id BIGINT NOT NULL,
    post_id BIGINT NOT NULL,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_relation_pre (pre_id),
    KEY idx_relation_post (post_id)
);

CREATE TABLE IF NOT EXISTS ts_task_schedule (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    task_id BIGINT,
    switch_flag BOOLEAN,
    schedule_type VARCHAR(32),
    config TEXT,
    next_fire_time DATETIME,
    create_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_schedule_fire (switch_flag, next_fire_time)
);

CREATE TABLE IF NOT EXISTS ts_task_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT NOT NULL,
    tenant_id VARCHAR(64),
    task_type VARCHAR(64),
    process_instance_ids VARCHAR(1024),
    status INT,
    param TEXT,
    result MEDIUMTEXT,
    error_msg TEXT,
    ctx_id BIGINT,
    start_time DATETIME,
    end_time DATETIME,
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_instance_task (task_id),
    KEY idx_instance_status (status, start_time)
);

CREATE TABLE IF NOT EXISTS ts_task_process_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    process_id BIGINT,
    tenant_id VARCHAR(64),
    status INT,
    trigger_type INT,
    command_type VARCHAR(64),
    param TEXT,
    remark VARCHAR(1024),
    published_task_ids VARCHAR(4096),
    recovered_run_ids VARCHAR(4096),
    end_time DATETIME,
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_process_instance (process_id, status)
);

CREATE TABLE IF NOT EXISTS ts_task_execution_context (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_instance_id BIGINT,
    content MEDIUMTEXT,
    last_check_time DATETIME,
    gmt_create DATETIME
);
