/*
 * Wraps an answer in one envelope. Callers build it through the two factories, which set the
 * success flag and fill either the data or the error pair.
 */
package com.rallavex.tse.core.model;

import lombok.Data;

/**
 * The body of an HTTP answer between master and workers.
 */
@Data
public class RestResult<T> {

    private boolean success;

    private T data;

    private String errorCode;

    private String errorMsg;

    public static <T> RestResult<T> success(T data) {
        RestResult<T> result = new RestResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    /**
     * The data stays null here, so a reader must check success before reading data.
     */
    public static <T> RestResult<T> failed(String errorCode, String errorMsg) {
        RestResult<T> result = new RestResult<>();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setErrorMsg(errorMsg);
        return result;
    }
}
