/*
 * A chart point pairing a double value with a calendar time, made Parcelable so points can cross
 * Android component boundaries. The time travels as epoch milliseconds, written and read after the
 * value in the same order.
 */
package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds a single data point on the chart.
 */
public class ChartDataPoint implements Parcelable {
    public final double value;
    public final Calendar time;

    public ChartDataPoint(double value, Calendar time) {
        this.value = value;
        this.time = time;
    }

    /**
     * Only the instant survives the parcel. The calendar is rebuilt as a GregorianCalendar in the
     * default time zone, whatever type or zone the original had.
     */
    private ChartDataPoint(Parcel in) {
        value = in.readDouble();
        time = new GregorianCalendar();
        time.setTimeInMillis(in.readLong());
    }

    // Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeLong(time.getTimeInMillis());
    }

    public static final Parcelable.Creator<ChartDataPoint> CREATOR
            = new Parcelable.Creator<ChartDataPoint>() {

        @Override
        public ChartDataPoint createFromParcel(Parcel in) {
            return new ChartDataPoint(in);
        }

        @Override
        public ChartDataPoint[] newArray(int size) {
            return new ChartDataPoint[size];
        }
    };
}
