package com.rallavex.tse.core.service.convert;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import org.springframework.util.StringUtils;

/**
 * Turns text into a fastjson JSONObject and back. The mappers use it to store JSON fields as text
 * columns, and null comes back for missing input in both directions.
 */
public class StringToJSONConverter {
    public JSONObject stringToJson(String params) {
        // Text made only of spaces still has length, so it reaches the parser instead of giving
        // null.
        if (StringUtils.hasLength(params)) {
            return JSONObject.parseObject(params);
        }

        return null;
    }

    public String jsonToString(JSONObject params) {
        if (Objects.nonNull(params)) {
            return params.toJSONString();
        }

        return null;
    }
}
