/*
 * Holds one chart series: the high and low bounds, the period label and a mutable list of points,
 * made Parcelable so it can pass between Android components. The points travel as a typed list
 * through ChartDataPoint's creator, after the two doubles and the string.
 */
package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesData implements Parcelable {
    public final double high;
    public final double low;
    public final String period;

    public List<ChartDataPoint> points;

    /**
     * size only sets the list's initial capacity; the list starts empty and the caller adds the
     * points. The parameters come low then high, while the fields and the parcel use high then
     * low.
     */
    public TimeSeriesData(int size, double low, double high, String period) {
        this.high = high;
        this.low = low;
        this.period = period;

        points = new ArrayList<>(size);
    }

    /**
     * The read order of high, low, period and points must match writeToParcel exactly, or
     * every later field is misread.
     */
    private TimeSeriesData(Parcel in) {
        high = in.readDouble();
        low = in.readDouble();
        period = in.readString();

        points = new ArrayList<>();
        in.readTypedList(points, ChartDataPoint.CREATOR);
    }

    // Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(high);
        dest.writeDouble(low);
        dest.writeString(period);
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
