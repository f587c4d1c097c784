/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.exception;

public enum ServiceErrorCode {
    TASK_PROCESS_NOT_EXIST, TASK_PROCESS_ONLINE
}
