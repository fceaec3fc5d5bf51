/*
 * Date picker whose year, month and day wheels stay between a start day and an end day. mSelected
 * is the single shared state, and every wheel's item range is computed from it and the bounds.
 * Each wheel change goes through select, which clamps the date and re-positions all wheels, and
 * confirm reports mSelected. Build one with Builder: set the range and options first, then call
 * create. create adds the wheels chosen by the type bits, selects today clamped to the range and
 * makes the dialog.
 */
package com.elrofen.pickerview.picker;

import android.content.Context;

import com.elrofen.pickerview.widget.PickerView;

import java.util.Calendar;
import java.util.Date;

/**
 * Date wheels chosen by type bits: 1 year, 2 month, 4 day. The wheels only offer days inside the
 * range, and confirm hands the chosen day (at 00:00) to the listener.
 */
public class TimePicker extends BasePicker implements PickerView.OnSelectedListener {

    /**
     * These are bits for the type mask: 3 gives year and month wheels, 7 gives all three.
     */
    public static final int TYPE_YEAR = 1;
    public static final int TYPE_MONTH = 2;
    public static final int TYPE_DAY = 4;

    public interface OnTimeSelectListener {
        void onTimeSelect(TimePicker picker, Date date);
    }

    public interface Formatter {
        CharSequence format(TimePicker picker, int type, int position, long num);
    }

    /** Year as is, month and day with two digits. */
    public static class DefaultFormatter implements Formatter {
        @Override
        public CharSequence format(TimePicker picker, int type, int position, long num) {
            // For example, month 3 gives "03", day 12 gives "12", and year 2024 stays "2024".
            return type == TYPE_YEAR || num >= 10 ? String.valueOf(num) : "0" + num;
        }
    }

    private final int mType;
    private final OnTimeSelectListener mListener;
    private Formatter mFormatter = new DefaultFormatter();
    /**
     * The constructor sets the defaults of 1900-01-01 and 2100-12-31. The time of day is kept from
     * creation, but key ignores it.
     */
    private final Calendar mStart = Calendar.getInstance();
    private final Calendar mEnd = Calendar.getInstance();
    private Calendar mSelected = Calendar.getInstance();
    private PickerView mYearView, mMonthView, mDayView;

    private TimePicker(Context context, int type, OnTimeSelectListener listener) {
        super(context);
        mType = type;
        mListener = listener;
        mStart.set(1900, 0, 1);
        mEnd.set(2100, 11, 31);
    }

    public static class Builder {
        private final TimePicker mPicker;

        public Builder(Context context, int type, OnTimeSelectListener listener) {
            mPicker = new TimePicker(context, type, listener);
        }

        /**
         * Call this before create(), which selects today clamped to this range.
         */
        public Builder setRangDate(long startMillis, long endMillis) {
            mPicker.mStart.setTimeInMillis(startMillis);
            mPicker.mEnd.setTimeInMillis(endMillis);
            return this;
        }

        /** Step of a minute wheel; the year, month and day wheels here have none to apply it to. */
        public Builder setTimeMinuteOffset(int offset) {
            return this;
        }

        public Builder setInterceptor(Interceptor interceptor) {
            mPicker.mInterceptor = interceptor;
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            mPicker.mFormatter = formatter;
            return this;
        }

        public TimePicker create() {
            mPicker.mYearView = mPicker.addWheel(TYPE_YEAR);
            mPicker.mMonthView = mPicker.addWheel(TYPE_MONTH);
            mPicker.mDayView = mPicker.addWheel(TYPE_DAY);
            mPicker.setSelectedDate(System.currentTimeMillis());
            mPicker.initDialog();
            return mPicker;
        }
    }

    private PickerView addWheel(final int type) {
        // An unset type bit yields no wheel and a null view, which show() skips.
        if ((mType & type) == 0) {
            return null;
        }
        PickerView view = createPickerView(type);
        view.setAdapter(new PickerView.Adapter() {
            @Override
            public int getItemCount() {
                // The count follows mSelected and is read again on every draw. For example, with
                // the range 2020-03-15 to 2024-06-10 and 2020 selected, the months run 3..12,
                // which is 10 items.
                return max(type) - min(type) + 1;
            }

            @Override
            public CharSequence getText(int position) {
                // The formatter receives the actual value, not the position: position 0 of that
                // month wheel passes 3.
                return mFormatter.format(TimePicker.this, type, position, min(type) + position);
            }
        });
        view.setOnSelectedListener(this);
        return view;
    }

