/*
 * Carries the outcome of a plugin call: a status stored as its enum ordinal, a message, the
 * callback id it answers and a keep-callback flag. The status-only constructor fills the message
 * from StatusMessages, and the message-only constructor reports OK.
 */
package com.caldanor.igm.core;

public class PluginResult {

    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION, MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, PARAMS_EXCEPTION, ERROR
    }

    /**
     * This array is indexed by Status ordinal, so its 11 entries must stay in the same order as
     * the enum.
     */
    public static String[] StatusMessages = new String[]{
            "No result", "OK", "Class not found", "Illegal access",
            "Instantiation error", "Malformed url", "IO error",
            "Invalid action", "JSON error", "Params error", "Error"
    };

    private final int status;
    private String message;
    private boolean keepCallback = false;
    private String callbackId;

    public PluginResult(Status status, String message, String callbackId) {
        this.status = status.ordinal();
        if (message != null) {
            // The regex matches the literal characters backslash, r, backslash, n, so an escaped
            // "a\r\nb" becomes two lines. A null message stays null.
            this.message = message.replaceAll("\\\\r\\\\n", "\n");
        }
        this.callbackId = callbackId;
    }

    public PluginResult(Status status, String callbackId) {
        this(status, StatusMessages[status.ordinal()], callbackId);
    }


    /**
     * Constructor for success with result data.
     *
     * @param message     result message
     * @param callbackId  callbackId
     */
    public PluginResult(String message, String callbackId) {
        this(Status.OK, message, callbackId);
    }


    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public String getCallbackId() {

        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public String toString() {
        // Example output: callbackId:7,status:1,message:OK,keepCallback:false.
        return new StringBuffer().append("callbackId:").append(this.callbackId).append(",").append("status:")
                .append(this.status).append(",message:").append(this.message).append(",keepCallback:")
                .append(this.keepCallback).toString();
    }

}
