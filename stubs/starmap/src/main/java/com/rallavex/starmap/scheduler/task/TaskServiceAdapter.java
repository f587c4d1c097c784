/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import java.util.List;

/** What the scheduler reads of the task graph. */
public interface TaskServiceAdapter {
    List<Long> listPostTaskIds(Long taskId);
}
