/*
 * Fills a list with one row per consumed-food group, showing the time the group was eaten and two
 * multi-line blocks: food names and serving details for each diary entry in the group. Rows are
 * recycled through a DataHolder kept in the row's tag. Each bind also starts a push-up animation
 * on the row.
 */
package com.fentadex.nutrifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.vo.GroupNutritionDiaryVO;
import com.fentadex.nutrifi.vo.NutritionDiaryVO;
import com.fentadex.nutrifi.vo.ServingSizeVO;
import com.fentadex.vipulverma.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter used to show patient diet
 */
public class CalendarActualPlanAdapter extends BaseAdapter {

    Context mContext;
    DataHolder mDataHolder;
    /**
     * Kept as the caller's own list, not a copy, so getCount and getItem always read its current
     * contents.
     */
    ArrayList<GroupNutritionDiaryVO> data;

    public CalendarActualPlanAdapter(Context activity, ArrayList<GroupNutritionDiaryVO> data) {
        mContext = activity;
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public GroupNutritionDiaryVO getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's TextViews so a recycled row skips the findViewById lookups; timeDesc is
     * looked up here but never given text in this adapter.
     */
    static class DataHolder {

        TextView time;
        TextView timeDesc;
        TextView rc_food_item;
        TextView rc_food_item_details;
    }

    /**
     * Reuses convertView and its tagged holder when one is passed, otherwise inflates the row and
     * tags a new holder, then fills the views from the group at this position.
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
        GroupNutritionDiaryVO diaryVO = data.get(position);
        // "h:mm a" prints the hour without a leading zero, e.g. 9:05 PM rather than 09:05 PM;
        // getTimeConsumed is read as epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        mDataHolder.time.setText(sdf.format(new Date(diaryVO.getTimeConsumed())));
        String foodNameStr = "";
        String foodDetailsStr = "";
        ArrayList<NutritionDiaryVO> diaryVOList = diaryVO.getDiaryList();
        // Each entry adds one line to both strings, so line n of the names lines up with line n of
        // the details; every line starts with a newline, so both texts begin with an empty line
        // and an empty diary list leaves both blank.
        for (NutritionDiaryVO diaryItem : diaryVOList) {
            // Each name gets a leading space and is cut to 25 characters by
            // AppUtil.truncateString, while details are cut to 30.
            String foodName = "\n" + AppUtil.truncateString(" " + diaryItem.getFoodName(), 25);
            foodNameStr = foodNameStr + foodName;

            ServingSizeVO servingSizeVO = diaryItem.getServingSize();
            // Details read as servings, size, then quantity and measure in brackets, e.g. 2 cup
            // (240 ml).
            String foodDetails = "\n" + AppUtil.truncateString(diaryItem.getNoOfServings() + " " + servingSizeVO.getSize()
                    + " (" + servingSizeVO.getQuantity() + " " + servingSizeVO.getMeasure() + ")", 30);
            foodDetailsStr = foodDetailsStr + foodDetails;
        }
        mDataHolder.rc_food_item.setText(foodNameStr);
        mDataHolder.rc_food_item_details.setText(foodDetailsStr);
        // A fresh animation is loaded on every bind, tinted and set to 500 ms, so a row animates
        // again each time it is bound, scrolling included.
        Animation flipAnimation = AnimationUtils.loadAnimation
                (mContext, R.anim.push_up_in);
        flipAnimation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.fentadex_blue));
        flipAnimation.setDuration(500);

        convertView.startAnimation(flipAnimation);
        return convertView;

    }
}
