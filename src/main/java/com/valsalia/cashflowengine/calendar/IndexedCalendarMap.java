/*
 * Keeps one process-wide registry of calendars keyed by id, in a static HashMap that every method
 * creates on first use. put replaces any calendar already stored under the same id, and get
 * returns null for an unknown key.
 */
package com.valsalia.cashflowengine.calendar;

import java.util.Collection;
import java.util.HashMap;

public class IndexedCalendarMap {

    private static HashMap<String, IndexedCalendar> calendars = null;

    private static void initialize() {
        calendars = new HashMap<String, IndexedCalendar>();
    }

    /**
     * Although an instance method, it returns the shared static map, so changes made through it
     * appear in the static methods.
     */
    public HashMap<String, IndexedCalendar> getInstance() {

        if (calendars == null) {
            initialize();
        }
        return calendars;
    }

    public static IndexedCalendar get(String key) {

        if (calendars == null) {
            initialize();
        }

        if (calendars.containsKey(key)) {
            return calendars.get(key);
        }

        return null;
    }

    public static String[] getKeyArr() {

        if (calendars == null) {
            initialize();
        }

        return calendars.keySet().toArray(new String[0]);
    }

    public static void put(IndexedCalendar calendar) {

        if (calendars == null) {
            initialize();
        }

        calendars.put(calendar.id, calendar);
    }

    public static Collection<IndexedCalendar> values() {

        if (calendars == null) {
            initialize();
        }

        return calendars.values();
    }
}
