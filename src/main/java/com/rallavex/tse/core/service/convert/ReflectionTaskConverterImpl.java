package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ReflectionTask;
import com.rallavex.tse.core.model.ReflectionTaskModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies reflection task fields between the stored row and the model. The data field is parsed
 * from JSON text when reading and written as JSON text when storing. The list method builds on the
 * single-item method, so both follow the same rules.
 */
public class ReflectionTaskConverterImpl implements ReflectionTaskConverter {
    private final StringToJSONConverter stringToJSONConverter = new StringToJSONConverter();


    @Override
    public ReflectionTaskModel convertToModel(ReflectionTask reflectionTask) {
        if (reflectionTask == null) {
            return null;
        }

        ReflectionTaskModel reflectionTaskModel = new ReflectionTaskModel();

        reflectionTaskModel.setId(reflectionTask.getId());
        reflectionTaskModel.setTaskId(reflectionTask.getTaskId());
        reflectionTaskModel.setReflectionId(reflectionTask.getReflectionId());
        reflectionTaskModel.setDatasetGuid(reflectionTask.getDatasetGuid());
        // Null or empty data text gives null data rather than an empty JSON object.
        reflectionTaskModel.setData(stringToJSONConverter.stringToJson(reflectionTask.getData()));
        reflectionTaskModel.setCreateOperator(reflectionTask.getCreateOperator());
        reflectionTaskModel.setUpdateOperator(reflectionTask.getUpdateOperator());
        reflectionTaskModel.setGmtCreate(reflectionTask.getGmtCreate());
        reflectionTaskModel.setGmtUpdate(reflectionTask.getGmtUpdate());

        return reflectionTaskModel;
    }

    @Override
    public List<ReflectionTaskModel> convertToModelList(List<ReflectionTask> reflectionTask) {
        // A null list gives null rather than an empty list, so callers must check before
        // iterating.
        if (reflectionTask == null) {
            return null;
        }

        // The list is sized to the input, and order is kept. An empty input gives an empty list. A
        // null element becomes a null entry, because convertToModel returns null for it.
        List<ReflectionTaskModel> list = new ArrayList<ReflectionTaskModel>(reflectionTask.size());
        for (ReflectionTask reflectionTask1 : reflectionTask) {
            list.add(convertToModel(reflectionTask1));
        }

        return list;
    }

    @Override
    public ReflectionTask convertPO(ReflectionTaskModel reflectionTask) {
        if (reflectionTask == null) {
            return null;
        }

        ReflectionTask reflectionTask1 = new ReflectionTask();

        reflectionTask1.setGmtUpdate(reflectionTask.getGmtUpdate());
        reflectionTask1.setGmtCreate(reflectionTask.getGmtCreate());
        reflectionTask1.setUpdateOperator(reflectionTask.getUpdateOperator());
        reflectionTask1.setCreateOperator(reflectionTask.getCreateOperator());
        reflectionTask1.setId(reflectionTask.getId());
        reflectionTask1.setTaskId(reflectionTask.getTaskId());
        reflectionTask1.setReflectionId(reflectionTask.getReflectionId());
        reflectionTask1.setDatasetGuid(reflectionTask.getDatasetGuid());
        // Null data is stored as null; any other JSON object is stored as its JSON text.
        reflectionTask1.setData(stringToJSONConverter.jsonToString(reflectionTask.getData()));

        return reflectionTask1;
    }
}
