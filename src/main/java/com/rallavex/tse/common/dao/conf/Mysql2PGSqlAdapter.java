package com.rallavex.tse.common.dao.conf;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Signature;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Turns the program's MySQL SQL into PostgreSQL's when tse.db.type is postgresql. MySQL compares
 * text in LIKE without case, as PostgreSQL's ILIKE does.
 */
@Component
@ConditionalOnProperty(name = "tse.db.type", havingValue = "postgresql")
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class Mysql2PGSqlAdapter extends MysqlSqlAdapter {

    private static final Pattern LIKE = Pattern.compile("\\sLIKE\\s", Pattern.CASE_INSENSITIVE);

    @Override
    public String rewrite(String sql) {
        return LIKE.matcher(super.rewrite(sql)).replaceAll(" ILIKE ");
    }
}
