/*
 * Validates task processes, stores them, and starts or stops their runs. Most calls go straight to
 * the process service from the factory. The assembly methods validate a process together with its
 * tasks and guid-based relations, then write them inside one useTransaction call.
 * validProcessAssembly must run before that transaction, because it fills in the tenant,
 * workspace, operators and timestamps that the task inserts then persist. Relations arrive keyed
 * by client guids and are turned into database ids through a guid-to-id map built as tasks are
 * written. Run and recover requests check that the process is online and then publish a command,
 * while cancel goes straight to the scheduler's process executor.
 */
package com.rallavex.tse.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.utils.AssertUtils;
import com.rallavex.starmap.common.utils.ObjectsUtils;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskProcessStatus;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.CancelCommand;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RecoverProcessParam;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.exception.ServiceErrorCode;
import com.rallavex.starmap.service.mapper.TaskProcessMapper;
import com.rallavex.starmap.service.model.convert.TaskConverter;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskProcessDO;
import com.rallavex.starmap.service.po.TaskRelationDO;
import com.rallavex.tse.common.util.Assert;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.model.TaskGuidRelation;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.query.PageProcessQuery;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose four collaborators are field-injected, so it only works when the container
 * builds it; created with new, every field stays null.
 */
@Service
public class TaskProcessServiceImpl implements TaskProcessService {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessServiceImpl.class);

    /**
     * Source of every delegate service, of the session factory used for transactions and of the
     * schedule service; each call asks it again and nothing it returns is cached here.
     */
    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    /**
     * Stores run instances: executeProcess saves one before publishing so the command can carry
     * its id, and recoverProcessInstance reads one to find its process.
     */
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    /**
     * Run and recover commands are handed here, and both methods return an instance id without
     * reading any result back from the publisher.
     */
    @Autowired
    private CommandPublisher commandPublisher;

    /**
     * Used only by cancel, which calls its process executor instead of publishing a command.
     */
    @Autowired
    private StarmapScheduler starmapScheduler;

    @Override
    public Page<TaskProcess> pageProcess(Page<TaskProcess> page, PageProcessQuery request) {
        return starmapServiceFactory.getTaskProcessService().pageByQuery(page, request);
    }

    @Override
    public TaskProcess get(Long processId) {
        return starmapServiceFactory.getTaskProcessService().getById(processId);
    }

    /**
     * Creates the process with an empty task list, so no tasks or relations are made here;
     * createProcessAssembly stores them together with the process.
     */
    @Override
    public void saveProcess(TaskProcess taskProcess) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().createTaskProcess(taskProcess, Collections.emptyList());
    }

    @Override
    public void updateProcess(TaskProcess taskProcess) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().updateTaskProcess(taskProcess);
    }

    /**
     * Tenant, workspace and name are the only process fields checked; both assembly methods reach
     * this through validProcessAssembly before any write.
     */
    private void validProcess(TaskProcess process) {
        Assert.notNull(process.getTenantId(), "tenantId is null");
        Assert.notNull(process.getWorkspaceId(), "workspaceId is null");
        Assert.notNull(process.getName(), "name is null");
    }

    /**
     * Checks the process fields, rejects null or duplicate task guids, and stamps each task with
     * the tenant, workspace, operators and current time of its process. Relations are only checked
     * when a task list is given, even an empty one. In that case both ends of each relation must
     * name a guid from the same submitted list.
     */
    private void validProcessAssembly(ProcessAssembly processAssembly) {
        validProcess(processAssembly.getProcess());
        if (Objects.nonNull(processAssembly.getTasks())) {
            List<Task> tasks = processAssembly.getTasks();
            // Maps each guid to its task; it is used to spot a repeated guid and later to confirm
            // that both ends of a relation exist.
            Map<String, Task> taskGuidMap = new HashMap<>();
            for (Task task : tasks) {
                Assert.notNull(task.getGuid(), "task guid is null");
                Assert.notNull(task.getType(), "task type is null");
                // A hit means an earlier task in the list had the same guid: guids a, b, a fail on
                // the third task, after a and b were already stamped.
                Task duplicateGuidTask = taskGuidMap.get(task.getGuid());
                Assert.isNull(duplicateGuidTask, String.format("guid %s is duplicate", task.getGuid()));
                taskGuidMap.put(task.getGuid(), task);
                task.setTenantId(processAssembly.getProcess().getTenantId());
                task.setWorkspaceId(processAssembly.getProcess().getWorkspaceId());
                // Every task gets a fresh time here, even on update; updateProcessAssembly then
                // puts back the stored create time and create operator for tasks it matches.
                task.setGmtCreate(new Date());
                task.setGmtUpdate(new Date());
                task.setCreateOperator(processAssembly.getProcess().getCreateOperator());
                task.setUpdateOperator(processAssembly.getProcess().getUpdateOperator());
            }
            List<TaskGuidRelation> taskRelations = processAssembly.getTaskRelations();
            if (CollectionUtils.isNotEmpty(taskRelations)) {
                for (TaskGuidRelation taskRelation : taskRelations) {
                    Assert.notNull(taskRelation.getPreGuid(), "pre guid is null");
                    Assert.notNull(taskRelation.getPostGuid(), "post guid is null");
                    Assert.notNull(taskGuidMap.get(taskRelation.getPreGuid()), String.format("guid %s has no task", taskRelation.getPreGuid()));
                    Assert.notNull(taskGuidMap.get(taskRelation.getPostGuid()), String.format("guid %s has no task", taskRelation.getPostGuid()));
                }
            }
        }
    }

    /**
     * Validates first, then inserts the process, its optional schedule, its tasks and its
     * relations in one transaction lambda, and returns the generated process id read back from the
     * model after the lambda ends.
     */
    @Override
    public Long createProcessAssembly(ProcessAssembly processAssembly) throws StarmapException {
        this.validProcessAssembly(processAssembly);
        log.info("createProcessAssembly : {}", processAssembly);
        TaskProcess taskProcess = processAssembly.getProcess();

        starmapServiceFactory.getSessionFactory().useTransaction(session -> {
            TaskProcessMapper taskProcessMapper = session.getTaskProcessMapper();

            // The times are filled only when the caller left them null, so a supplied create time
            // is kept.
            ObjectsUtils.putIfAbsent(taskProcess::getGmtCreate, taskProcess::setGmtCreate, Date::new);
            ObjectsUtils.putIfAbsent(taskProcess::getGmtUpdate, taskProcess::setGmtUpdate, Date::new);

            TaskProcessDO taskProcessPO = TaskConverter.INSTANCE.taskProcessToDO(taskProcess);
            taskProcessPO.setIsDelete(Boolean.FALSE);

            int createRs = taskProcessMapper.insertSelective(taskProcessPO);
            // The id generated by the insert is copied onto the model, and the tasks below and the
            // return value read it from there.
            taskProcess.setId(taskProcessPO.getId());

            if (Objects.nonNull(processAssembly.getScheduleConfig())) {
                processAssembly.getScheduleConfig().setProcessId(taskProcessPO.getId());
                // A schedule saved with a process always starts switched off, whatever the caller
                // sent.
                processAssembly.getScheduleConfig().setSwitchFlag(false);
                starmapServiceFactory.getTaskScheduleService().addScheduleConfig(session, CollectionUtils.singletonList(processAssembly.getScheduleConfig()), taskProcess.getCreateOperator());
            }

            if (Objects.nonNull(processAssembly.getTasks())) {
                // Filled as each task is inserted, so that relations given by guid can be stored
                // with the new database ids.
                Map<String, Long> guidTaskIdMap = new HashMap<>();
                for (Task task : processAssembly.getTasks()) {
                    task.setProcessId(taskProcess.getId());
                    TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
                    taskDO.setIsDelete(Boolean.FALSE);
                    session.getTaskMapper().insertSelective(taskDO);
                    // Writes the generated id back onto the caller's task object as well.
                    task.setId(taskDO.getId());
                    guidTaskIdMap.put(task.getGuid(), task.getId());
                }

                // Relations are written only when a task list was given, which matches the
                // validation that checks them only in that case.
                if (CollectionUtils.isNotEmpty(processAssembly.getTaskRelations())) {
                    List<TaskRelationDO> taskRelationDOS = new ArrayList<>();
                    for (TaskGuidRelation taskRelation : processAssembly.getTaskRelations()) {
                        TaskRelationDO relationDO = new TaskRelationDO();
                        // Every guid here was checked against the task list, so these lookups find
                        // an id.
                        relationDO.setPreId(guidTaskIdMap.get(taskRelation.getPreGuid()));
                        relationDO.setPostId(guidTaskIdMap.get(taskRelation.getPostGuid()));
                        relationDO.setCreateOperator(taskProcess.getCreateOperator());
                        relationDO.setUpdateOperator(taskProcess.getUpdateOperator());
                        relationDO.setGmtCreate(new Date());
                        relationDO.setGmtUpdate(new Date());
                        taskRelationDOS.add(relationDO);
                    }
                    // All relations go in one batch call, after every task row exists.
                    session.getTaskRelationMapper().insertBatch(taskRelationDOS);
                }
            }
            // The insert count is the lambda's result, but the method returns the process id
            // instead.
            return createRs;
        });
        return taskProcess.getId();
    }

    @Override
    public List<ScheduleConfig> getProcessScheduleConfig(Long processId) {
        return starmapServiceFactory.getTaskScheduleService().listByProcessId(processId);
    }

    /**
     * Same shape as createProcessAssembly, but it refuses to change anything unless the stored
     * process exists and is offline, and it matches submitted tasks to stored ones by guid instead
     * of inserting them all.
     */
    @Override
    public Long updateProcessAssembly(ProcessAssembly processAssembly) throws StarmapException {
        this.validProcessAssembly(processAssembly);
        log.info("updateProcessAssembly : {}", processAssembly);
        TaskProcess taskProcess = processAssembly.getProcess();

        TaskProcess existTaskProcess = starmapServiceFactory.getTaskProcessService().getById(taskProcess.getId());
        AssertUtils.notNull(existTaskProcess, ServiceErrorCode.TASK_PROCESS_NOT_EXIST);
        AssertUtils.checkIsTrue(Objects.equals(existTaskProcess.getStatus(), TaskProcessStatus.OFFLINE.getValue()), ServiceErrorCode.TASK_PROCESS_ONLINE, "task process is online");

        // Read before the transaction opens; by guid, these stored tasks decide which submitted
        // tasks update a row, which are inserted and which old rows are deleted.
        List<Task> oldTasks = starmapServiceFactory.getTaskService().listTaskByProcessId(taskProcess.getId());
        Map<String, Task> guidTaskMap = StreamUtils.toMap(oldTasks, Task::getGuid);


        starmapServiceFactory.getSessionFactory().useTransaction(session -> {
            TaskProcessMapper taskProcessMapper = session.getTaskProcessMapper();

            // Only the update time is filled here; the create time is left as the caller gave it.
            ObjectsUtils.putIfAbsent(taskProcess::getGmtUpdate, taskProcess::setGmtUpdate, Date::new);

            TaskProcessDO taskProcessPO = TaskConverter.INSTANCE.taskProcessToDO(taskProcess);
            // A selective update keyed by the process id, so fields left null on the model keep
            // their stored values.
            int updateRs = taskProcessMapper.updateByPrimaryKeySelective(taskProcessPO);

            // Every existing schedule is deleted and at most the one submitted schedule is added
            // back, so sending no schedule leaves the process with none.
            List<ScheduleConfig> existSchedules = starmapServiceFactory.getTaskScheduleService().listByProcessId(taskProcess.getId());
            if (CollectionUtils.isNotEmpty(existSchedules)) {
                for (ScheduleConfig existSchedule : existSchedules) {
                    starmapServiceFactory.getTaskScheduleService().deleteSchedule(session, existSchedule, taskProcess.getCreateOperator());
                }
            }

            if (Objects.nonNull(processAssembly.getScheduleConfig())) {
                processAssembly.getScheduleConfig().setProcessId(taskProcessPO.getId());
                processAssembly.getScheduleConfig().setSwitchFlag(false);
                starmapServiceFactory.getTaskScheduleService().addScheduleConfig(session, CollectionUtils.singletonList(processAssembly.getScheduleConfig()), taskProcess.getCreateOperator());
            }


            // With a null task list, tasks and relations stay untouched; an empty list instead
            // deletes every stored task, because no old guid is matched.
            if (Objects.nonNull(processAssembly.getTasks())) {
                Map<String, Long> guidTaskIdMap = new HashMap<>();
                for (Task task : processAssembly.getTasks()) {
                    Task existTask = guidTaskMap.get(task.getGuid());
                    if (Objects.nonNull(existTask)) {
                        // A matched guid keeps its stored id, create time and create operator,
                        // which replace the values that validation stamped.
                        task.setId(existTask.getId());
                        task.setGmtCreate(existTask.getGmtCreate());
                        task.setCreateOperator(existTask.getCreateOperator());
                    } else {
                        // Any id the caller sent is dropped, so an unmatched guid always takes the
                        // insert path.
                        task.setId(null);
                    }
                    TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
                    // The id here comes only from the guid match, so only this process's own tasks
                    // take the update path, and that path does not set processId or isDelete.
                    if (Objects.nonNull(task.getId())) {
                        session.getTaskMapper().updateByPrimaryKeySelective(taskDO);
                    } else {
                        taskDO.setProcessId(taskProcess.getId());
                        taskDO.setIsDelete(Boolean.FALSE);
                        session.getTaskMapper().insertSelective(taskDO);
                        task.setId(taskDO.getId());
                    }
                    guidTaskIdMap.put(task.getGuid(), task.getId());
                }

                // Example: stored guids a, b and submitted guids a, c give an update of a, an
                // insert of c, and b in this delete list.
                List<Long> deletedTaskIds = new ArrayList<>();
                for (Task oldTask : oldTasks) {
                    if (!guidTaskIdMap.containsKey(oldTask.getGuid())) {
                        deletedTaskIds.add(oldTask.getId());
                    }
                }

                if (CollectionUtils.isNotEmpty(deletedTaskIds)) {
                    // Deletes by id with the update operator and one random UUID string made per
                    // call, shared by every task deleted in this update.
                    session.getTaskMapper().deleteTaskByIds(deletedTaskIds, taskProcess.getUpdateOperator(), UUID.randomUUID().toString());
                }

                // Relations stored for the kept and new task ids are cleared before the submitted
                // set is inserted, so the request replaces them rather than adding to them.
                session.getTaskRelationMapper().deleteByTaskIds(Lists.newLinkedList(guidTaskIdMap.values()));
                List<TaskRelationDO> taskRelationDOS = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(processAssembly.getTaskRelations())) {
                    for (TaskGuidRelation taskRelation : processAssembly.getTaskRelations()) {
                        TaskRelationDO relationDO = new TaskRelationDO();
                        relationDO.setPreId(guidTaskIdMap.get(taskRelation.getPreGuid()));
                        relationDO.setPostId(guidTaskIdMap.get(taskRelation.getPostGuid()));
                        relationDO.setCreateOperator(taskProcess.getCreateOperator());
                        relationDO.setUpdateOperator(taskProcess.getUpdateOperator());
                        relationDO.setGmtCreate(new Date());
                        relationDO.setGmtUpdate(new Date());
                        taskRelationDOS.add(relationDO);
                    }
                    session.getTaskRelationMapper().insertBatch(taskRelationDOS);
                }
            }
            return updateRs;
        });
        return taskProcess.getId();
    }

    @Override
    public void updateProcessSchedule(Long taskProcessId, List<ScheduleConfig> scheduleConfigs, String operator) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().updateTaskProcessSchedules(taskProcessId, scheduleConfigs, operator);
    }

    /**
     * Online status decides what else is allowed here: updateProcessAssembly needs the process
     * offline, while executeProcess and recoverProcessInstance need it online.
     */
    @Override
    public void onlineProcess(Long processId, String operator) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().onlineTaskProcess(processId, operator);
    }

    @Override
    public void offlineProcess(Long processId, String operator) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().offlineTaskProcess(processId, operator);
    }

    @Override
    public void deleteProcess(Long processId, String operator) throws StarmapException {
        starmapServiceFactory.getTaskProcessService().deleteTaskProcess(processId, operator);
    }

    /**
     * Saves a manual-trigger instance in INIT state, then publishes a RUN_PROCESS command that
     * carries that instance id and the same param object, and returns the id.
     */
    @Override
    public Long executeProcess(Long processId, String operator, String remark, JSONObject param) {
        TaskProcess taskProcess = starmapServiceFactory.getTaskProcessService().getById(processId);
        Assert.notNull(taskProcess, TseErrorCode.PROCESS_NOT_EXIST, "process not exist");
        Assert.isTrue(Objects.equals(taskProcess.getStatus(), TaskProcessStatus.ONLINE.getValue()), "process is not online");

        TaskProcessInstance instance = new TaskProcessInstance();
        instance.setTriggerType(TaskScheduleType.MANUAL.getValue());
        instance.setParam(param);
        instance.setRemark(remark);
        instance.setProcessId(taskProcess.getId());
        instance.setCommandType(CommandType.RUN_PROCESS.name());
        instance.setTenantId(taskProcess.getTenantId());
        instance.setStatus(ProcessInstanceStatus.INIT.getValue());
        // param must not be null, since it is read here without a check; when it holds
        // system.datetime.override, the instance's create time is set from that entry, read as a
        // Date by fastjson.
        if (param.containsKey("system.datetime.override")) {
            Date overrideDate = param.getDate("system.datetime.override");
            instance.setGmtCreate(overrideDate);
        }
        // The instance is stored before the command is built so that the command can carry its id.
        Long taskProcessInstanceId = taskProcessInstanceService.saveOrUpdate(instance);

        // 构造processCommand
        RunProcessParam runProcessParam = new RunProcessParam();
        runProcessParam.setProcessId(processId);
        runProcessParam.setParams(param);

        // The instance id set on this command ties the run to the row saved above.
        ProcessCommand processCommand = ProcessCommand
                .builder()
                .commandType(CommandType.RUN_PROCESS)
                .operator(operator)
                .tenantId(taskProcess.getTenantId())
                .triggerType(TaskScheduleType.MANUAL)
                .commandParam(runProcessParam)
                .id(taskProcessInstanceId)
                .build();
        commandPublisher.publishCommand(processCommand);

        return taskProcessInstanceId;
    }

    /**
     * Unlike executeProcess, this saves no new instance and gives the command no id; the recover
     * param names the existing instance, and the same id is returned.
     */
    @Override
    public Long recoverProcessInstance(Long id, String operator, String remark, JSONObject params) {
        TaskProcessInstance taskProcessInstance = taskProcessInstanceService.getById(id);
        // A missing instance and an instance with no process id both throw
        // UnsupportedOperationException, not the not-exist error used for the process below.
        if (Objects.isNull(taskProcessInstance) || Objects.isNull(taskProcessInstance.getProcessId())) {
            throw new UnsupportedOperationException("this task process not support recover");
        }
        TaskProcess taskProcess = starmapServiceFactory.getTaskProcessService().getById(taskProcessInstance.getProcessId());
        Assert.notNull(taskProcess, TseErrorCode.PROCESS_NOT_EXIST, "process not exist");
        // The owning process must still be online for its instance to be recovered.
        Assert.isTrue(Objects.equals(taskProcess.getStatus(), TaskProcessStatus.ONLINE.getValue()), "process is not online");

        // 构造processCommand
        RecoverProcessParam recoverProcessParam = new RecoverProcessParam();
        recoverProcessParam.setProcessInstanceId(id);
        recoverProcessParam.setParams(params);

        ProcessCommand processCommand = ProcessCommand
                .builder()
                .commandType(CommandType.RECOVER_PROCESS_INSTANCE)
                .operator(operator)
                .tenantId(taskProcess.getTenantId())
                .triggerType(TaskScheduleType.MANUAL)
                .commandParam(recoverProcessParam)
                .build();
        commandPublisher.publishCommand(processCommand);

        return id;
    }

    /**
     * Calls the scheduler's process executor directly instead of the command publisher, and checks
     * neither the instance nor its process first.
     */
    @Override
    public void cancel(Long id, String operator) {
        CancelCommand command = new CancelCommand();
        command.setProcessInstanceId(id);
        command.setOperator(operator);
        starmapScheduler.getProcessExecutor().cancel(command);
    }
}
