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
        // Several map keys differ from the code stored in their convention; for example, key "PS"
        // holds code "PA". Lookups go by key.
        conventions = new HashMap<String, BusinessDayConvention>();
        /**
         * direction: -1 is preceding; 1 is following; 0 leaves the date
         * unchanged. crossMonth: true if the date is moved the other way when
         * the adjusted day would fall into another month.
         */
        conventions.put("I", new BusinessDayConvention("I", 0, false, false));
        conventions.put("P", new BusinessDayConvention("P", -1, false, false));
        conventions.put("PS", new BusinessDayConvention("PA", -1, true, false));
        conventions.put("PF", new BusinessDayConvention("PM", -1, false, true));
        conventions.put("PSF", new BusinessDayConvention("PAM", -1, true, true));
        conventions.put("N", new BusinessDayConvention("N", 1, false, false));
        conventions.put("NS", new BusinessDayConvention("NA", 1, true, false));
        conventions.put("NL", new BusinessDayConvention("NM", 1, false, true));
        conventions.put("NLF", new BusinessDayConvention("NAM", 1, true, true));
        // The key "0" is the default and behaves like "P", preceding without month adjustment.
        conventions.put("0", new BusinessDayConvention("P", -1, false, false)); //default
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
