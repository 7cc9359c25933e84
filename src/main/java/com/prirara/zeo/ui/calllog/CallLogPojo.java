/*
 * Plain holder for one history row, filled through setters and read by the list adapters. Every
 * value, the call count and the times included, is kept as display text rather than as a number.
 */
package com.prirara.zeo.ui.calllog;

/**
 * One row of the call history: a number with its call count and total time, or one call of it.
 */
public class CallLogPojo {

    private String contactNo;
    /**
     * Has a setter but no getter, so it is only stored.
     */
    private String contactType;
    private String noOfTimes;
    private String contactName;
    /**
     * The duration text the rows show, either one call's or a number's total.
     */
    private String spokenTime;
    private String time;

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getNoOfTimes() {
        return noOfTimes;
    }

    public void setNoOfTimes(String noOfTimes) {
        this.noOfTimes = noOfTimes;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getSpokenTime() {
        return spokenTime;
    }

    public void setSpokenTime(String spokenTime) {
        this.spokenTime = spokenTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
