/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.mapper.TaskProcessMapper;
import com.rallavex.starmap.service.model.convert.TaskConverter;
import com.rallavex.starmap.service.model.query.TaskProcessQuery;
import com.rallavex.starmap.service.mybatis.select.QueryBuilder;
import com.rallavex.starmap.service.po.TaskProcessDO;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Processes: a DAG of tasks with schedules, run only while online. */
@Component
public class TaskProcessBizService {
    @Resource
    private TaskProcessMapper taskProcessMapper;
    @Resource
    private TaskScheduleBizService taskScheduleService;
    @Resource
    private TaskBizService taskService;

    public Page<TaskProcess> pageByQuery(Page<TaskProcess> page, TaskProcessQuery query) {
        return QueryBuilder.page(taskProcessMapper, page, query, TaskConverter.INSTANCE::doToTaskProcess);
    }

    public TaskProcess getById(Long id) {
        return TaskConverter.INSTANCE.doToTaskProcess(taskProcessMapper.selectById(id));
    }

    /** A new process is offline. */
    @Transactional(rollbackFor = Exception.class)
    public Long createTaskProcess(TaskProcess process, List<ScheduleConfig> schedules) {
        Date now = new Date();
        process.setGmtCreate(now);
        process.setGmtUpdate(now);
        process.setStatus(TaskProcessStatus.OFFLINE.getValue());
        TaskProcessDO processDO = TaskConverter.INSTANCE.taskProcessToDO(process);
        processDO.setIsDelete(false);
        taskProcessMapper.insert(processDO);
        process.setId(processDO.getId());
        updateSchedules(process.getId(), schedules, process.getCreateOperator());
        return process.getId();
    }

    public int updateTaskProcess(TaskProcess process) throws StarmapException {
        AssertUtils.notNull(getById(process.getId()), ServiceErrorCode.TASK_PROCESS_NOT_EXIST);
        process.setGmtUpdate(new Date());
        return taskProcessMapper.updateById(TaskConverter.INSTANCE.taskProcessToDO(process));
    }

    /** The given schedules replace those of the process. */
    @Transactional(rollbackFor = Exception.class)
    public void updateTaskProcessSchedules(Long processId, List<ScheduleConfig> schedules, String operator) throws StarmapException {
        AssertUtils.notNull(getById(processId), ServiceErrorCode.TASK_PROCESS_NOT_EXIST);
        taskScheduleService.deleteByProcessId(processId);
        updateSchedules(processId, schedules, operator);
    }

    public void onlineTaskProcess(Long processId, String operator) throws StarmapException {
        changeStatus(processId, TaskProcessStatus.ONLINE, operator);
    }

    public void offlineTaskProcess(Long processId, String operator) throws StarmapException {
        changeStatus(processId, TaskProcessStatus.OFFLINE, operator);
    }

    /** Only an offline process is deleted, with its tasks, relations and schedules. */
    @Transactional(rollbackFor = Exception.class)
    public void deleteTaskProcess(Long processId, String operator) throws StarmapException {
        TaskProcess process = getById(processId);
        AssertUtils.notNull(process, ServiceErrorCode.TASK_PROCESS_NOT_EXIST);
        AssertUtils.checkIsTrue(Objects.equals(process.getStatus(), TaskProcessStatus.OFFLINE.getValue()),
                ServiceErrorCode.TASK_PROCESS_ONLINE, "task process is online");
        taskService.deleteTasks(taskService.listTaskByProcessId(processId).stream().map(Task::getId).collect(Collectors.toList()), operator);
        taskScheduleService.deleteByProcessId(processId);
        taskProcessMapper.deleteById(processId);
    }

    private void changeStatus(Long processId, TaskProcessStatus status, String operator) throws StarmapException {
        AssertUtils.notNull(getById(processId), ServiceErrorCode.TASK_PROCESS_NOT_EXIST);
        TaskProcessDO update = new TaskProcessDO();
        update.setId(processId);
        update.setStatus(status.getValue());
        update.setUpdateOperator(operator);
        update.setGmtUpdate(new Date());
        taskProcessMapper.updateById(update);
    }

    private void updateSchedules(Long processId, List<ScheduleConfig> schedules, String operator) {
        if (schedules != null) {
            schedules.forEach(schedule -> schedule.setProcessId(processId));
            taskScheduleService.addScheduleConfig(null, schedules, operator);
        }
    }
}
