package com.valsalia.text.matching;

import com.valsalia.util.SortKey;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds the candidate name closest to a given name.
 */
public final class NameMatcher {

    private NameMatcher() {
    }

    /**
     * Returns the key of the candidate with the lowest distance to name; the first one wins a tie.
     */
    public static SortKey match(String name, ArrayList<String> candidates) {
        // SortKey carries both strings and is ordered by its distance.
        ArrayList<SortKey> keys = new ArrayList<SortKey>();
        for (String candidate : candidates) {
            keys.add(new SortKey(name, candidate));
        }
        // Empty candidates give null; Collections.min keeps the first of equal keys.
        return keys.isEmpty() ? null : Collections.min(keys);
    }
}
