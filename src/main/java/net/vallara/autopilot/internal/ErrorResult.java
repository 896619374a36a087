/*
 * Holds an error code and message and renders them, with any extra key-value pairs, as a readable
 * log string.
 */
package net.vallara.autopilot.internal;

import java.util.Map;

public class ErrorResult {
    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public ErrorResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // E.g. code 404 and message "x" give "ErrorCode:[404] ErrorMessage:[x]", and each extra
        // follows on its own line as Key:[k]--->[v].
        StringBuilder builder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> e: extras.entrySet()) {
                builder.append("\nKey:[");
                builder.append(e.getKey());
                builder.append("]--->[");
                builder.append(e.getValue());
                builder.append("]");
            }
        }
        return builder.toString();
    }
}
