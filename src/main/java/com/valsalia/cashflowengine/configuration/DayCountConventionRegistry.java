/*
 * Serves six predefined DayCountConvention instances by name from a static map built on the first
 * getConvention call. Both methods synchronize on the class, so that first build happens only
 * once.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

/**
 * Registry of the predefined day count conventions.
 */
public final class DayCountConventionRegistry {

    private static HashMap<String, DayCountConvention> conventions = null;

    private static synchronized void initMap() {
        conventions = new HashMap<>();
        conventions.put("act/act", new DayCountConvention("act/act", 0, 0, 0));
        conventions.put("act/360", new DayCountConvention("act/360", 0, 360, 0));
        conventions.put("act/365", new DayCountConvention("act/365", 0, 365, 0));
        conventions.put("act/366", new DayCountConvention("act/366", 0, 366, 0));
        // 30/360 and 30e/360 differ only in the last argument, 30 against 28, while the act
        // variants differ only in the second.
        conventions.put("30/360", new DayCountConvention("30/360", 30, 360, 30));
        conventions.put("30e/360", new DayCountConvention("30e/360", 30, 360, 28));
    }

    /**
     * Returns the named convention.
     *
     * @param dcc
     * @return DayCountConvention or null if not found.
     */
    public static synchronized DayCountConvention getConvention(String dcc) {
        if (conventions == null) {
            initMap();
        }
        DayCountConvention ret = null;

        // Names are case-sensitive, so "ACT/360" returns null, as does an empty name; a null name
        // throws NullPointerException.
        if (dcc.length() > 0 && conventions.containsKey(dcc)) {
            ret = conventions.get(dcc);
        }
        return ret;
    }
}
