package com.rallavex.tse.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to object and back, with fastjson.
 */
public class JsonUtils {

    /**
     * Null or empty text gives null.
     */
    public static <T> T toObject(String text, Class<T> type) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, type);
    }

    /**
     * Null gives null rather than the text "null".
     */
    public static String toString(Object object) {
        if (object == null) {
            return null;
        }
        return JSON.toJSONString(object);
    }
}
