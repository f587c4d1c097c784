package com.rallavex.tse.core.model;

/**
 * A call to a worker failed or its worker is gone.
 */
public class RemoteTaskExecuteException extends RuntimeException {

    public RemoteTaskExecuteException(String message) {
        super(message);
    }
}
