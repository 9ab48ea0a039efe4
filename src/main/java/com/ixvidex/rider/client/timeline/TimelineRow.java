package com.ixvidex.rider.client.timeline;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One node of a timeline drawn by TimelineViewAdapter: a date, a title, a description and an image,
 * with the line drawn below the node toward the next row. Sizes are in dp. A colour of 0 keeps the
 * layout's own colour (for the background it removes it), and null texts hide their views.
 */
public class TimelineRow {

    /**
     * Seconds since the epoch.
     */
    private long timestamp;
    private String title;
    private String description;
    private Bitmap image;
    private int imageSize = 25;
    private int bellowLineSize = 6;
    private int bellowLineColor = Color.LTGRAY;
    private int backgroundColor;
    /**
     * -1 makes the background match the image square.
     */
    private int backgroundSize = -1;
    private int dateColor;
    private int titleColor;
    private int descriptionColor;

    public TimelineRow(long timestamp, String title, String description) {
        this.timestamp = timestamp;
        this.title = title;
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getBellowLineSize() {
        return bellowLineSize;
    }

    public int getBellowLineColor() {
        return bellowLineColor;
    }

    public void setBellowLineColor(int bellowLineColor) {
        this.bellowLineColor = bellowLineColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundSize() {
        return backgroundSize;
    }

    public int getDateColor() {
        return dateColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getDescriptionColor() {
        return descriptionColor;
    }
}
