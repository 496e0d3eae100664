/*
 * One attribute of a record schema; SchemaDatabaseHandler stores its key, label and unit under the
 * record type.
 */
package com.fentadex.nutrifi.vo;

public class RecordSchemaAttributes {

    private String attributeKey;
    private String label;
    private String unit;

    public String getAttributeKey() {
        return attributeKey;
    }

    public String getLabel() {
        return label;
    }

    public String getUnit() {
        return unit;
    }
}
