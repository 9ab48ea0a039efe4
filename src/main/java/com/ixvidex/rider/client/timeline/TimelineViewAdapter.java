/*
 * Binds a list of TimelineRow items to the rows of a vertical timeline. Each row has a date, an
 * optional title and description, a sized image on an optional colored circle, and connector lines
 * above and below it. getView inflates a new row layout on every call and styles it from the row
 * at that position. The upper line is styled from the row before it instead. Sizes held in the
 * rows are in dp and are converted to pixels with the display density, and a color of 0 keeps the
 * layout's own color.
 */
package com.ixvidex.rider.client.timeline;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.rider.client.R;

import java.util.ArrayList;
import java.util.List;

public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {

    private Context context;
    /**
     * getView reads the row at the given position and also the row before it, both by index from
     * this list.
     */
    private List<TimelineRow> RowDataList;

    public TimelineViewAdapter(Context context, int resourceId, ArrayList<TimelineRow> RowDataList) {
        super(context, resourceId, RowDataList);
        this.context = context;
        this.RowDataList = RowDataList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TimelineRow rowData = RowDataList.get(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.item_timeline_row, null);
        TextView dateView = view.findViewById(R.id.crowDate);
        TextView titleView = view.findViewById(R.id.crowTitle);
        TextView descView = view.findViewById(R.id.crowDesc);
        ImageView imageView = view.findViewById(R.id.crowImg);
        View upperLine = view.findViewById(R.id.crowUpperLine);
        View lowerLine = view.findViewById(R.id.crowLowerLine);

        // Pixels per dp. Each size below is converted as dp times density plus 0.5, then
        // truncated, which rounds to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5 = 6
        // px.
        float mScale = getContext().getResources().getDisplayMetrics().density;

        // A lone row has no neighbour on either side, so both connector lines are hidden.
        if ((position == 0) && (position == RowDataList.size() - 1)) {
            upperLine.setVisibility(View.INVISIBLE);
            lowerLine.setVisibility(View.INVISIBLE);
        } else if (position == 0) {
            int lowerPixelsSize = (int) (rowData.getBellowLineSize() * mScale + 0.5f);
            upperLine.setVisibility(View.INVISIBLE);
            lowerLine.setBackgroundColor(rowData.getBellowLineColor());
            lowerLine.getLayoutParams().width = lowerPixelsSize;
        } else if (position == RowDataList.size() - 1) {
            // The upper line continues the segment that starts below the previous row, so it takes
            // that row's below-line size and color, not this row's.
            int upperPixelsSize = (int) (RowDataList.get(position - 1).getBellowLineSize() * mScale + 0.5f);
            lowerLine.setVisibility(View.INVISIBLE);
            upperLine.setBackgroundColor(RowDataList.get(position - 1).getBellowLineColor());
            upperLine.getLayoutParams().width = upperPixelsSize;
        } else {
            int lowerPixelsSize = (int) (rowData.getBellowLineSize() * mScale + 0.5f);
            int upperPixelsSize = (int) (RowDataList.get(position - 1).getBellowLineSize() * mScale + 0.5f);
            lowerLine.setBackgroundColor(rowData.getBellowLineColor());
            upperLine.setBackgroundColor(RowDataList.get(position - 1).getBellowLineColor());
            lowerLine.getLayoutParams().width = lowerPixelsSize;
            upperLine.getLayoutParams().width = upperPixelsSize;
        }

        dateView.setText(converteTimestamp(rowData.getTimestamp()));
        // A color of 0 means none was set, so the layout's default text color stays.
        if (rowData.getDateColor() != 0)
            dateView.setTextColor(rowData.getDateColor());

        if (rowData.getTitle() == null) {
            // Remove /Hide title view
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(rowData.getTitle());
            if (rowData.getTitleColor() != 0)
                titleView.setTextColor(rowData.getTitleColor());
        }

        if (rowData.getDescription() == null) {
            // Remove /Hide description view
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(rowData.getDescription());
            if (rowData.getDescriptionColor() != 0)
                descView.setTextColor(rowData.getDescriptionColor());
        }

        if (rowData.getImage() != null)
            imageView.setImageBitmap(rowData.getImage());
        // The image is made square at the row's image size whether or not a bitmap was set.
        int widthHeight = (int) (rowData.getImageSize() * mScale + 0.5f);
        imageView.getLayoutParams().width = widthHeight;
        imageView.getLayoutParams().height = widthHeight;

        View backgroundView = view.findViewById(R.id.crowBackground);
        if (rowData.getBackgroundColor() == 0) {
            backgroundView.setBackground(null);
        } else {
            // A background size of -1 makes the circle the same pixel size as the image.
            if (rowData.getBackgroundSize() == -1) {
                backgroundView.getLayoutParams().width = widthHeight;
                backgroundView.getLayoutParams().height = widthHeight;
            } else {
                int bgWH = (int) (rowData.getBackgroundSize() * mScale + 0.5f);
                backgroundView.getLayoutParams().width = bgWH;
                backgroundView.getLayoutParams().height = bgWH;
            }
            GradientDrawable bgShape = (GradientDrawable) backgroundView.getBackground();
            if (bgShape != null) {
                // mutate gives this view its own drawable state, so recoloring it does not recolor
                // other rows inflated from the same resource.
                bgShape.mutate();
                bgShape.setColor(rowData.getBackgroundColor());
            }
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        // Top and bottom margins are minus half the image size, so a 40 px image gets -20 on each
        // side. Integer division drops the odd pixel, so 41 px also gives -20.
        int margin = (widthHeight / 2) * (-1);
        params.setMargins(0, margin, 0, margin);

        return view;
    }

    private CharSequence converteTimestamp(long segundos) {
        // The value is taken as seconds and multiplied by 1000 to get milliseconds. It is then
        // formatted for the device locale with abbreviated weekday, date and time.
        return DateUtils.formatDateTime(context,
                segundos * 1000,
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
    }
}
