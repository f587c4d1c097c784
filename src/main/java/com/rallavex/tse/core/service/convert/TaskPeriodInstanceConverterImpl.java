/*
 * Hand-written implementation of the period-instance mapping that copies the same nine fields in
 * both directions, so a row survives a round trip unchanged. Each method returns null for null
 * input and builds a new target object, with no shared state.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.TaskPeriodInstanceDO;
import com.rallavex.tse.core.model.TaskPeriodInstance;

public class TaskPeriodInstanceConverterImpl implements TaskPeriodInstanceConverter {

    /**
     * Builds a model from a DO. The param value is handed over without conversion, so the model
     * sees it in whatever form the DO stores it.
     */
    @Override
    public TaskPeriodInstance convertToModel(TaskPeriodInstanceDO po) {
        if (po == null) {
            return null;
        }

        TaskPeriodInstance taskPeriodInstance = new TaskPeriodInstance();

        taskPeriodInstance.setId( po.getId() );
        taskPeriodInstance.setTaskId( po.getTaskId() );
        taskPeriodInstance.setGuid( po.getGuid() );
        taskPeriodInstance.setTaskInstanceId( po.getTaskInstanceId() );
        taskPeriodInstance.setPeriod( po.getPeriod() );
        taskPeriodInstance.setPeriodType( po.getPeriodType() );
        taskPeriodInstance.setCreateOperator( po.getCreateOperator() );
        taskPeriodInstance.setGmtCreate( po.getGmtCreate() );
        taskPeriodInstance.setParam( po.getParam() );

        return taskPeriodInstance;
    }

    /**
     * Inverse of convertToModel. A field added to one side must be added here too, since nothing
     * checks that the two methods stay in step.
     */
    @Override
    public TaskPeriodInstanceDO convertToPo(TaskPeriodInstance taskPeriodInstance) {
        if ( taskPeriodInstance == null ) {
            return null;
        }
        TaskPeriodInstanceDO taskPeriodInstanceDO = new TaskPeriodInstanceDO();
        taskPeriodInstanceDO.setId( taskPeriodInstance.getId() );
        taskPeriodInstanceDO.setTaskId( taskPeriodInstance.getTaskId() );
        taskPeriodInstanceDO.setGuid( taskPeriodInstance.getGuid() );
        taskPeriodInstanceDO.setTaskInstanceId( taskPeriodInstance.getTaskInstanceId() );
        taskPeriodInstanceDO.setPeriod( taskPeriodInstance.getPeriod() );
        taskPeriodInstanceDO.setPeriodType( taskPeriodInstance.getPeriodType() );
        taskPeriodInstanceDO.setCreateOperator( taskPeriodInstance.getCreateOperator() );
        taskPeriodInstanceDO.setGmtCreate( taskPeriodInstance.getGmtCreate() );
        taskPeriodInstanceDO.setParam( taskPeriodInstance.getParam() );
        return taskPeriodInstanceDO;
    }
}
