/*
 * Guard checks that throw IllegalArgumentException with the given message when the condition
 * fails, and otherwise return without effect.
 */
package com.rallavex.tse.common.util;

import com.rallavex.tse.common.util.exception.TseErrorCode;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public class Assert {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The message is prefixed with the code name, e.g. "PROCESS_NOT_EXIST: process not exist".
     */
    public static void notNull(Object object, TseErrorCode code, String message) {
        if (object == null) {
            // code.name() is evaluated only here, so a null code gives a NullPointerException
            // instead.
            throw new IllegalArgumentException(code.name() + ": " + message);
        }
    }

    public static void isNull(Object object, String message) {
        if (object != null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * For example, isTrue(list.size() > 0, msg) throws when the list is empty.
     */
    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
