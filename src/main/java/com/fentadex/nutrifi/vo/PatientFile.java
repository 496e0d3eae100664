/*
 * Holds only a file's content type, as given by deserialisation.
 */
package com.fentadex.nutrifi.vo;

public class PatientFile {

    private String contentType;

    public String getContentType() {
        return contentType;
    }
}
