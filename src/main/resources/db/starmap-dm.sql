-- DM form: Tables of the starmap framework's stand-in, under the ts_ prefix that StarmapConfiguration sets.
-- Primary keys are NOT CLUSTER: DM keeps no clustered key on a table with TEXT or BLOB columns.
CREATE TABLE IF NOT EXISTS ts_task_process (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64),
    workspace_id VARCHAR(64),
    name VARCHAR(255),
    description VARCHAR(1024),
    status INT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS ts_task (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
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
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE,
    delete_token VARCHAR(64) NOT NULL DEFAULT '',
    CONSTRAINT uk_task_guid UNIQUE (tenant_id, guid, delete_token)
);
CREATE INDEX IF NOT EXISTS idx_task_process ON ts_task (process_id);

CREATE TABLE IF NOT EXISTS ts_task_relation (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    pre_id BIGINT NOT NULL,
    post_id BIGINT NOT NULL,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_relation_pre ON ts_task_relation (pre_id);
CREATE INDEX IF NOT EXISTS idx_relation_post ON ts_task_relation (post_id);

CREATE TABLE IF NOT EXISTS ts_task_schedule (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    process_id BIGINT,
    task_id BIGINT,
    switch_flag BOOLEAN,
    schedule_type VARCHAR(32),
    config TEXT,
    next_fire_time TIMESTAMP,
    create_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_schedule_fire ON ts_task_schedule (switch_flag, next_fire_time);

CREATE TABLE IF NOT EXISTS ts_task_instance (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    task_id BIGINT NOT NULL,
    tenant_id VARCHAR(64),
    task_type VARCHAR(64),
    process_instance_ids VARCHAR(1024),
    status INT,
    param TEXT,
    result TEXT,
    error_msg TEXT,
    ctx_id BIGINT,
    start_time TIMESTAMP,
    end_time TIMESTAMP,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_instance_task ON ts_task_instance (task_id);
CREATE INDEX IF NOT EXISTS idx_instance_status ON ts_task_instance (status, start_time);

CREATE TABLE IF NOT EXISTS ts_task_process_instance (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    process_id BIGINT,
    tenant_id VARCHAR(64),
    status INT,
    trigger_type INT,
    command_type VARCHAR(64),
    param TEXT,
    remark VARCHAR(1024),
    published_task_ids VARCHAR(4096),
    recovered_run_ids VARCHAR(4096),
    end_time TIMESTAMP,
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_process_instance ON ts_task_process_instance (process_id, status);

CREATE TABLE IF NOT EXISTS ts_task_execution_context (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    task_instance_id BIGINT,
    content TEXT,
    last_check_time TIMESTAMP,
    gmt_create TIMESTAMP
);
