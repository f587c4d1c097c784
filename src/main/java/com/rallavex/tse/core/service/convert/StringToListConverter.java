package com.rallavex.tse.core.service.convert;

import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;

import java.util.List;

/**
 * Joins a list of Long ids into text and splits it back. Both directions are handed to
 * TaskInstanceConverter.INSTANCE, so the text format and the handling of null depend on that
 * class.
 */
public class StringToListConverter {

    public String idsToString(List<Long> ids) {
        return TaskInstanceConverter.INSTANCE.idsToString(ids);
    }

    public List<Long> stringToIds(String strIds) {
        return TaskInstanceConverter.INSTANCE.stringToIds(strIds);
    }

}
