/*
 * Keeps one process-wide map from string to string in a static field, created lazily on the first
 * getValue, setValue or hasKey call. getAll and toEntryList do not create the map, so they expect
 * one of those three calls to have run first.
 */
package com.valsalia.etl;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class GlobalVars {

    private static TreeMap<String, String> values = null;

    public static String getValue(String key) {
        if (values == null) {
            values = new TreeMap<String, String>();
        }
        return values.get(key);
    }

    public static void setValue(String key, String value) {
        if (values == null) {
            values = new TreeMap<String, String>();
        }
        values.put(key, value);
    }

    public static boolean hasKey(String key) {
        if (values == null) {
            values = new TreeMap<String, String>();
        }
        return values.containsKey(key);
    }
    
    public static TreeMap<String, String> getAll(){
        return values;
    }
    
    /**
     * Copies each entry into a two-element array of key then value, in sorted key order; for
     * example {a=1, b=2} becomes [[a,1],[b,2]].
     */
    public static ArrayList<Object[]> toEntryList() {
        final ArrayList<Object[]> arrayLst = new ArrayList<Object[]>();
        
        for (Map.Entry<String,String> e : GlobalVars.values.entrySet()){
            arrayLst.add(new Object[]{e.getKey(), e.getValue()});
        }
        
        return arrayLst;
    }
}
