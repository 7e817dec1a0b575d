package com.norlelor.mycurrency.chart;

/**
 * Implemented by hosts that show the chart of a currency pair.
 */
public interface CurrencyPairListener {

    /**
     * Receives the pair's codes, base first and quote second.
     */
    void onCurrencyPairChanged(String base, String quote);
}
