/*
 * One comment on a record: its text and date, and the commenter's name, role id and profile
 * picture id, all read-only.
 */
package com.fentadex.nutrifi.vo;

import java.util.Date;

public class RecordCommentsVO {

    private String comment;
    private Date commentedDate;
    private String userName;
    private long roleId;
    private long profilePicId;

    public String getComment() {
        return comment;
    }

    public Date getCommentedDate() {
        return commentedDate;
    }

    public String getUserName() {
        return userName;
    }

    public long getRoleId() {
        return roleId;
    }

    public long getProfilePicId() {
        return profilePicId;
    }
}
