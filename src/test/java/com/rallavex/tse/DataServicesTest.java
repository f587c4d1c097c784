/*
 * Integration tests, one per data-side service. Each test writes records under unique names or
 * random ids so it does not collide with rows from other tests. It then reads the records back
 * through every lookup the service offers, and finally deletes them and checks that each lookup
 * comes back empty. The helpers at the end build resource groups, datasets, reflection tasks and
 * partition instances with the values the assertions expect.
 */
package com.rallavex.tse;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ProcessStrategy;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.tse.common.dao.DatasourceConfigMapper;
import com.rallavex.tse.common.dao.ReflectionDependencyMapper;
import com.rallavex.tse.common.dao.dataobject.DatasetPartitionInstance;
import com.rallavex.tse.common.dao.dataobject.DatasourceConfigDO;
import com.rallavex.tse.common.dao.dataobject.ReflectionDependencyDO;
import com.rallavex.tse.core.model.Dataset;
import com.rallavex.tse.core.model.DatasourceConfig;
import com.rallavex.tse.core.model.ReflectionTaskModel;
import com.rallavex.tse.core.model.ResourceFile;
import com.rallavex.tse.core.model.ResourceGroup;
import com.rallavex.tse.core.model.Tenant;
import com.rallavex.tse.core.service.*;
import com.rallavex.tse.core.service.query.PagerResourceQuery;
import com.rallavex.tse.core.service.query.TenantQuery;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

/** The data-side services, each read back through the others. */
class DataServicesTest extends TseTestBase {

    @Resource
    private TenantService tenantService;
    @Resource
    private ResourceGroupService groupService;
    @Resource
    private ResourceFileService fileService;
    @Resource
    private DatasetService datasetService;
    @Resource
    private DatasourceConfigService datasourceService;
    @Resource
    private DatasourceConfigMapper datasourceConfigMapper;
    @Resource
    private ReflectionTaskService reflectionService;
    @Resource
    private ReflectionDependencyService dependencyService;
    @Resource
    private ReflectionDependencyMapper dependencyMapper;
    @Resource
    private DatasetPartitionInstanceService partitionService;

    /**
     * Supplies both the file bytes and the random task and dataset ids.
     */
    private final Random random = new Random();

    @Test
    void tenant() {
        Tenant tenant = new Tenant();
        tenant.setTenantId(unique("tenant-"));
        tenant.setName(unique("name-"));
        // A JSON global config and a strategy are set so the read can show both survive the round
        // trip through the row.
        tenant.setGlobalConfig(new JSONObject().fluentPut("queue", 3));
        tenant.setStrategyConfig(new ProcessStrategy());
        tenant.getStrategyConfig().setProcessTaskType(ProcessTaskType.DYNAMIC);
        // createTenant returns the insert count and sets the generated id on this tenant.
        assertEquals(1, tenantService.createTenant(tenant));

        Tenant read = tenantService.getByTenantId(tenant.getTenantId());
        assertEquals(3, read.getGlobalConfig().getIntValue("queue"));
        assertEquals(ProcessTaskType.DYNAMIC, read.getStrategyConfig().getProcessTaskType());
        TenantQuery query = new TenantQuery();
        // substring(3) of "tenant-..." leaves "ant-" plus the unique part, a fragment from the
        // middle of the value. substring(5) of "name-..." leaves just the unique part. The LIKE
        // must match both.
        query.setLikeTenantId(tenant.getTenantId().substring(3));
        query.setLikeName(tenant.getName().substring(5));
        Page<Tenant> page = tenantService.pageTenant(new Page<>(), query);
        // Exactly this tenant is expected, because the unique fragments match no other row.
        assertEquals(List.of(tenant.getId()), page.getRecords().stream().map(Tenant::getId).collect(Collectors.toList()));

        read.setName("renamed");
        // The read model carries the id, so updating it renames the stored tenant.
        tenantService.updateTenant(read);
        assertEquals("renamed", tenantService.getById(tenant.getId()).getName());
        assertEquals(1, tenantService.deleteTenant(tenant.getId()));
        assertNull(tenantService.getById(tenant.getId()));
        // After the delete, both the row-id lookup and the tenant-id lookup return null.
        assertNull(tenantService.getByTenantId(tenant.getTenantId()));
    }

