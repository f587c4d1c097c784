/*
 * Reads and writes datasets by guid through a MyBatis-Plus mapper, converting between the Dataset
 * model and DatasetDO with DatasetConverter. save and updateById stamp timestamps on the caller's
 * model before converting it, so the model and the row carry the same times. saveOrUpdate chooses
 * between the two.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.DatasetMapper;
import com.rallavex.tse.common.dao.dataobject.DatasetDO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.Dataset;
import com.rallavex.tse.core.service.DatasetService;
import com.rallavex.tse.core.service.convert.DatasetConverter;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DatasetServiceImpl implements DatasetService {

    @Resource
    private DatasetMapper datasetMapper;

    /**
     * The dataset of that guid, or null.
     */
    @Override
    public Dataset getByDatasetGuid(String guid) {
        // Uses selectList rather than selectOne, so several rows with the same guid do not throw;
        // the first row returned is used.
        List<DatasetDO> datasets = datasetMapper.selectList(new QueryWrapper<DatasetDO>().eq("dataset_guid", guid));
        return datasets.isEmpty() ? null : DatasetConverter.INSTANCE.convertToModel(datasets.get(0));
    }

    /**
     * Sets the generated id back on the dataset.
     */
    @Override
    public int save(Dataset dataset) {
        dataset.setGmtCreate(new Date());
        // The update time is read back from the model, so it is the same instant as the create
        // time.
        dataset.setGmtUpdate(dataset.getGmtCreate());
        DatasetDO datasetDO = DatasetConverter.INSTANCE.convertToDO(dataset);
        int rs = datasetMapper.insert(datasetDO);
        // Copies the id generated by the insert back onto the caller's dataset.
        dataset.setId(datasetDO.getId());
        return rs;
    }

    /**
     * Updates the fields that are set.
     */
    @Override
    public int updateById(Dataset dataset) {
        // The new update time is also left on the caller's object.
        dataset.setGmtUpdate(new Date());
        return datasetMapper.updateById(DatasetConverter.INSTANCE.convertToDO(dataset));
    }

    @Override
    public int deleteByDatasetGuid(String guid) {
        // Removes every row with the guid and returns how many were deleted.
        return datasetMapper.delete(new QueryWrapper<DatasetDO>().eq("dataset_guid", guid));
    }

    /**
     * Without an id, updates the dataset of the same guid when there is one, else saves it.
     */
    @Override
    public void saveOrUpdate(Dataset dataset) {
        if (dataset.getId() == null) {
            Dataset exist = getByDatasetGuid(dataset.getDatasetGuid());
            if (exist == null) {
                save(dataset);
                return;
            }
            // For example, a dataset with guid g and no id, where row 7 holds guid g, takes id 7
            // and updates row 7 rather than inserting a second row.
            dataset.setId(exist.getId());
        }
        updateById(dataset);
    }

    @Override
    public List<Dataset> listByDatasetGuids(List<String> datasetGuids) {
        // A null or empty guid list returns an empty list without querying, which skips an empty
        // IN clause.
        return CollectionUtils.isEmpty(datasetGuids) ? CollectionUtils.emptyList() : StreamUtils.toList(
                datasetMapper.selectList(new QueryWrapper<DatasetDO>().in("dataset_guid", datasetGuids)),
                DatasetConverter.INSTANCE::convertToModel);
    }
}
