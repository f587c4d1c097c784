package com.rallavex.tse.core.service;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.common.dao.dataobject.DatasetPartitionInstance;

import java.util.List;
import java.util.Map;

/**
 * Records the partition instances that tasks produce for datasets, keyed by task id and partition
 * key. insertBatch ties one batch of instances to a single task, partition and task instance id;
 * lookups filter by partition key lists.
 */
public interface DatasetPartitionInstanceService {

   /**
    * 通过多个dataset的id和分区键获取
    * key是datasetId
    * @param idList
    * @param partitionList
    * @return
    */
   Map<Long, List<String>> mapByGuidsAndPartition(List<Long> idList, List<String> partitionList);


   /**
    * 查询任务运行过的分区键结果列表
    * @param taskId
    * @param partitionList
    * @return
    */
   List<String> listTaskPartition(Long taskId,List<String> partitionList);


   /**
    * 指定的任务分区键是否运行过
    * @param taskId
    * @param partition
    * @return
    */
   boolean existTaskPartitionInstance(Long taskId, String partition);

    /**
     * 批量插入数据节点
     * @param taskId
     * @param partition
     * @param taskInstanceId
     * @param partitionInstanceList
     */
    void insertBatch(Long taskId, String partition, Long taskInstanceId,List<DatasetPartitionInstance> partitionInstanceList);


   /**
    * 查询指定的任务在分区键的最大版本，以及是否被记录生成的反射
    * @param taskId
    * @param partition
    * @return
    */
   List<JSONObject> listLatestUnReflectionPartitions(Long taskId, String partition);

}
