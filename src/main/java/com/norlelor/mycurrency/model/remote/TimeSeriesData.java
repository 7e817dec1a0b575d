package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesData implements Parcelable {
    public final double open;
    public final double close;
    public final String currency;

    public List<ChartDataPoint> points;

    /**
     * The size is only the initial capacity of points; the list starts empty and callers fill it.
     */
    public TimeSeriesData(int size, double end, double start, String currency) {
        open = start;
        close = end;
        this.currency = currency;

        points = new ArrayList<>(size);
    }

    /**
     * The read order of open, close, currency and points must match writeToParcel exactly, or
     * every later field is misread.
     */
    private TimeSeriesData(Parcel in) {
        open = in.readDouble();
        close = in.readDouble();
        currency = in.readString();

        points = new ArrayList<>();
        // The list is created before reading because readTypedList appends into an existing list.
        in.readTypedList(points, ChartDataPoint.CREATOR);
    }

    // Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(open);
        dest.writeDouble(close);
        dest.writeString(currency);
        // Each point is written through ChartDataPoint.writeToParcel, so a change to that format
        // also changes this parcel.
        dest.writeTypedList(points);
    }

    public static final Parcelable.Creator<TimeSeriesData> CREATOR
            = new Parcelable.Creator<TimeSeriesData>() {

        @Override
        public TimeSeriesData createFromParcel(Parcel in) {
            return new TimeSeriesData(in);
        }

        @Override
        public TimeSeriesData[] newArray(int size) {
            return new TimeSeriesData[size];
        }
    };
}
