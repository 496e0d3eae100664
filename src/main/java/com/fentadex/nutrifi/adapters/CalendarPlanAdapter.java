/*
 * Fills a list with one row per planned meal time, showing the planned time, an optional
 * description and two multi-line blocks that pair each planned food's name with its serving
 * details. Rows are recycled through a DataHolder kept in the row's tag, and each bind starts a
 * push-up animation on the row.
 */
package com.fentadex.nutrifi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.vo.NutritionTimePlanVO;
import com.fentadex.nutrifi.vo.TimeFoodVO;
import com.fentadex.vipulverma.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter used to show patient diet
 */
public class CalendarPlanAdapter extends BaseAdapter {

    Context mContext;
    DataHolder mDataHolder;
    /**
     * Kept as the caller's list, not a copy; getCount, getItem and getView all read it directly.
     */
    ArrayList<NutritionTimePlanVO> data;
    Calendar calendar;
    String day;
    long patientId;

    public CalendarPlanAdapter(Context activity, ArrayList<NutritionTimePlanVO> data, String day, Calendar calendar, long patientId) {
        mContext = activity;
        this.data = data;
        this.calendar = calendar;
        this.day = day;
        this.patientId = patientId;
    }

    public int getCount() {
        return data.size();
    }

    public NutritionTimePlanVO getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's four TextViews so a recycled row does not look them up again.
     */
    static class DataHolder {

        TextView time;
        TextView timeDesc;
        TextView rc_food_item;
        TextView rc_food_item_details;
    }

    /**
     * Reuses convertView and its tagged holder when one is passed, otherwise inflates the row and
     * tags a new holder, then binds the plan entry at this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        mDataHolder = new DataHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.calendar_row_view_v3, parent, false);

            mDataHolder.time = convertView.findViewById(R.id.time);
            mDataHolder.timeDesc = convertView.findViewById(R.id.timeDesc);
            mDataHolder.rc_food_item = convertView.findViewById(R.id.rc_food_item);
            mDataHolder.rc_food_item_details = convertView.findViewById(R.id.rc_food_item_details);

            convertView.setTag(mDataHolder);
        } else {
            mDataHolder = (DataHolder) convertView.getTag();
        }

        NutritionTimePlanVO timePlanVO = data.get(position);
        // "hh:mm a" pads the hour with a zero, e.g. 09:05 AM.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        // This local Calendar hides the field of the same name; it only turns the
        // epoch-millisecond timestamp into a Date for the formatter.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timePlanVO.getTimeConsumedTimeStamp());
        mDataHolder.time.setText(sdf.format(calendar.getTime()));
        //show the time description if there is one
        if (!TextUtils.isEmpty(timePlanVO.getTimeConsumedDescription())) {
            mDataHolder.timeDesc.setText(timePlanVO.getTimeConsumedDescription());
        } else {
            // The description is cleared when absent, since a recycled row would otherwise keep
            // the text of the entry it showed before.
            mDataHolder.timeDesc.setText("");
        }

        String foodNameStr = "";
        String foodDetailsStr = "";
        List<TimeFoodVO> timeFoodVOList = timePlanVO.getTimeFoods();
        // Each planned food adds one newline-led line to both strings, so names and details stay
        // aligned line by line; an empty list leaves both texts blank.
        for (TimeFoodVO timeFoodVO : timeFoodVOList) {
            // The name gets a leading space and is cut to 25 characters; getFood and
            // getServingSize must be non-null for every planned food.
            String foodName = "\n" + AppUtil.truncateString(" " + timeFoodVO.getFood().getFoodName(), 25);
            foodNameStr = foodNameStr + foodName;

            // Details read as servings, size, then quantity and measure in brackets, e.g. 1 bowl
            // (200 g), cut to 30 characters.
            String foodDetails = "\n" + AppUtil.truncateString(timeFoodVO.getNoOfServings() + " " + timeFoodVO.getServingSize().getSize()
                    + " (" + timeFoodVO.getServingSize().getQuantity() + " " + timeFoodVO.getServingSize().getMeasure() + ")", 30);
            foodDetailsStr = foodDetailsStr + foodDetails;
        }
        mDataHolder.rc_food_item.setText(foodNameStr);
        mDataHolder.rc_food_item_details.setText(foodDetailsStr);
        // A fresh animation is loaded on every bind, tinted and set to 500 ms, so rows animate
        // again whenever they are rebound while scrolling.
        Animation flipAnimation = AnimationUtils.loadAnimation
                (mContext, R.anim.push_up_in);
        flipAnimation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.fentadex_blue));
        flipAnimation.setDuration(500);

        convertView.startAnimation(flipAnimation);
        return convertView;
    }
}