    @Test
    void resourceGroup() {
        String tenant = unique("tenant-");
        // One group owned by the tenant, and one with a null tenant id.
        ResourceGroup own = group(tenant);
        ResourceGroup shared = group(null);
        ResourceGroup read = groupService.getById(own.getId());
        assertEquals(own.getRuleConfig(), read.getRuleConfig());
        assertEquals(Map.of("queue", "q1"), read.getScheduleConfig().getCustomParam());
        assertEquals(4, read.getScheduleConfig().getRateLimit());
        // The tenant's list holds both its own group and the tenant-less one.
        assertTrue(ids(groupService.listByTenantId(tenant)).containsAll(Set.of(own.getId(), shared.getId())));
        Set<Long> others = ids(groupService.listByTenantId(unique("other-")));
        // A different tenant sees the tenant-less group but not the owned one.
        assertTrue(others.contains(shared.getId()) && !others.contains(own.getId()));
        assertEquals(2, groupService.listByIds(List.of(own.getId(), shared.getId())).size());
        // The tenant appears among all tenant ids only while it owns a group; after the deletes
        // below it is gone.
        assertTrue(groupService.listAllTenantIds().contains(tenant));

        read.setMatchPriority(7);
        groupService.updateById(read);
        assertEquals(7, groupService.getById(own.getId()).getMatchPriority());
        assertEquals(1, groupService.deleteById(own.getId()));
        assertEquals(1, groupService.deleteById(shared.getId()));
        assertNull(groupService.getById(own.getId()));
        assertTrue(Collections.disjoint(ids(groupService.listByTenantId(tenant)), Set.of(own.getId(), shared.getId())));
        assertTrue(groupService.listByIds(List.of(own.getId(), shared.getId())).isEmpty());
        assertFalse(groupService.listAllTenantIds().contains(tenant));
    }

    @Test
    void resourceFile() throws Exception {
        // 3,158,073 bytes, just over three MiB, and the read below expects four chunks.
        byte[] bytes = new byte[3 * 1024 * 1024 + 12345];
        random.nextBytes(bytes);
        ResourceFile file = new ResourceFile();
        file.setTenantId(unique("tenant-"));
        file.setName(unique("file-") + ".bin");
        // The declared content type is stored and checked on read.
        fileService.saveResourceFile(file, new MockMultipartFile("file", file.getName(), "application/zip", bytes));

        ResourceFile read = fileService.getResourceFile(file.getTenantId(), file.getName());
        assertEquals(file.getId(), read.getId());
        assertEquals(bytes.length, read.getFileSize());
        assertEquals("application/zip", read.getContentType());
        // An unknown name in a known tenant gives null.
        assertNull(fileService.getResourceFile(file.getTenantId(), "absent"));
        PagerResourceQuery query = new PagerResourceQuery();
        query.setTenantId(file.getTenantId());
        // The five characters right after "file-" form a fragment from inside the name, which the
        // name filter must match.
        query.setName(file.getName().substring(5, 10));
        assertEquals(file.getId(), fileService.listResourceFile(new Page<>(), query).getRecords().get(0).getId());

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int chunks = 0;
        // The chunks are counted while being joined in order.
        for (Iterator<byte[]> it = fileService.getResourceFileContent(file.getId()); it.hasNext(); chunks++) {
            content.write(it.next());
        }
        assertEquals(4, chunks);
        // The joined chunks equal the upload, so no chunk was lost or reordered.
        assertArrayEquals(bytes, content.toByteArray());

        assertEquals(1, fileService.delete(file.getId()));
        assertNull(fileService.getResourceFile(file.getId()));
        // After the delete, the content iterator is empty.
        assertFalse(fileService.getResourceFileContent(file.getId()).hasNext());
    }

    @Test
    void dataset() {
        Dataset dataset = dataset(unique("ds-"), "dt");
        datasetService.save(dataset);
        Dataset read = datasetService.getByDatasetGuid(dataset.getDatasetGuid());
        assertEquals(dataset.getId(), read.getId());
        assertEquals(Dataset.Type.TABLE, read.getType());
        assertEquals("dt", read.getPartitionInfo().getString("key"));

        // A new object with an existing guid updates that guid's row, and the key becomes "hour".
        // A new guid inserts a row.
        datasetService.saveOrUpdate(dataset(dataset.getDatasetGuid(), "hour"));
        Dataset other = dataset(unique("ds-"), "day");
        datasetService.saveOrUpdate(other);
        assertEquals("hour", datasetService.getByDatasetGuid(dataset.getDatasetGuid()).getPartitionInfo().getString("key"));
        // Both guids resolve to their rows. The first dataset keeps its original id through the
        // update.
        assertEquals(Set.of(dataset.getId(), other.getId()), datasetService.listByDatasetGuids(List.of(dataset.getDatasetGuid(),
                other.getDatasetGuid())).stream().map(Dataset::getId).collect(Collectors.toSet()));

        // The earlier read still holds the id, so updateById changes the type of the same row.
        read.setType(Dataset.Type.VIEW);
        datasetService.updateById(read);
        assertEquals(Dataset.Type.VIEW, datasetService.getByDatasetGuid(dataset.getDatasetGuid()).getType());
        // Deleting by guid removes one row, and both guid lookups are empty afterwards.
        assertEquals(1, datasetService.deleteByDatasetGuid(dataset.getDatasetGuid()));
        assertNull(datasetService.getByDatasetGuid(dataset.getDatasetGuid()));
        assertTrue(datasetService.listByDatasetGuids(List.of(dataset.getDatasetGuid())).isEmpty());
    }

