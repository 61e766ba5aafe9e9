/*
 * Keeps FeeType entries in a static map keyed by the string form of each id. It is seeded with
 * ALL, whose null id is stored under the key "null", and with PREMDISC.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static collection of known FeeTypes.
 */
public class FeeTypeMap {

    /**
     * Declared before ALL, PREMDISC and the static block, because static initializers run in
     * textual order and put needs the map to exist.
     */
    private static final HashMap<String, FeeType> entries = new HashMap<String, FeeType>();

    public static FeeType ALL = new FeeType();

    public static FeeType PREMDISC = new FeeType("PREMDISC", "Premium or Discount on security transactions.");

    static {
        put(ALL);
        put(PREMDISC);
    }

    public static FeeType get(String id) {
        // get(null) returns null, but get("null") returns ALL, since that is the key ALL is stored
        // under.
        if (id != null && id.length() > 0 && entries.containsKey(id)) {
            return entries.get(id);
        } else {
            return null;
        }
    }

    /**
     * Names are compared ignoring case, and the id of the first match in map iteration order is
     * returned; an empty name or no match returns "", so ALL, whose name is empty, can never be
     * matched.
     */
    public static String getIdFromFeeTypeName(String feeTypeName) {
        String feeTypeId = "";
        if (feeTypeName.length() > 0) {
            Iterator i = entries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry pair = (Map.Entry) i.next();
                if (((FeeType) pair.getValue()).name.equalsIgnoreCase(feeTypeName)) {
                    feeTypeId = ((FeeType) pair.getValue()).id;
                    break;
                }
            }
        }
        return feeTypeId;
    }

    public static String getFeeTypeName(String id) {
        // String.valueOf turns a null id into "null", so getFeeTypeName(null) finds ALL and
        // returns its empty name.
        if (entries.containsKey(String.valueOf(id))) {
            return entries.get(String.valueOf(id)).name;
        } else {
            return "";
        }
    }

    public static void put(FeeType feeType) {
        // A later FeeType with the same id replaces the earlier one, and every FeeType with a null
        // id shares the key "null".
        entries.put(String.valueOf(feeType.id), feeType);
    }

    public static Collection<FeeType> values() {
        return entries.values();
    }
}
