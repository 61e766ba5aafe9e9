/*
 * Registers sixteen single-character frequency codes with ranks in a static map keyed by the
 * character as a string, and exposes five of them as constants. Lookups by string or by char
 * return the registered instance, or null. FrequencyCode.compareRank orders codes by rank, lowest
 * first, and breaks ties by symbol.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

/**
 * Repository for frequency codes and their relative rank.
 */
public final class FrequencyCodeRegistry {

    /**
     * Declared above the static block, because static initializers run in textual order and
     * register needs the map.
     */
    private static final HashMap<String, FrequencyCode> registry = new HashMap<String, FrequencyCode>();

    /**
     * The five final constants get their values in the static block, after every code has been
     * registered; a symbol missing from the registrations would leave its constant null.
     */
    public static final FrequencyCode disbursementCode;
    public static final FrequencyCode unexpectedRepaymentCode;
    public static final FrequencyCode interestCode;
    public static final FrequencyCode feeCode;
    public static final FrequencyCode zeroCode;

    static {
        register(new FrequencyCode('C', -2));
        register(new FrequencyCode('D', -1));
        register(new FrequencyCode('G', -1));
        register(new FrequencyCode('A', 0));
        // Several codes share rank 1, namely F, 0, f, I, i and y, and compareRank orders them by
        // character code: 0, F, I, f, i, y.
        register(new FrequencyCode('F', 1));
        register(new FrequencyCode('0', 1));
        register(new FrequencyCode('f', 1));
        register(new FrequencyCode('I', 1));
        register(new FrequencyCode('i', 1));
        register(new FrequencyCode('R', 2));
        register(new FrequencyCode('g', 2));
        register(new FrequencyCode('U', 3));
        register(new FrequencyCode('c', 4));
        register(new FrequencyCode('y', 1));
        register(new FrequencyCode('Y', 5));
        register(new FrequencyCode('d', 5));

        lookupChar('C');
        lookupChar('c');
        disbursementCode = lookupChar('D');
        lookupChar('d');
        lookupChar('R');
        unexpectedRepaymentCode = lookupChar('U');
        lookupChar('G');
        lookupChar('g');
        interestCode = lookupChar('I');
        lookupChar('i');
        feeCode = lookupChar('F');
        lookupChar('f');
        zeroCode = lookupChar('0');
        lookupChar('A');

        lookupChar('y');
        lookupChar('Y');
    }

    private static void register(FrequencyCode c) {
        registry.put(String.valueOf(c.symbol), c);
    }

    /**
     * Finds the frequency code registered under the given string.
     *
     * @param code
     * @return frequency code or null if not registered
     */
    public static FrequencyCode lookup(String code) {
        // Only a one-character string can match, and case matters, so "d" and "D" are different
        // codes; an empty string returns null and a null string throws NullPointerException.
        if (code.length() > 0 && registry.containsKey(code)) {
            return registry.get(code);
        } else {
            return null;
        }
    }

    /**
     * Find frequency code by lookup character.
     *
     * @param code
     * @return frequency code or null if not registered
     */
    public static FrequencyCode lookupChar(final char code) {
        // A char always yields a one-character key, so no length check is needed here.
        if (registry.containsKey(String.valueOf(code))) {
            return registry.get(String.valueOf(code));
        } else {
            return null;
        }
    }
}
