/*
 * Links a file id to its PatientFile details; both fields are read-only.
 */
package com.fentadex.nutrifi.vo;

public class PatientFileCollection {

    private long fileId;
    private PatientFile file;

    public long getFileId() {
        return fileId;
    }

    public PatientFile getFile() {
        return file;
    }
}
