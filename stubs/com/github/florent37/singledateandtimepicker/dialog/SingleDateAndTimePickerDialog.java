// Stand-in for com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
// (the SingleDateAndTimePicker library): a dialog, or a bottom sheet, with the framework's date and
// time pickers under a title bar whose OK button hands the chosen moment to a Listener.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    private final Builder mSettings;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    private SingleDateAndTimePickerDialog(Builder settings) {
        mSettings = settings;
    }

    private void display() {
        Context context = mSettings.mContext;
        final Dialog dialog;
        if (mSettings.mBottomSheet) {
            dialog = new BottomSheetDialog(context);
        } else {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(mSettings.mMainColor);
        TextView title = new TextView(context);
        title.setText(mSettings.mTitle);
        title.setTextColor(mSettings.mTitleTextColor);
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView ok = new TextView(context);
        ok.setText(android.R.string.ok);
        ok.setTextColor(mSettings.mTitleTextColor);
        header.addView(ok);

        // Unlike the library, whose dialog shows its own wheel-style SingleDateAndTimePicker view,
        // this stub stacks the framework DatePicker and TimePicker, so the layout and the way
        // values are scrolled differ.
        mDatePicker = new DatePicker(context);
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        if (mSettings.mMustBeOnFuture) {
            mDatePicker.setMinDate(System.currentTimeMillis());
            mDatePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    keepOnFuture();
                }
            });
            mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hour, int minute) {
                    keepOnFuture();
                }
            });
        }
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.setGravity(Gravity.CENTER_HORIZONTAL);
        pickers.addView(mDatePicker);
        pickers.addView(mTimePicker);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(pickers);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(mSettings.mBackgroundColor);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = chosenDate().getTime();
                // The clock may have passed the chosen minute while the dialog was open.
                if (mSettings.mMustBeOnFuture && date.getTime() < System.currentTimeMillis()) {
                    date = new Date();
                }
                dialog.dismiss();
                if (mSettings.mListener != null) {
                    mSettings.mListener.onDateSelected(date);
                }
            }
        });
        dialog.setContentView(root);
        dialog.show();
    }

    /** The pickers' date and time, to the minute. */
    private Calendar chosenDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getHour(), mTimePicker.getMinute(), 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Puts the time picker back to the current time when it points at an earlier minute. */
    private void keepOnFuture() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (chosenDate().before(now)) {
            mTimePicker.setHour(now.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(now.get(Calendar.MINUTE));
        }
    }

    public static class Builder {

        private final Context mContext;
        private boolean mBottomSheet;
        private boolean mMustBeOnFuture;
        private String mTitle;
        private int mBackgroundColor = Color.WHITE;
        private int mMainColor = Color.DKGRAY;
        private int mTitleTextColor = Color.WHITE;
        private Listener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        /** Shows the pickers in a bottom sheet instead of a centred dialog. */
        public Builder bottomSheet() {
            mBottomSheet = true;
            return this;
        }

        /** No earlier moment than now can be chosen. */
        public Builder mustBeOnFuture() {
            mMustBeOnFuture = true;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder backgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        /** Colour of the title bar. */
        public Builder mainColor(int color) {
            mMainColor = color;
            return this;
        }

        /** Colour of the title and of the OK button. */
        public Builder titleTextColor(int color) {
            mTitleTextColor = color;
            return this;
        }

        public Builder listener(Listener listener) {
            mListener = listener;
            return this;
        }

        public void display() {
            new SingleDateAndTimePickerDialog(this).display();
        }
    }
}
