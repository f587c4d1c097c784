package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.DatasetDO;
import com.rallavex.tse.core.model.Dataset;

/**
 * Copies dataset fields in both directions, returning null for null input. Partition info is
 * turned between a JSON object and text. The type is turned between a Dataset.Type constant and
 * its name, so a row written by convertToDO reads back through convertToModel unchanged.
 */
public class DatasetConverterImpl implements DatasetConverter {
    private final StringToJSONConverter stringToJSONConverter = new StringToJSONConverter();

    @Override
    public DatasetDO convertToDO(Dataset dataset) {
        if (dataset == null) {
            return null;
        }

        DatasetDO datasetDO = new DatasetDO();

        datasetDO.setId(dataset.getId());
        datasetDO.setGmtUpdate(dataset.getGmtUpdate());
        datasetDO.setGmtCreate(dataset.getGmtCreate());
        datasetDO.setUpdateOperator(dataset.getUpdateOperator());
        datasetDO.setCreateOperator(dataset.getCreateOperator());
        datasetDO.setDatasetGuid(dataset.getDatasetGuid());
        // Null partition info is stored as null; any other JSON object is stored as its JSON text.
        datasetDO.setPartitionInfo(stringToJSONConverter.jsonToString(dataset.getPartitionInfo()));
        if (dataset.getType() != null) {
            // A null type leaves the stored type unset instead of failing on name().
            datasetDO.setType(dataset.getType().name());
        }

        return datasetDO;
    }

    @Override
    public Dataset convertToModel(DatasetDO dataset) {
        if (dataset == null) {
            return null;
        }

        Dataset dataset1 = new Dataset();

        dataset1.setDatasetGuid(dataset.getDatasetGuid());
        // Null or empty text gives null partition info, not an empty object.
        dataset1.setPartitionInfo(stringToJSONConverter.stringToJson(dataset.getPartitionInfo()));
        if (dataset.getType() != null) {
            // Throws IllegalArgumentException if the stored text is not a Dataset.Type constant
            // name.
            dataset1.setType(Enum.valueOf(Dataset.Type.class, dataset.getType()));
        }
        dataset1.setId(dataset.getId());
        dataset1.setGmtUpdate(dataset.getGmtUpdate());
        dataset1.setGmtCreate(dataset.getGmtCreate());
        dataset1.setUpdateOperator(dataset.getUpdateOperator());
        dataset1.setCreateOperator(dataset.getCreateOperator());

        return dataset1;
    }
}
