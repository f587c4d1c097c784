/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process.command;

import java.util.Map;

import lombok.Data;

@Data
public class RecoverProcessParam {
    private Long processInstanceId;
    /** when not empty, they replace the params of the run */
    private Map<String, Object> params;
}
