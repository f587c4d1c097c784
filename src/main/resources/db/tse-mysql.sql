-- Tables of the program's own data objects.
CREATE TABLE IF NOT EXISTS ts_cluster_node (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    port INT NOT NULL,
    type VARCHAR(32),
    data TEXT,
    last_heartbeat_time DATETIME,
    UNIQUE KEY uk_cluster_node (ip, port)
);

CREATE TABLE IF NOT EXISTS ts_task_queue (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    resource_group_id BIGINT NOT NULL,
    last_pull_time DATETIME,
    wait_task_cnt INT,
    total_task_cnt INT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    UNIQUE KEY uk_task_queue (tenant_id, resource_group_id)
);

CREATE TABLE IF NOT EXISTS ts_task_queue_item (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    task_id BIGINT NOT NULL,
    resource_group_id BIGINT NOT NULL,
    priority INT,
    data TEXT,
    process_instance_ids VARCHAR(512) NOT NULL DEFAULT '',
    status INT NOT NULL,
    task_instance_id BIGINT NOT NULL DEFAULT 0,
    create_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    UNIQUE KEY uk_queue_item_task (task_id, process_instance_ids),
    KEY idx_queue_item_queue (tenant_id, resource_group_id, status),
    KEY idx_queue_item_status (status, gmt_update)
);

CREATE TABLE IF NOT EXISTS ts_resource_group (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    name VARCHAR(255),
    description VARCHAR(1024),
    match_priority INT,
    rule_config TEXT,
    schedule_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    delete_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    gmt_delete DATETIME,
    is_delete BOOLEAN NOT NULL DEFAULT FALSE,
    KEY idx_resource_group_tenant (tenant_id)
);

CREATE TABLE IF NOT EXISTS ts_task_period_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT NOT NULL,
    guid VARCHAR(255),
    task_instance_id BIGINT,
    period DATETIME,
    period_type VARCHAR(32),
    param TEXT,
    create_operator VARCHAR(64),
    gmt_create DATETIME,
    KEY idx_period_instance_task (task_id, period)
);

CREATE TABLE IF NOT EXISTS ts_tenant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    global_config TEXT,
    strategy_config TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    UNIQUE KEY uk_tenant (tenant_id)
);

CREATE TABLE IF NOT EXISTS ts_resource_file (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id VARCHAR(64),
    code VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(1024),
    content_type VARCHAR(255),
    file_size BIGINT,
    versions VARCHAR(255),
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_resource_file_name (tenant_id, name)
);

CREATE TABLE IF NOT EXISTS ts_resource_file_content (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_id BIGINT NOT NULL,
    seq INT NOT NULL,
    content MEDIUMBLOB,
    KEY idx_resource_file_content (file_id, seq)
);

CREATE TABLE IF NOT EXISTS ts_dataset (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dataset_guid VARCHAR(255),
    partition_info TEXT,
    type VARCHAR(32),
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_dataset_guid (dataset_guid)
);

CREATE TABLE IF NOT EXISTS ts_datasource_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    type VARCHAR(64),
    connection_url VARCHAR(1024),
    username VARCHAR(255),
    password VARCHAR(255),
    properties TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME
);

CREATE TABLE IF NOT EXISTS ts_reflection_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    reflection_id VARCHAR(255),
    dataset_guid VARCHAR(255),
    data TEXT,
    create_operator VARCHAR(64),
    update_operator VARCHAR(64),
    gmt_create DATETIME,
    gmt_update DATETIME,
    KEY idx_reflection_task_reflection (reflection_id),
    KEY idx_reflection_task_dataset (dataset_guid)
);

CREATE TABLE IF NOT EXISTS ts_reflection_dependency (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id BIGINT,
    dataset_guid VARCHAR(255),
    extra TEXT,
    instance_list TEXT,
    merge_hash VARCHAR(255),
    gmt_create DATETIME,
    KEY idx_reflection_dependency_task (task_id),
    KEY idx_reflection_dependency_dataset (dataset_guid)
);

CREATE TABLE IF NOT EXISTS ts_dataset_partition_instance (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dataset_id BIGINT,
    task_id BIGINT,
    task_instance_id BIGINT,
    partition_key VARCHAR(255),
    partition_value VARCHAR(255),
    version INT,
    is_reflection BOOLEAN,
    gmt_create DATETIME,
    KEY idx_partition_instance_dataset (dataset_id, partition_key, partition_value)
);
