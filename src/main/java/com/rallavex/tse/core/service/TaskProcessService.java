package com.rallavex.tse.core.service;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.service.query.PageProcessQuery;

import java.util.List;

/**
 * @description: 周期任务服务接口
 */
public interface TaskProcessService {

    /**
     * 分页查询周期任务列表
     *
     * @param page
     * @param query
     * @return
     */
    Page<TaskProcess> pageProcess(Page<TaskProcess> page, PageProcessQuery query);

    /**
     * 通过ID获取周期任务信息
     *
     * @param processId
     * @return
     */
    TaskProcess get(Long processId);

    /**
     * 创建空的周期任务
     *
     * @param taskProcess
     */
    void saveProcess(TaskProcess taskProcess) throws StarmapException;

    /**
     * 更新周期任务基本信息
     *
     * @param taskProcess
     */
    void updateProcess(TaskProcess taskProcess) throws StarmapException;

    /**
     * 保存周期任务所属的普通任务信息
     *
     * @param processAssembly
     * @return
     */
    Long updateProcessAssembly(ProcessAssembly processAssembly)
            throws StarmapException;

    /**
     * 更新周期任务的调度配置
     *
     * @param id
     * @param scheduleConfigList
     * @param user
     */
    void updateProcessSchedule(Long id, List<ScheduleConfig> scheduleConfigList, String user)
            throws StarmapException;

    /**
     * 周期任务上线
     *
     * @param id
     * @param user
     */
    void onlineProcess(Long id, String user) throws StarmapException;

    /**
     * 周期任务下线
     *
     * @param id
     * @param user
     */
    void offlineProcess(Long id, String user) throws StarmapException;

    /**
     * 删除周期任务
     *
     * @param id
     * @param user
     */
    void deleteProcess(Long id, String user) throws StarmapException;

    /**
     * 执行周期任务
     *
     * @param taskProcessId 任务执行id
     * @param operator
     * @param remark
     * @param dependencyTime 依赖的时间
     * @return
     */
    Long executeProcess(Long taskProcessId, String operator, String remark,
            JSONObject dependencyTime);

    /**
     * 重跑周期任务实例
     *
     * @param taskProcessInstanceId 任务执行id
     * @param operator
     * @param remark
     * @param dependencyTime 依赖的时间
     * @return
     */
    Long recoverProcessInstance(Long taskProcessInstanceId, String operator, String remark,
            JSONObject dependencyTime);

    /**
     * 取消周期任务
     *
     * @param taskProcessInstanceId
     * @param operator
     */
    void cancel(Long taskProcessInstanceId, String operator);

    /**
     * 创建周期任务关联的普通任务
     *
     * @param processAssembly
     * @return
     */
    Long createProcessAssembly(ProcessAssembly processAssembly) throws StarmapException;


    /**
     * 获取指定的任务调度配置
     * @param id
     * @return
     */
    List<ScheduleConfig> getProcessScheduleConfig(Long id);
}
