package com.fentadex.nutrifi.vo;

public class ServingSizeVO {

    private String size;
    private double quantity;
    private String measure;

    public String getSize() {
        return size;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getMeasure() {
        return measure;
    }
}
