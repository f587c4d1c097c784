/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

/** How one run of a task ended; HANG_UP means it still runs and is checked later. */
public enum TaskExeStatus {
    SUCCESS, FAILED, STOPPED, HANG_UP, DISCARDED, NO_EXECUTED
}
