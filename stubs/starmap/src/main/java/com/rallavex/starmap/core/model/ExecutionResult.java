/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class ExecutionResult implements Serializable {
    private TaskExeStatus taskExeStatus;
    private Object result;
    private String errorMsg;
    private boolean shouldCallback;
    private int callbackDelaySecond;

    public static Builder success() {
        return new Builder(TaskExeStatus.SUCCESS);
    }

    public static Builder failed() {
        return new Builder(TaskExeStatus.FAILED);
    }

    public static Builder stopped() {
        return new Builder(TaskExeStatus.STOPPED);
    }

    public static Builder hangUp() {
        return new Builder(TaskExeStatus.HANG_UP);
    }

    public static Builder discarded() {
        return new Builder(TaskExeStatus.DISCARDED);
    }

    public static class Builder {
        private final ExecutionResult executionResult = new ExecutionResult();

        private Builder(TaskExeStatus status) {
            executionResult.setTaskExeStatus(status);
        }

        public Builder errorMsg(String errorMsg) {
            executionResult.setErrorMsg(errorMsg);
            return this;
        }

        public Builder result(Object result) {
            executionResult.setResult(result);
            return this;
        }

        public Builder shouldCallback(boolean shouldCallback, int delaySecond) {
            executionResult.setShouldCallback(shouldCallback);
            executionResult.setCallbackDelaySecond(delaySecond);
            return this;
        }

        public ExecutionResult build() {
            return executionResult;
        }
    }
}
