/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.config;

import com.rallavex.starmap.service.mapper.TaskMapper;
import com.rallavex.starmap.service.mapper.TaskProcessMapper;
import com.rallavex.starmap.service.mapper.TaskRelationMapper;

import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class StarmapSessionFactory {
    @Resource
    private PlatformTransactionManager transactionManager;
    @Resource
    private TaskProcessMapper taskProcessMapper;
    @Resource
    private TaskMapper taskMapper;
    @Resource
    private TaskRelationMapper taskRelationMapper;

    /** Runs the work in one transaction; it is rolled back when the work throws. */
    public int useTransaction(Function<StarmapSession, Integer> work) {
        StarmapSession session = new StarmapSession(taskProcessMapper, taskMapper, taskRelationMapper);
        return new TransactionTemplate(transactionManager).execute(status -> work.apply(session));
    }
}