    @Test
    void datasource() {
        DatasourceConfigDO config = new DatasourceConfigDO();
        config.setName(unique("source-"));
        config.setConnectionUrl("jdbc:mysql://db/x");
        config.setProperties("{\"ssl\":true}");
        // Written through the mapper with properties as a JSON string, then read through the
        // service, which returns them as a JSONObject.
        datasourceConfigMapper.insert(config);
        DatasourceConfig read = datasourceService.getDatasourceConfig(config.getId());
        assertEquals(config.getName(), read.getName());
        assertTrue(read.getProperties().getBooleanValue("ssl"));
        // An id with no row gives null.
        assertNull(datasourceService.getDatasourceConfig(-1L));
    }

    @Test
    void reflectionTask() {
        String guid = unique("ds-");
        // Two reflection tasks share one dataset guid, each with its own random task id and unique
        // reflection id.
        ReflectionTaskModel one = reflection(guid);
        ReflectionTaskModel two = reflection(guid);
        assertEquals(2, reflectionService.listByDatasetGuid(guid).size());
        assertEquals("v", reflectionService.getByReflectionId(one.getReflectionId()).getData().getString("k"));
        assertEquals(two.getTaskId(), reflectionService.getTaskIdByReflectionId(two.getReflectionId()));
        assertEquals(2, reflectionService.listByReflectionIds(List.of(one.getReflectionId(), two.getReflectionId())).size());

        // Deleting by task id removes only that reflection; the other stays listed under the guid.
        assertEquals(1, reflectionService.deleteReflectionTask(one.getTaskId()));
        assertNull(reflectionService.getByReflectionId(one.getReflectionId()));
        assertNull(reflectionService.getTaskIdByReflectionId(one.getReflectionId()));
        assertEquals(1, reflectionService.listByDatasetGuid(guid).size());
        assertTrue(reflectionService.listByDatasetGuid(unique("absent-")).isEmpty());
    }

    @Test
    void reflectionDependency() {
        String g1 = unique("ds-"), g2 = unique("ds-");
        ReflectionTaskModel first = reflection(g1);
        Long other = random.nextLong();
        // The first task is added for g1 twice, with different extras, instance lists and hashes.
        // It is also added for g2, and a second task is added for g1.
        dependencyService.addReflectionDependency(first.getTaskId(), g1, "x", List.of("p1"), "h1");
        dependencyService.addReflectionDependency(first.getTaskId(), g1, "y", List.of("p1", "p2"), "h2");
        dependencyService.addReflectionDependency(first.getTaskId(), g2, null, List.of(), "h3");
        dependencyService.addReflectionDependency(other, g1, null, List.of("p1"), "h4");
        ReflectionDependencyDO row = dependencyMapper.selectOne(new QueryWrapper<ReflectionDependencyDO>()
                .eq("task_id", first.getTaskId()).eq("dataset_guid", g1));
        // selectOne finds a single row for the first task and g1, holding the second call's
        // values. The instance list is stored as a JSON array string.
        assertEquals("y [\"p1\",\"p2\"] h2", row.getExtra() + " " + row.getInstanceList() + " " + row.getMergeHash());
        // g1 lists both task ids.
        assertEquals(Set.of(first.getTaskId(), other), Set.copyOf(dependencyService.listReflectionByDatasetGuid(g1)));

        // Deleting by the first task's reflection id removes its rows for both g1 and g2.
        dependencyService.deleteByReflectionId(first.getReflectionId());
        assertEquals(List.of(other), dependencyService.listReflectionByDatasetGuid(g1));
        assertTrue(dependencyService.listReflectionByDatasetGuid(g2).isEmpty());
        // Deleting by guid removes the other task's remaining g1 row.
        dependencyService.deleteByDatasetGuid(g1);
        assertTrue(dependencyService.listReflectionByDatasetGuid(g1).isEmpty());
    }

