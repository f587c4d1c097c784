/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process.command;

public enum CommandType {
    RUN_PROCESS, RECOVER_PROCESS_INSTANCE
}
