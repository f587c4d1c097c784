/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.config;

import com.rallavex.starmap.service.mapper.TaskMapper;
import com.rallavex.starmap.service.mapper.TaskProcessMapper;
import com.rallavex.starmap.service.mapper.TaskRelationMapper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The mappers a unit of work uses; they join the transaction that is open. */
@Getter
@AllArgsConstructor
public class StarmapSession {
    private final TaskProcessMapper taskProcessMapper;
    private final TaskMapper taskMapper;
    private final TaskRelationMapper taskRelationMapper;
}