    public void setSelectedDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        select(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSelected(PickerView view, int position) {
        // The wheel's tag, set by createPickerView, tells which field changed; the other two
        // fields come from mSelected.
        int type = (Integer) view.getTag();
        int value = min(type) + position;
        // The month wheel shows months from 1, so 1 is subtracted for Calendar, whose months start
        // at 0.
        select(type == TYPE_YEAR ? value : mSelected.get(Calendar.YEAR),
                type == TYPE_MONTH ? value - 1 : mSelected.get(Calendar.MONTH),
                type == TYPE_DAY ? value : mSelected.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onConfirm() {
        // The date sent is midnight of the selected day, because select builds it from a cleared
        // Calendar.
        mListener.onTimeSelect(this, mSelected.getTime());
    }

    /** Selects the day (month from 0), shortened to the month's length and kept inside the range. */
    private void select(int year, int month, int day) {
        Calendar c = day(year, month, 1);
        // A day past the month's end is cut to its last day, so select(2023, 1, 31) gives 28
        // February 2023.
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // A date before the start moves to the start day, and a date after the end moves to the
        // end day.
        if (key(c) < key(mStart)) {
            c = day(mStart.get(Calendar.YEAR), mStart.get(Calendar.MONTH), mStart.get(Calendar.DAY_OF_MONTH));
        } else if (key(c) > key(mEnd)) {
            c = day(mEnd.get(Calendar.YEAR), mEnd.get(Calendar.MONTH), mEnd.get(Calendar.DAY_OF_MONTH));
        }
        mSelected = c;
        // Every wheel is re-positioned from the new date, because each wheel's item range may have
        // shifted as well.
        show(mYearView, TYPE_YEAR);
        show(mMonthView, TYPE_MONTH);
        show(mDayView, TYPE_DAY);
    }

    private void show(PickerView view, int type) {
        if (view != null) {
            // For example, day 20 on a day wheel starting at 15 is position 5.
            view.setSelectedPosition(field(mSelected, type) - min(type));
        }
    }

    private static Calendar day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the time fields, so the result is 00:00 of that day.
        c.clear();
        c.set(year, month, day);
        return c;
    }

    private static int key(Calendar c) {
        // Gives a sortable number for a date, with the month counted from 0: 5 March 2024 gives
        // 20240205. The time of day is ignored.
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** The year, the month (from 1) or the day of the given date. */
    private static int field(Calendar c, int type) {
        if (type == TYPE_YEAR) {
            return c.get(Calendar.YEAR);
        }
        return type == TYPE_MONTH ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
    }

    /** Smallest value the wheel offers under the selected year and month. */
    private int min(int type) {
        // The year wheel always starts at the start year. The month wheel starts at the start
        // month only in the start year, and the day wheel at the start day only in the start
        // month. Otherwise the wheel starts at 1.
        return type == TYPE_YEAR || sameUpTo(mStart, type) ? field(mStart, type) : 1;
    }

    private int max(int type) {
        // Mirrors min. In the end year the month wheel stops at the end month, and in the end
        // month the day wheel stops at the end day. Otherwise the limit is 12 months or the
        // selected month's length, such as 29 for February 2024.
        if (type == TYPE_YEAR || sameUpTo(mEnd, type)) {
            return field(mEnd, type);
        }
        return type == TYPE_MONTH ? 12 : mSelected.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Whether the selected day shares the bound's year (month wheel) or year and month (day wheel). */
    private boolean sameUpTo(Calendar bound, int type) {
        return mSelected.get(Calendar.YEAR) == bound.get(Calendar.YEAR)
                && (type == TYPE_MONTH || mSelected.get(Calendar.MONTH) == bound.get(Calendar.MONTH));
    }
}
