/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.model.convert;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Process instance ids are stored as comma separated text; none is the empty text. */
public class TaskInstanceConverter {
    public static final TaskInstanceConverter INSTANCE = new TaskInstanceConverter();

    public String idsToString(List<Long> ids) {
        return ids == null ? "" : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public List<Long> stringToIds(String text) {
        if (text == null || text.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(text.split(",")).map(Long::valueOf).collect(Collectors.toList());
    }
}
