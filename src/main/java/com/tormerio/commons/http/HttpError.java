/*
 * Carries the response code known when a request failed, -1 if none had arrived, and the exception
 * text.
 */
package com.tormerio.commons.http;

/**
 * Why an HTTP request got no response.
 */
public class HttpError {
    private final int code;
    private final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpError{code=" + code + ", message=" + message + "}";
    }
}
