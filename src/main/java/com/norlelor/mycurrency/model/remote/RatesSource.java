/*
 * Contract for a source that returns a map of double rates keyed by string.
 */
package com.norlelor.mycurrency.model.remote;

import java.util.Map;

public interface RatesSource {
    Map<String, Double> fetchRates();
}
