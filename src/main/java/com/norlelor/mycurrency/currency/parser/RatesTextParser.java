/*
 * Parses newline-separated KEY=value lines into a map of rates, ignoring START and END marker
 * lines.
 */
package com.norlelor.mycurrency.currency.parser;

import java.util.HashMap;
import java.util.Map;

public class RatesTextParser {

    public Map<String, Double> parse(String data) {
        String [] lines = data.split("\n");
        Map<String, Double> rates = new HashMap<>(lines.length);

        for (String line : lines) {
            switch (line) {
            case "START":
            case "END":
                continue;
            default:
                String[] tokens = line.split("=");
                // Example: "EUR=0.9" stores EUR mapped to 0.9.
                rates.put(tokens[0], Double.parseDouble(tokens[1]));
            }
        }
        return rates;
    }
}
