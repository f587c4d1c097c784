/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

import com.rallavex.starmap.common.exception.StarmapException;

public class AssertUtils {

    public static void notNull(Object obj, Enum<?> code) throws StarmapException {
        if (obj == null) {
            throw new StarmapException(code.name(), "not exist");
        }
    }

    public static void checkIsTrue(boolean expression, Enum<?> code, String msg) throws StarmapException {
        if (!expression) {
            throw new StarmapException(code.name(), msg);
        }
    }
}