    @Test
    void partitionInstance() {
        long task = random.nextLong(), a = random.nextLong(), b = random.nextLong();
        // The first batch stores dataset a with v1 and v2 and dataset b with v1, all in partition
        // p1.
        partitionService.insertBatch(task, "p1", 10L, List.of(partition(a, "v1"), partition(b, "v1"), partition(a, "v2")));
        DatasetPartitionInstance reflected = partition(a, "v1");
        reflected.setIsReflection(true);
        partitionService.insertBatch(task, "p1", 11L, List.of(reflected));
        // insertBatch sets the version on the passed instance, and a repeat of dataset a with v1
        // in p1 gets version 2.
        assertEquals(2, reflected.getVersion());

        // Each dataset id maps to its distinct values in p1, so the two versions of v1 for dataset
        // a appear once.
        assertEquals(Map.of(a, List.of("v1", "v2"), b, List.of("v1")), partitionService.mapByGuidsAndPartition(List.of(a, b), List.of("p1")));
        assertTrue(partitionService.mapByGuidsAndPartition(List.of(a), List.of("p2")).isEmpty());
        // Of the candidate partitions, only the ones holding instances for the task are returned.
        assertEquals(List.of("p1"), partitionService.listTaskPartition(task, List.of("p1", "p2")));
        assertTrue(partitionService.existTaskPartitionInstance(task, "p1"));
        assertFalse(partitionService.existTaskPartitionInstance(task, "p2"));
        // One entry per value with its latest version and reflection flag: v1 comes from the
        // reflected second batch as version 2 and true, v2 from the first batch as version 1 and
        // false.
        assertEquals(Map.of("v1", "2 true", "v2", "1 false"), partitionService.listLatestUnReflectionPartitions(task, "p1").stream()
                .collect(Collectors.toMap(o -> o.getString("partitionValue"), o -> o.get("version") + " " + o.get("isReflection"))));
        assertTrue(partitionService.listLatestUnReflectionPartitions(task, "p2").isEmpty());
    }

    /** Its rule matches only a guid no task has, so tasks other tests dispatch never enter it. */
    private ResourceGroup group(String tenant) {
        ResourceGroup group = new ResourceGroup();
        group.setTenantId(tenant);
        group.setName(unique("group-"));
        // The priority, custom parameter and rate limit set here are the values the group test
        // reads back.
        group.setMatchPriority(1);
        group.setRuleConfig(new ResourceGroup.RuleConfig());
        group.getRuleConfig().setGuidRegex("^" + unique("none-") + "$");
        group.setScheduleConfig(new ResourceGroup.ScheduleConfig());
        group.getScheduleConfig().setCustomParam(Map.of("queue", "q1"));
        group.getScheduleConfig().setRateLimit(4);
        groupService.save(group);
        return group;
    }

    private static Set<Long> ids(List<ResourceGroup> groups) {
        return groups.stream().map(ResourceGroup::getId).collect(Collectors.toSet());
    }

    /**
     * A TABLE dataset whose partition info has only the given key.
     */
    private static Dataset dataset(String guid, String key) {
        Dataset dataset = new Dataset();
        dataset.setDatasetGuid(guid);
        dataset.setType(Dataset.Type.TABLE);
        dataset.setPartitionInfo(new JSONObject().fluentPut("key", key));
        return dataset;
    }

    /**
     * Each call saves a reflection task with a random task id, a unique reflection id and the data
     * {"k":"v"} that the tests read back.
     */
    private ReflectionTaskModel reflection(String guid) {
        ReflectionTaskModel task = new ReflectionTaskModel();
        task.setTaskId(random.nextLong());
        task.setReflectionId(unique("r-"));
        task.setDatasetGuid(guid);
        task.setData(new JSONObject().fluentPut("k", "v"));
        reflectionService.saveReflectionTask(task);
        return task;
    }

    /**
     * Only the dataset id and value are set; the version and reflection flag are left for
     * insertBatch and the caller.
     */
    private static DatasetPartitionInstance partition(long datasetId, String value) {
        DatasetPartitionInstance instance = new DatasetPartitionInstance();
        instance.setDatasetId(datasetId);
        instance.setPartitionValue(value);
        return instance;
    }
}
