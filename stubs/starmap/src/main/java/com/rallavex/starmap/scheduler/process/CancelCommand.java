/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process;

import lombok.Data;

@Data
public class CancelCommand {
    private Long processInstanceId;
    private String operator;
}
