package com.ixsadex.apollo.common.error;

/**
 * A kind of error, named by its component and a code within it, with a message for people.
 */
public class ErrorType {
    private String component;
    private int code;
    private String message;

    public ErrorType() {
    }

    public ErrorType(String component, int code, String message) {
        this.component = component;
        this.code = code;
        this.message = message;
    }

    public static ErrorType register(String component, int code, String message) {
        return new ErrorType(component, code, message);
    }

    public String getComponent() {
        return component;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return component + "-" + code + ": " + message;
    }
}
