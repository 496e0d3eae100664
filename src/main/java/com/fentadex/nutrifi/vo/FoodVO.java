/*
 * Read-only food record whose name is filled only by reflection-based deserialisation.
 */
package com.fentadex.nutrifi.vo;

public class FoodVO {

    private String foodName;

    public String getFoodName() {
        return foodName;
    }
}
