/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static <T> T toObject(String text, Class<T> type) {
        return StringUtils.isEmpty(text) ? null : JSON.parseObject(text, type);
    }

    public static String toString(Object obj) {
        return obj == null ? null : JSON.toJSONString(obj);
    }
}
