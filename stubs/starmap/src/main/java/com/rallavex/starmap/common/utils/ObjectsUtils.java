/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ObjectsUtils {

    /** Sets the value from the supplier only when the getter gives null. */
    public static <T> void putIfAbsent(Supplier<T> getter, Consumer<T> setter, Supplier<T> supplier) {
        if (getter.get() == null) {
            setter.accept(supplier.get());
        }
    }
}
