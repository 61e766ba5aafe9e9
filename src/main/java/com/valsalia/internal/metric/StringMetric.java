package com.valsalia.internal.metric;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Distance between two strings: the number of single-character edits, ignoring case; 0 means
 * equal.
 */
public final class StringMetric {

    private static final LevenshteinDistance DISTANCE = LevenshteinDistance.getDefaultInstance();

    private StringMetric() {
    }

    /**
     * Returns the case-insensitive edit distance of a and b.
     */
    public static int score(String a, String b) {
        // Both strings are lower-cased first, so "ABC" and "abc" score 0 and "kitten" and
        // "sitting" score 3. Null throws NullPointerException.
        return DISTANCE.apply(a.toLowerCase(), b.toLowerCase());
    }
}
