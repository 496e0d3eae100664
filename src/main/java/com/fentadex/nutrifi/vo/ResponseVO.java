/*
 * Result object with a numeric code, message text and optional payloads: the account's users, a
 * version date, a label dictionary, schema attributes and a default registration id. Any payload
 * absent from the input stays null.
 */
package com.fentadex.nutrifi.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ResponseVO {

    private long code;
    private String response;
    private ArrayList<PatientUserVO> patientUserVO;
    private Date version;
    /**
     * HashMap and ArrayList match the parameter types of ComplexPreferences.putKey and
     * SchemaDatabaseHandler.insertSchemaDataInDB, so these values pass straight through.
     */
    private HashMap<String,String> labelDictionary;
    private ArrayList<RecordSchemaAttributes> schemaAttributeList;
    private String defaultRegId;

    public long getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    public ArrayList<PatientUserVO> getPatientUserVO() {
        return patientUserVO;
    }

    public Date getVersion() {
        return version;
    }

    public HashMap<String,String> getLabelDictionary() {
        return labelDictionary;
    }

    public ArrayList<RecordSchemaAttributes> getSchemaAttributeList() {
        return schemaAttributeList;
    }

    public String getDefaultRegId() {
        return defaultRegId;
    }
}
