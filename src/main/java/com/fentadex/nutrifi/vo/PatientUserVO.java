/*
 * One user of the account; DatabaseHandler.insertUsers stores its three fields as one row of the
 * users table.
 */
package com.fentadex.nutrifi.vo;

public class PatientUserVO {

    private long patientId;
    private long userProfileId;
    private String userName;

    public long getPatientId() {
        return patientId;
    }

    public long getUserProfileId() {
        return userProfileId;
    }

    public String getUserName() {
        return userName;
    }
}
