/*
 * Binds record comments into RecyclerView rows showing the user's name, the comment date in the
 * device's time zone and the comment text. Patient comments are pushed to the right with no
 * avatar, while comments from any other role sit on the left with an avatar loaded by Picasso.
 */
package com.fentadex.nutrifi.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentadex.nutrifi.util.Constants;
import com.fentadex.nutrifi.util.Log;
import com.fentadex.nutrifi.vo.RecordCommentsVO;
import com.fentadex.vipulverma.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    List<RecordCommentsVO> recordCommentsVOs;
    Context context;

    /**
     * Keeps the caller's list without copying it, so getItemCount and binding read its current
     * contents.
     */
    public CommentsAdapter(Context context, ArrayList<RecordCommentsVO> recordCommentsVOs) {
        this.context = context;
        this.recordCommentsVOs = recordCommentsVOs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_comments, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecordCommentsVO commentsVO = recordCommentsVOs.get(position);
        downloadAndSetUserPic(holder, commentsVO.getProfilePicId(), commentsVO);
        holder.tvUserName.setText(commentsVO.getUserName());
        // The pattern gives the day name, month, day, year and a 12-hour time with AM or PM;
        // getCommentedDate must be a Date or a number of milliseconds for format to accept it.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        /* date formatter in local timezone */
        sdf.setTimeZone(tz);
        String localTime = sdf.format(commentsVO.getCommentedDate());
        holder.tvDateCommented.setText(localTime);
        // Non-patient rows are shifted left and patient rows right by 200 pixels of padding on the
        // far side; both branches set gravity and padding, so a recycled row never keeps the other
        // side's layout.
        if (commentsVO.getRoleId() != Constants.ROLE_PATIENT) {
            holder.llComment.setGravity(Gravity.LEFT);
            holder.llComment.setPadding(0, 0, 200, 0);
        } else {
            holder.llComment.setGravity(Gravity.RIGHT);
            holder.llComment.setPadding(200, 0, 0, 0);
        }
        holder.tvComment.setText(commentsVO.getComment());
    }

    /**
     * Only non-patient roles get an avatar. Inside that branch the role test in both Picasso calls
     * is always true, so user_chat is the placeholder while a picture id loads, and it is the
     * image itself when the id is 0.
     */
    private void downloadAndSetUserPic(ViewHolder holder, long profilePicId, RecordCommentsVO commentsVO) {
        if (commentsVO.getRoleId() != Constants.ROLE_PATIENT) {
            holder.ivUserPic.setVisibility(View.VISIBLE);
            int placeHolder = R.drawable.doctor_profile_chat;
            if (profilePicId != 0) {
                // The picture is fetched by its id appended to the path, e.g. id 17 ends the URL
                // with /17.
                String url = "https://www.health-portal.example/webservices/getUploadedImage/" + profilePicId;
                Log.d("CommentsAdapter", "Url=" + url);
                Picasso.with(context).load(url).placeholder(commentsVO.getRoleId() != Constants.ROLE_PATIENT
                        ? R.drawable.user_chat : placeHolder).into(holder.ivUserPic);
            } else {
                Picasso.with(context).load(commentsVO.getRoleId() != Constants.ROLE_PATIENT
                        ? R.drawable.user_chat : placeHolder).into(holder.ivUserPic);
            }
        } else {
            // Set explicitly, because a recycled row may have been made visible by a non-patient
            // comment.
            holder.ivUserPic.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return recordCommentsVOs.size();
    }

    /**
     * Inner class that looks up each row's views once when the row is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivUserPic;
        public TextView tvUserName;
        public TextView tvDateCommented;
        public TextView tvComment;
        public LinearLayout llComment;

        public ViewHolder(View itemView) {
            super(itemView);
            ivUserPic = itemView.findViewById(R.id.iv_user_pic);
            tvUserName = itemView.findViewById(R.id.user_name);
            tvDateCommented = itemView.findViewById(R.id.tv_date_commented);
            tvComment = itemView.findViewById(R.id.tv_comment);
            llComment = itemView.findViewById(R.id.ll_comments);
        }
    }
}
