package com.obralix.callrecorder.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Entries shown under one date label. The list starts empty, so getAllContacts is non-null unless
 * null is passed in.
 */
public class GroupContactInfo implements Serializable {
    private static final long serialVersionUID = -6987914754227291644L;
    private ArrayList<ContactInfo> allContacts = new ArrayList<>() ;
    private String dateName;

    public GroupContactInfo() {
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public GroupContactInfo(ArrayList<ContactInfo> allContacts, String dateName) {
        this.allContacts = allContacts;
        this.dateName = dateName;
    }

    public ArrayList<ContactInfo> getAllContacts() {
        return allContacts;
    }

    public String getDateName() {
        return dateName;
    }

    public void setAllContacts(ArrayList<ContactInfo> allContacts) {
        this.allContacts = allContacts;
    }

    public void setDateName(String dateName) {
        this.dateName = dateName;
    }
}
