/*
 * One diary entry: a food name, a count of servings that may be fractional, and the serving size
 * used.
 */
package com.fentadex.nutrifi.vo;

public class NutritionDiaryVO {

    private String foodName;
    private double noOfServings;
    private ServingSizeVO servingSize;

    public String getFoodName() {
        return foodName;
    }

    public double getNoOfServings() {
        return noOfServings;
    }

    public ServingSizeVO getServingSize() {
        return servingSize;
    }
}
