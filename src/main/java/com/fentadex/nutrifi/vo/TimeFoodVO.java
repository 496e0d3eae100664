/*
 * One food of a NutritionTimePlanVO slot, with its servings count and serving size; the food
 * itself is a nested FoodVO.
 */
package com.fentadex.nutrifi.vo;

public class TimeFoodVO {

    private FoodVO food;
    private double noOfServings;
    private ServingSizeVO servingSize;

    public FoodVO getFood() {
        return food;
    }

    public double getNoOfServings() {
        return noOfServings;
    }

    public ServingSizeVO getServingSize() {
        return servingSize;
    }
}
