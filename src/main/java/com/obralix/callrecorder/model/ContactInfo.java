package com.obralix.callrecorder.model;

import android.util.Log;

import java.io.Serializable;

/**
 * One recorded call as stored and listed by the app. Equality and the hash code depend only on
 * recordPath, so two entries for the same file compare equal whatever their other fields hold.
 */
public class ContactInfo implements Serializable {
    private int id;
    private String name;
    private String phone_number;

    public boolean isRecoding() {
        return isRecoding;
    }

    public void setRecoding(boolean recoding) {
        isRecoding = recoding;
    }

    private boolean isRecoding;
    private int important;
    private String date;

    private String recordPath;

    private int phoneState;
    private int exclude;
    private String fileName;
    private int fileSize;
    private int callType;
    private String time;
    private long timeInMilis ;

    public ContactInfo() {
    }

    /**
     * timeInMilis is taken as a full long, like the setter's.
     */
    public ContactInfo(int id, String name, String phone_number, boolean isRecoding, int important, String date, String recordPath, int phoneState, int exclude, String fileName, int fileSize, int callType, String time, long timeInMilis) {
        this.id = id;
        this.name = name;
        this.phone_number = phone_number;
        this.isRecoding = isRecoding;
        this.important = important;
        this.date = date;
        this.recordPath = recordPath;
        this.phoneState = phoneState;
        this.exclude = exclude;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.callType = callType;
        this.time = time;
        this.timeInMilis = timeInMilis;
    }
    /**
     * makeOutputFile stores callType as 0 for incoming and 1 for outgoing, which matches the
     * ordinals of these constants.
     */
    public enum CALL_TYPE{
        INCOMMING_CALL,
        OUTGOING_CALL

    }
    @Override
    public boolean equals(Object o) {
        Log.d("equals", "call");
        // This needs an exact class match, so a subclass instance never equals a ContactInfo, and
        // the reverse is also true.
        if (o == null || (o.getClass() != this.getClass()))
            return false;
        ContactInfo ci = (ContactInfo) o;
        // This throws NullPointerException when this entry has no recordPath. A null path on the
        // other entry just gives false.
        return this.getRecordPath().equals(ci.getRecordPath());
    }

    @Override
    public int hashCode() {
        return recordPath == null ? 0 : recordPath.hashCode();
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phone_number = phoneNumber;
    }

    public int getImportant() {
        return important;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public int getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(int phoneState) {
        this.phoneState = phoneState;
    }

    public int getExclude() {
        return exclude;
    }

    public void setExclude(int exclude) {
        this.exclude = exclude;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimeInMilis() {
        return timeInMilis;
    }

    public void setTimeInMilis(long timeInMilis) {
        this.timeInMilis = timeInMilis;
    }
}
