package com.rallavex.tse.core.service.query;

import lombok.Data;

/**
 * Filter of the resource file list; a null field does not filter.
 */
@Data
public class PagerResourceQuery {

    private String tenantId;

    /**
     * A fragment of the file name.
     */
    private String name;
}
