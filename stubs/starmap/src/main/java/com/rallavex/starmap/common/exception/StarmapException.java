/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.exception;

public class StarmapException extends Exception {
    private final String code;

    public StarmapException(String code, String message) {
        super(code + ": " + message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
