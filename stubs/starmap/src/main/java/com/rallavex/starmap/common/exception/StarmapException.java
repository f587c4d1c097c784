/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.exception;

public class StarmapException extends Exception {
    public StarmapException(String code, String message) {
        super(code + ": " + message);
    }
}
