/*
 * Pairs a timestamp and its description with the TimeFoodVO entries listed for it; all fields are
 * read-only and set by deserialisation.
 */
package com.fentadex.nutrifi.vo;

import java.util.List;

public class NutritionTimePlanVO {

    private long timeConsumedTimeStamp;
    private String timeConsumedDescription;
    private List<TimeFoodVO> timeFoods;

    public long getTimeConsumedTimeStamp() {
        return timeConsumedTimeStamp;
    }

    public String getTimeConsumedDescription() {
        return timeConsumedDescription;
    }

    public List<TimeFoodVO> getTimeFoods() {
        return timeFoods;
    }
}
