/*
 * Groups diary entries under one shared timeConsumed value; a list missing from the input
 * deserialises as null, not empty.
 */
package com.fentadex.nutrifi.vo;

import java.util.ArrayList;

public class GroupNutritionDiaryVO {

    private long timeConsumed;
    private ArrayList<NutritionDiaryVO> diaryList;

    public long getTimeConsumed() {
        return timeConsumed;
    }

    public ArrayList<NutritionDiaryVO> getDiaryList() {
        return diaryList;
    }
}
