package com.rallavex.tse.common.dao.conf;

import java.sql.Connection;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Signature;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Turns the program's MySQL SQL into DM's when tse.db.type is dm.
 */
@Component
@ConditionalOnProperty(name = "tse.db.type", havingValue = "dm")
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class Mysql2DMSqlAdapter extends MysqlSqlAdapter {
}
