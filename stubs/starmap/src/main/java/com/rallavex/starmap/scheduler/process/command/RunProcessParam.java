/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process.command;

import java.util.Map;

import lombok.Data;

@Data
public class RunProcessParam {
    private Long processId;
    /** the params every task of the run carries */
    private Map<String, Object> params;
}
