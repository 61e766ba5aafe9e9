/*
 * Holds process-wide settings in one static map from key to value, which initMap creates on first
 * use; every accessor calls initMap first. Values go in through put overloads for Date,
 * BigDecimal, Integer and String. Each typed getter returns the stored value only when it has that
 * type, and otherwise falls back to null for Date and BigDecimal, 0 for Integer and "" for String.
 * RateHist reads the "posting date" entry through getDate.
 */
package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static collection of known settings, e.g. "posting date".
 */
public class Settings {

    /**
     * All types share one map, so putting a key as a String and then as a Date leaves only the
     * Date under that key.
     */
    private static HashMap<String, Object> values = null;

    /**
     * Creates the map only while it is null, so repeated calls keep the existing entries.
     */
    public static void initMap() {
        if (values == null) {
            values = new HashMap<>();
        }
    }

    public static Date getDate(String key) {
        initMap();
        if (values.containsKey(key) && values.get(key) instanceof Date) {
            return (Date) values.get(key);
        }
        return null;
    }

    public static BigDecimal getBigDecimal(String key) {
        initMap();
        if (values.containsKey(key) && values.get(key) instanceof BigDecimal) {
            return (BigDecimal) values.get(key);
        }
        return null;
    }

    public static Integer getInteger(String key) {
        initMap();
        if (values.containsKey(key) && values.get(key) instanceof Integer) {
            return (Integer) values.get(key);
        }
        // Returns 0 rather than null, so a missing key looks the same as a stored zero.
        return 0;
    }

    public static String getString(String key) {
        initMap();
        if (values.containsKey(key) && values.get(key) instanceof String) {
            return (String) values.get(key);
        }
        // Returns "" for a missing or non-String entry, which looks the same as a stored empty
        // string.
        return "";
    }

    public static void put(String key, Date value) {
        initMap();
        // A null value is stored as an entry, but every getter then falls back to its default
        // because instanceof is false for null.
        values.put(key, value);
    }

    public static void put(String key, BigDecimal value) {
        initMap();
        values.put(key, value);
    }

    public static void put(String key, Integer value) {
        initMap();
        values.put(key, value);
    }

    public static void put(String key, String value) {
        initMap();
        values.put(key, value);
    }

    /**
     * Compares the date stored under key with the provided date.
     *
     * @param key
     * @param dateAsString
     * @return true if the stored date is before provided date, false
     * otherwise.
     */
    public static boolean isDateBefore(String key, String dateAsString) {
        boolean result = false;
        try {
            // The string is parsed in the US SHORT style, month before day, whatever the default
            // locale is.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            Date fixedDate = df.parse(dateAsString);
            initMap();
            Date contractIssueDate;
            if (values.containsKey(key) && values.get(key) instanceof Date) {
                contractIssueDate = (Date) values.get(key);
            } else {
                contractIssueDate = null;
            }
            // A missing or non-Date entry yields false, as does an unparsable string, which is
            // logged. Equal dates also give false, because before is strict.
            result = contractIssueDate != null && contractIssueDate.before(fixedDate);
        } catch (ParseException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Compares the date stored under key with the provided date.
     *
     * @param key
     * @param dateAsString
     * @return true if the stored date is after provided date, false otherwise
     */
    public static boolean isDateAfter(String key, String dateAsString) {
        boolean result = false;
        try {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            Date fixedDate = df.parse(dateAsString);
            initMap();
            Date scriptIssueDate;
            if (values.containsKey(key) && values.get(key) instanceof Date) {
                scriptIssueDate = (Date) values.get(key);
            } else {
                scriptIssueDate = null;
            }
            // The comparison is strict here too, so a stored date equal to the parsed one counts
            // as not after it.
            result = scriptIssueDate != null && scriptIssueDate.after(fixedDate);
        } catch (ParseException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

}
