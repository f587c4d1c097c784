/*
 * Reads and writes the upstream (pre) relations of tasks through the task service that
 * StarmapServiceFactory supplies on every call. The two write paths, replace and add, first run
 * checkNoCycle, which walks the task graph from the task with DirectedTaskIterator and refuses the
 * whole list if any relation's upstream id turns up in that walk. The read and delete methods pass
 * straight through to the task service.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.service.TaskRelationService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskRelationServiceImpl implements TaskRelationService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Override
    public int updateTaskPreRelations(Long taskId, List<TaskRelation> taskRelationList) {
        // The check runs before anything is written, so a list that would close a cycle throws and
        // leaves the stored relations as they were. The count comes from replacePreRelations.
        checkNoCycle(taskId, taskRelationList);
        return starmapServiceFactory.getTaskService().replacePreRelations(taskId, taskRelationList);
    }

    @Override
    public int addTaskPreRelations(Long newTaskId, List<TaskRelation> taskRelationList) {
        // The same check guards adding, so a refused list adds none of its relations, not even the
        // ones that passed.
        checkNoCycle(newTaskId, taskRelationList);
        return starmapServiceFactory.getTaskService().addPreRelations(newTaskId, taskRelationList);
    }

    @Override
    public List<TaskRelation> listTaskPreRelation(Long taskId) {
        return starmapServiceFactory.getTaskService().listPreRelations(taskId);
    }

    @Override
    public List<TaskRelation> listTaskPostRelation(Long taskId) {
        return starmapServiceFactory.getTaskService().listPostRelations(taskId);
    }

    @Override
    public void deleteRelationsByTaskId(Long taskId) {
        starmapServiceFactory.getTaskService().deleteRelationsByTaskId(taskId);
    }

    @Override
    public List<Long> listPreTaskIds(Long taskId) {
        return starmapServiceFactory.getTaskService().listPreTaskIds(taskId);
    }

    @Override
    public List<Long> listPostTaskIds(Long taskId) {
        return starmapServiceFactory.getTaskService().listPostTaskIds(taskId);
    }

    @Override
    public List<TaskRelation> listRelationByTaskIds(List<Long> taskIds) {
        return starmapServiceFactory.getTaskService().listRelationsByTaskIds(taskIds);
    }

    /**
     * An upstream task that the task itself reaches downstream would close a cycle.
     */
    private void checkNoCycle(Long taskId, List<TaskRelation> preRelations) {
        // Each relation gets its own full walk from the task, so the cost is the list size times
        // the graph walked. An empty list passes without any walk.
        for (TaskRelation relation : preRelations) {
            AtomicBoolean reached = new AtomicBoolean();
            new DirectedTaskIterator(taskId, starmapServiceFactory.getTaskService()).forEachTask(id -> {
                // The flag can only go from false to true, so a later id cannot clear a match; the
                // lambda needs AtomicBoolean because it cannot assign a local. Objects.equals
                // makes a null preId match nothing. For task 5 and relation preId 9, a walk
                // yielding 7 and then 9 sets the flag at 9, and the method throws "relation 9 -> 5
                // makes a cycle".
                reached.compareAndSet(false, Objects.equals(id, relation.getPreId()));
                return !reached.get();
            });
            if (reached.get()) {
                throw new IllegalArgumentException(String.format("relation %s -> %s makes a cycle", relation.getPreId(), taskId));
            }
        }
    }
}
