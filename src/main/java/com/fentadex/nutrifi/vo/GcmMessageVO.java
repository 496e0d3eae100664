/*
 * Read-only event type, title and long text, filled only by reflection-based deserialisation such
 * as Gson's.
 */
package com.fentadex.nutrifi.vo;

public class GcmMessageVO {

    private String eventType;
    private String title;
    private String textLong;

    public String getEventType() {
        return eventType;
    }

    public String getTitle() {
        return title;
    }

    public String getTextLong() {
        return textLong;
    }
}
