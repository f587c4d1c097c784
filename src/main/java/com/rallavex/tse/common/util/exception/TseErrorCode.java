package com.rallavex.tse.common.util.exception;

/**
 * Error codes of the program.
 */
public enum TseErrorCode {
    PROCESS_NOT_EXIST
}
