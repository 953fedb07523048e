/*
 * Holds a call's number, recording path and display name plus the commingCall flag as plain
 * fields; each getter and setter passes its value through unchanged, with no checks.
 */
package com.obralix.callrecorder.model;

/**
 * The call whose recording just finished, kept as JSON in preferences for the after-call dialog.
 */
public class CallRecordObj {
    private String number;
    private String path;
    private String name;
    /**
     * A primitive, so it reads false until setCommingCall is called, while the three strings start
     * as null.
     */
    private boolean commingCall;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCommingCall() {
        return commingCall;
    }

    public void setCommingCall(boolean commingCall) {
        this.commingCall = commingCall;
    }
}
