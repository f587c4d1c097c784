/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Walks from a task down its successors, each task once; below a task only when the function says true. */
public class DirectedTaskIterator {
    private final Long taskId;
    private final TaskServiceAdapter adapter;

    public DirectedTaskIterator(Long taskId, TaskServiceAdapter adapter) {
        this.taskId = taskId;
        this.adapter = adapter;
    }

    public void forEachTask(Function<Long, Boolean> function) {
        Set<Long> visited = new HashSet<>();
        Deque<Long> pending = new ArrayDeque<>();
        pending.add(taskId);
        while (!pending.isEmpty()) {
            Long current = pending.poll();
            if (visited.add(current) && Boolean.TRUE.equals(function.apply(current))) {
                pending.addAll(adapter.listPostTaskIds(current));
            }
        }
    }
}
