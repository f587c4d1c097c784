/*
 * Swaps the bound SQL for a rewritten form before the statement is prepared. The subclasses
 * declare the intercepted prepare signature and are each enabled for one database type. rewrite is
 * the hook: here it turns DATE_FORMAT calls into TO_CHAR, and a subclass may further process its
 * output.
 */
package com.rallavex.tse.common.dao.conf;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;

/**
 * Rewrites the MySQL-only syntax of the program's SQL before a statement is prepared: MySQL's
 * DATE_FORMAT becomes TO_CHAR, which PostgreSQL and DM share.
 */
public abstract class MysqlSqlAdapter implements Interceptor {

    /**
     * The first argument may hold no comma or parenthesis, so a call such as DATE_FORMAT(NOW(),
     * ...) is left unchanged.
     */
    private static final Pattern DATE_FORMAT = Pattern.compile("DATE_FORMAT\\(([^,()]+),\\s*'([^']*)'\\)", Pattern.CASE_INSENSITIVE);

    /**
     * The replacements contain no percent sign, so one code's output is never rewritten by a later
     * code.
     */
    private static final String[][] FORMATS = {{"%Y", "YYYY"}, {"%m", "MM"}, {"%d", "DD"}, {"%H", "HH24"}, {"%i", "MI"}, {"%s", "SS"}};

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        PluginUtils.MPBoundSql boundSql = PluginUtils.mpBoundSql(((StatementHandler) invocation.getTarget()).getBoundSql());
        // This must happen before proceed, which prepares the statement from this SQL.
        boundSql.sql(rewrite(boundSql.sql()));
        return invocation.proceed();
    }

    /**
     * DATE_FORMAT(start_time, '%Y-%m-%d %H') becomes TO_CHAR(start_time, 'YYYY-MM-DD HH24').
     */
    public String rewrite(String sql) {
        Matcher matcher = DATE_FORMAT.matcher(sql);
        StringBuffer rewritten = new StringBuffer();
        while (matcher.find()) {
            String format = matcher.group(2);
            for (String[] pair : FORMATS) {
                format = format.replace(pair[0], pair[1]);
            }
            // quoteReplacement keeps any $ or backslash in the column expression literal.
            matcher.appendReplacement(rewritten, Matcher.quoteReplacement("TO_CHAR(" + matcher.group(1) + ", '" + format + "')"));
        }
        return matcher.appendTail(rewritten).toString();
    }
}
