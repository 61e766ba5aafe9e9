package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BusinessDayConventionRegistry {

    private static HashMap<String, BusinessDayConvention> conventions = null;

    /**
     * Builds the table of known conventions.
     */
    private static synchronized void initConventions() {
        conventions = new HashMap<String, BusinessDayConvention>();
        /**
         * direction: -1 is preceding; 1 is following; 0 leaves the date
         * unchanged. crossMonth: true if the date is moved the other way when
         * the adjusted day would fall into another month.
         */
        conventions.put("I", new BusinessDayConvention("I", 0, false, false));
        conventions.put("P", new BusinessDayConvention("P", -1, false, false));
        conventions.put("PS", new BusinessDayConvention("PS", -1, true, false));
        conventions.put("PF", new BusinessDayConvention("PF", -1, false, true));
        conventions.put("PSF", new BusinessDayConvention("PSF", -1, true, true));
        conventions.put("N", new BusinessDayConvention("N", 1, false, false));
        conventions.put("NS", new BusinessDayConvention("NS", 1, true, false));
        conventions.put("NL", new BusinessDayConvention("NL", 1, false, true));
        conventions.put("NLF", new BusinessDayConvention("NLF", 1, true, true));
        // The key "0" is the default and behaves like "P", preceding without month adjustment.
        conventions.put("0", new BusinessDayConvention("0", -1, false, false)); //default
    }

    /**
     * Looks up a convention by its code; logs a warning and returns null if
     * the code is unknown.
     *
     * @param bdc
     * @return
     */
    public static BusinessDayConvention findConvention(String bdc) {
        // Lazy initialization: the null check happens outside the synchronized init, so racing
        // threads may each build the map.
        if (conventions == null) {
            initConventions();
        }
        BusinessDayConvention ret = null;

        // An empty code logs a warning and returns null, and callers must handle that null. A null
        // code throws.
        if (bdc.length() > 0 && conventions.containsKey(bdc)) {
            ret = conventions.get(bdc);
        } else {
            Logger.getLogger(BusinessDayConvention.class.getName()).log(Level.WARNING, "Business day convention not found: {0}", bdc);
        }
        return ret;
    }
}
