/*
 * Maps each of three mode names to one shared AccrualMode, built once in the static initializer,
 * so every lookup of a name returns the same object.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

/**
 * Static accrual mode registry. Accrual modes are ADVANCE, ARREARS and
 * COMPOUND.
 */
public final class AccrualModeRegistry {

    private static final HashMap<String, AccrualMode> modes = new HashMap<>();

    static {
        modes.put("ADVANCE", new AccrualMode("ADVANCE"));
        modes.put("ARREARS", new AccrualMode("ARREARS"));
        modes.put("COMPOUND", new AccrualMode("COMPOUND"));
    }

    public static AccrualMode getMode(String mode) {
        // An empty or unknown name returns null, and matching is case-sensitive, so "advance" also
        // returns null; a null name throws NullPointerException from length().
        if (mode.length() > 0 && modes.containsKey(mode)) {
            return modes.get(mode);
        } else {
            return null;
        }
    }
}
