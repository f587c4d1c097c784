/*
 * Copies tasks field by field between the Task object and TaskModel, one method per direction,
 * with no shared state. Each method returns null for null input. Scalar fields and strategyConfig
 * go straight across. The data and pluginConfig maps are each given a fresh HashMap, so adding or
 * removing keys on one side does not touch the other, though the map values themselves are still
 * shared.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.tse.core.model.TaskModel;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: TaskConverter实现类
 */
public class TaskConverterImpl implements TaskConverter {

    /**
     * Returns a new Task built from the model. Each of the two maps is copied only when it is
     * non-null; otherwise its setter is never called, and the Task keeps whatever its constructor
     * left in that field.
     */
    @Override
    public Task convertToPO(TaskModel taskModel) {
        if ( taskModel == null ) {
            return null;
        }

        Task task = new Task();

        task.setId( taskModel.getId() );
        task.setProcessId( taskModel.getProcessId() );
        task.setGuid( taskModel.getGuid() );
        task.setTenantId( taskModel.getTenantId() );
        task.setWorkspaceId( taskModel.getWorkspaceId() );
        task.setType( taskModel.getType() );
        task.setCreateOperator( taskModel.getCreateOperator() );
        task.setUpdateOperator( taskModel.getUpdateOperator() );
        task.setGmtCreate( taskModel.getGmtCreate() );
        task.setGmtUpdate( taskModel.getGmtUpdate() );
        Map<String, Object> map = taskModel.getData();
        if ( map != null ) {
            task.setData( new HashMap<String, Object>( map ) );
        }
        task.setStrategyConfig( taskModel.getStrategyConfig() );
        Map<String, Object> map1 = taskModel.getPluginConfig();
        if ( map1 != null ) {
            task.setPluginConfig( new HashMap<String, Object>( map1 ) );
        }

        return task;
    }

    /**
     * Mirror of convertToPO over the same fields, with the same null and map-copy rules, so a
     * change to one method should be made in the other too.
     */
    @Override
    public TaskModel convertToModel(Task task) {
        if ( task == null ) {
            return null;
        }

        TaskModel taskModel = new TaskModel();

        taskModel.setId( task.getId() );
        taskModel.setProcessId( task.getProcessId() );
        taskModel.setGuid( task.getGuid() );
        taskModel.setTenantId( task.getTenantId() );
        taskModel.setWorkspaceId( task.getWorkspaceId() );
        taskModel.setType( task.getType() );
        taskModel.setCreateOperator( task.getCreateOperator() );
        taskModel.setUpdateOperator( task.getUpdateOperator() );
        taskModel.setGmtCreate( task.getGmtCreate() );
        taskModel.setGmtUpdate( task.getGmtUpdate() );
        Map<String, Object> map = task.getData();
        if ( map != null ) {
            taskModel.setData( new HashMap<String, Object>( map ) );
        }
        taskModel.setStrategyConfig( task.getStrategyConfig() );
        Map<String, Object> map1 = task.getPluginConfig();
        if ( map1 != null ) {
            taskModel.setPluginConfig( new HashMap<String, Object>( map1 ) );
        }

        return taskModel;
    }
}
