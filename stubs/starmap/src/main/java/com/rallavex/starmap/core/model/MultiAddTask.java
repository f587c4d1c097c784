/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** Several tasks added at once, named by alias; relations name both ends by alias. */
@Data
public class MultiAddTask implements Serializable {
    private Map<String, Task> tasks = new LinkedHashMap<>();
    private List<AliasRelation> relations;

    @Data
    public static class AliasRelation implements Serializable {
        private String preAlias;
        private String postAlias;
    }
}
