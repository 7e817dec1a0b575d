/*
 * Contract for fetching a currency's time series, with status codes that getStatusCode reports
 * after each fetch.
 */
package com.norlelor.mycurrency.model.remote;

public interface TimeSeriesSource {
    int OK = 0;
    int ERROR_SERVER_PROBLEM = -1;
    int ERROR_BAD_REQUEST = -3;

    TimeSeriesData fetchTimeSeries(String fromCurrency, String period);

    int getStatusCode();
}
