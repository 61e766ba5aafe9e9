/*
 * Hands out one shared RateHist per reference rate id, so every caller asking for an id fills and
 * reads the same history.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

/**
 * @see RateHist
 */
public final class RateHistRegistry {

    private static HashMap<String, RateHist> histories = new HashMap<>();

    public static RateHist getOrCreate(String refRate) {
        if (histories.containsKey(refRate)) {
            return histories.get(refRate);
        } else {
            // The first request for an id creates an empty history, so a lookup never returns
            // null.
            RateHist hist = new RateHist(refRate);
            histories.put(refRate, hist);
            return hist;
        }
    }
}
