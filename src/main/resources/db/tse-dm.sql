-- DM form: Tables of the program's own data objects.
-- Primary keys are NOT CLUSTER: DM keeps no clustered key on a table with TEXT or BLOB columns.
-- VERSIONS is a reserved word in DM, so that column is quoted (in capitals, as DM stores unquoted names).
CREATE TABLE IF NOT EXISTS ts_cluster_node (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL,
    type VARCHAR(32),
    data TEXT,
    last_heartbeat_time TIMESTAMP,
    CONSTRAINT uk_cluster_node UNIQUE (ip, port)
);

CREATE TABLE IF NOT EXISTS ts_task_queue (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    resource_group_id BIGINT NOT NULL,
    last_pull_time TIMESTAMP,
    wait_task_cnt INT,
    total_task_cnt INT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    CONSTRAINT uk_task_queue UNIQUE (tenant_id, resource_group_id)
);

CREATE TABLE IF NOT EXISTS ts_task_queue_item (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    task_id BIGINT NOT NULL,
    resource_group_id BIGINT NOT NULL,
    priority INT,
    data TEXT,
    process_instance_ids VARCHAR(512) NOT NULL DEFAULT '',
    status INT NOT NULL,
    task_instance_id BIGINT NOT NULL DEFAULT 0,
    create_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    CONSTRAINT uk_queue_item_task UNIQUE (task_id, process_instance_ids)
);
CREATE INDEX IF NOT EXISTS idx_queue_item_queue ON ts_task_queue_item (tenant_id, resource_group_id, status);
CREATE INDEX IF NOT EXISTS idx_queue_item_status ON ts_task_queue_item (status, gmt_update);

CREATE TABLE IF NOT EXISTS ts_resource_group (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64),
    name VARCHAR(255),
    description VARCHAR(1024),
    match_priority INT,
    rule_config TEXT,
    schedule_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    delete_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    gmt_delete TIMESTAMP,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE INDEX IF NOT EXISTS idx_resource_group_tenant ON ts_resource_group (tenant_id);

CREATE TABLE IF NOT EXISTS ts_task_period_instance (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    task_id BIGINT NOT NULL,
    guid VARCHAR(255),
    task_instance_id BIGINT,
    period TIMESTAMP,
    period_type VARCHAR(32),
    param TEXT,
    create_operator VARCHAR(64),
    gmt_create TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_period_instance_task ON ts_task_period_instance (task_id, period);

CREATE TABLE IF NOT EXISTS ts_tenant (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    global_config TEXT,
    strategy_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP,
    CONSTRAINT uk_tenant UNIQUE (tenant_id)
);

CREATE TABLE IF NOT EXISTS ts_resource_file (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    tenant_id VARCHAR(64),
    code VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(1024),
    content_type VARCHAR(255),
    file_size BIGINT,
    "VERSIONS" VARCHAR(255),
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_resource_file_name ON ts_resource_file (tenant_id, name);

CREATE TABLE IF NOT EXISTS ts_resource_file_content (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    file_id BIGINT NOT NULL,
    seq INT NOT NULL,
    content BLOB
);
CREATE INDEX IF NOT EXISTS idx_resource_file_content ON ts_resource_file_content (file_id, seq);

CREATE TABLE IF NOT EXISTS ts_dataset (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    dataset_guid VARCHAR(255),
    partition_info TEXT,
    type VARCHAR(32),
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_dataset_guid ON ts_dataset (dataset_guid);

CREATE TABLE IF NOT EXISTS ts_datasource_config (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    name VARCHAR(255),
    type VARCHAR(64),
    connection_url VARCHAR(1024),
    username VARCHAR(255),
    password VARCHAR(255),
    properties TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ts_reflection_task (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    task_id BIGINT,
    reflection_id VARCHAR(255),
    dataset_guid VARCHAR(255),
    data TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create TIMESTAMP,
    gmt_update TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_reflection_task_reflection ON ts_reflection_task (reflection_id);
CREATE INDEX IF NOT EXISTS idx_reflection_task_dataset ON ts_reflection_task (dataset_guid);

CREATE TABLE IF NOT EXISTS ts_reflection_dependency (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    task_id BIGINT,
    dataset_guid VARCHAR(255),
    extra TEXT,
    instance_list TEXT,
    merge_hash VARCHAR(255),
    gmt_create TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_reflection_dependency_task ON ts_reflection_dependency (task_id);
CREATE INDEX IF NOT EXISTS idx_reflection_dependency_dataset ON ts_reflection_dependency (dataset_guid);

CREATE TABLE IF NOT EXISTS ts_dataset_partition_instance (
    id BIGINT IDENTITY(1,1) NOT CLUSTER PRIMARY KEY,
    dataset_id BIGINT,
    task_id BIGINT,
    task_instance_id BIGINT,
    partition_key VARCHAR(255),
    partition_value VARCHAR(255),
    version INT,
    is_reflection BOOLEAN,
    gmt_create TIMESTAMP
);
CREATE INDEX IF NOT EXISTS idx_partition_instance_dataset ON ts_dataset_partition_instance (dataset_id, partition_key, partition_value);
