/*
 * One chat message with its creation date, a flag for whether the patient sent it, and the ids of
 * a file and of a patient file collection.
 */
package com.fentadex.nutrifi.vo;

import java.util.Date;

public class PatientChat {

    private String message;
    private Date dateCreated;
    private boolean isPatient;
    private long fileId;
    private long patientFileCollectionId;

    public String getMessage() {
        return message;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public boolean isPatient() {
        return isPatient;
    }

    public long getFileId() {
        return fileId;
    }

    public long getPatientFileCollectionId() {
        return patientFileCollectionId;
    }
}
