/*
 * Compiles an Aviator rule expression once in the constructor and checks it by running it against
 * a context filled with placeholder values. The constructor throws if that check run fails or
 * gives a non-Boolean result. After that, match evaluates the compiled expression against a
 * caller's context and turns any failure into false. The static block sets a global Aviator option
 * so that properties missing from a context read as nil instead of raising an error.
 */
package com.rallavex.tse.core.service.resource;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.Options;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEvaluator {

    private static final Logger log = LoggerFactory.getLogger(RuleEvaluator.class);

    private final String evalExpr;

    private final Expression expression;

    static {
        // 初始化 null 值不报错
        AviatorEvaluator.setOption(Options.NIL_WHEN_PROPERTY_NOT_FOUND, true);
    }

    public RuleEvaluator(String evalExpr) {
        this.evalExpr = evalExpr;
        // A syntax error is thrown here by compile, before verify runs, so it reaches the caller
        // as Aviator's own exception rather than verify's IllegalArgumentException.
        this.expression = AviatorEvaluator.compile(evalExpr);
        verify();
    }

    public String getEvalExpr() {
        return evalExpr;
    }

    private void verify() {
        try {
            // 用一组空值上下文试执行表达式，校验其能执行且返回布尔值
            Map<String, Object> context = new HashMap<>(1);
            Map<String, Object> taskCtx = new HashMap<>();
            taskCtx.put("id", 0);
            taskCtx.put("workspaceId", "");
            taskCtx.put("guid", "");
            taskCtx.put("type", "");
            context.put("task", taskCtx);
            context.put("datasetGuid", "");
            context.put("datasetOwner", "");
            context.put("dataspaceId", "");
            // The placeholder values are id 0 and empty strings, so a comparison against them
            // usually just yields false, which passes because only the result type is checked.
            Object result = expression.execute(context);
            if (!(result instanceof Boolean)) {
                throw new IllegalArgumentException("表达式错误，返回值不是布尔类型");
            }
        } catch (IllegalArgumentException e) {
            // This is rethrown as is so the non-Boolean message is not rewrapped as the generic
            // invalid-expression error below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("表达式不合法", e);
        }
    }

    boolean match(Map<String, Object> context) {
        try {
            // A non-Boolean result throws ClassCastException and a null result fails on unboxing;
            // both happen inside the try and so return false.
            return (Boolean) expression.execute(context);
        } catch (Exception e) {
            log.info("规则表达式执行错误");
            return false;
        }
    }
}
