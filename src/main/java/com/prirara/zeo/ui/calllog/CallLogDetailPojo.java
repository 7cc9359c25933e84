package com.prirara.zeo.ui.calllog;

/**
 * One call of a number, as the detail sheet lists it.
 */
public class CallLogDetailPojo {

    private String contactNo;
    private String contactName;
    private String spokenTime;
    private String time;

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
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
