package com.valsalia.core.math;

/**
 * Numeric helpers used by the pricing routines.
 */
public final class MathFunctions {

    private MathFunctions() {
    }

    /**
     * Returns e raised to the power x.
     */
    public static double exp(double x) {
        // Overflow gives positive infinity, and a large negative x gives 0.
        return Math.exp(x);
    }
}
