package com.rallavex.tse.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.DatasetPartitionInstanceMapper;
import com.rallavex.tse.common.dao.dataobject.DatasetPartitionInstance;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.service.DatasetPartitionInstanceService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * An empty or null partition key list finds nothing.
 */
@Service
public class DatasetPartitionInstanceServiceImpl implements DatasetPartitionInstanceService {

    @Resource
    private DatasetPartitionInstanceMapper datasetPartitionInstanceMapper;

    /**
     * The distinct partition values each dataset has under the partition keys; a dataset without any is
     * left out.
     */
    @Override
    public Map<Long, List<String>> mapByGuidsAndPartition(List<Long> idList, List<String> partitionList) {
        Map<Long, List<String>> map = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(idList) || CollectionUtils.isEmpty(partitionList)) {
            return map;
        }
        datasetPartitionInstanceMapper.selectList(new QueryWrapper<DatasetPartitionInstance>()
                .select("DISTINCT dataset_id, partition_value").in("dataset_id", idList).in("partition_key", partitionList)
                .orderByAsc("dataset_id", "partition_value"))
                .forEach(p -> map.computeIfAbsent(p.getDatasetId(), id -> new ArrayList<>()).add(p.getPartitionValue()));
        return map;
    }

    /**
     * The partition keys of the list that the task has instances of.
     */
    @Override
    public List<String> listTaskPartition(Long taskId, List<String> partitionList) {
        if (CollectionUtils.isEmpty(partitionList)) {
            return CollectionUtils.emptyList();
        }
        return StreamUtils.toList(datasetPartitionInstanceMapper.selectObjs(new QueryWrapper<DatasetPartitionInstance>()
                .select("DISTINCT partition_key").eq("task_id", taskId).in("partition_key", partitionList)), String::valueOf);
    }

    @Override
    public boolean existTaskPartitionInstance(Long taskId, String partition) {
        return datasetPartitionInstanceMapper.exists(new QueryWrapper<DatasetPartitionInstance>()
                .eq("task_id", taskId).eq("partition_key", partition));
    }

    /**
     * Each instance gets the task, partition key and task instance id; one without a version gets the one
     * after the task's latest for the partition key, and one without isReflection gets false.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void insertBatch(Long taskId, String partition, Long taskInstanceId, List<DatasetPartitionInstance> partitionInstanceList) {
        if (CollectionUtils.isEmpty(partitionInstanceList)) {
            return;
        }
        List<DatasetPartitionInstance> latest = datasetPartitionInstanceMapper.selectList(taskPartition(taskId, partition)
                .select("MAX(version) AS version"));
        int version = latest.isEmpty() || latest.get(0) == null || latest.get(0).getVersion() == null
                ? 1 : latest.get(0).getVersion() + 1;
        Date now = new Date();
        for (DatasetPartitionInstance instance : partitionInstanceList) {
            instance.setTaskId(taskId);
            instance.setPartition(partition);
            instance.setTaskInstanceId(taskInstanceId);
            instance.setVersion(instance.getVersion() == null ? version : instance.getVersion());
            instance.setIsReflection(instance.getIsReflection() != null && instance.getIsReflection());
            instance.setGmtCreate(now);
            datasetPartitionInstanceMapper.insert(instance);
        }
    }

    /**
     * One object per partition value of the task under the partition key: partitionValue, its highest
     * version and isReflection of that version's instance.
     */
    @Override
    public List<JSONObject> listLatestUnReflectionPartitions(Long taskId, String partition) {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (DatasetPartitionInstance p : datasetPartitionInstanceMapper.selectList(taskPartition(taskId, partition)
                .orderByAsc("version", "id"))) {
            latest.put(p.getPartitionValue(), new JSONObject().fluentPut("partitionValue", p.getPartitionValue())
                    .fluentPut("version", p.getVersion()).fluentPut("isReflection", Boolean.TRUE.equals(p.getIsReflection())));
        }
        return new ArrayList<>(latest.values());
    }

    private QueryWrapper<DatasetPartitionInstance> taskPartition(Long taskId, String partition) {
        return new QueryWrapper<DatasetPartitionInstance>().eq("task_id", taskId).eq("partition_key", partition);
    }
}
