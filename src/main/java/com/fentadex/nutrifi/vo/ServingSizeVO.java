/*
 * A serving's size, quantity and measure, all kept as strings, so callers parse any numbers
 * themselves.
 */
package com.fentadex.nutrifi.vo;

public class ServingSizeVO {

    private String size;
    private String quantity;
    private String measure;

    public String getSize() {
        return size;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getMeasure() {
        return measure;
    }
}
