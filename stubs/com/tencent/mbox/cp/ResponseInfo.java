package com.tencent.mbox.cp;

/**
 * Stand-in for a reply of the phone's social-game library (MBox), which is not available. Code 0
 * means success; the message carries the reply text.
 */
public class ResponseInfo {
    private int code;
    private String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
