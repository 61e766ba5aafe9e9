/*
 * Fits cubic curves through pillar points placed on a shared IndexedCalendar and caches the fitted
 * value for each calendar index, keyed by curve id and base index. getInstance must run first,
 * because it creates the one instance whose calendar and cache all the static methods read; later
 * calls ignore their argument. fitCurve converts each pillar's period offset from the base date
 * into a calendar index. Then, for each index from the base onward, it picks four consecutive
 * pillars, solves for the cubic through them by Gaussian elimination and evaluates that cubic at
 * the index. hasFit and getFitted read the stored arrays.
 */
package com.valsalia.cashflowengine.configuration;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedDate;

import java.util.Date;
import java.util.HashMap;

/**
 * Singleton cache of fitted curves.
 */
public final class CurveFitCache {

    /**
     * Stays null until getInstance runs; until then fitCurve, getFitted and hasFit throw
     * NullPointerException.
     */
    private static CurveFitCache instance = null;
    private HashMap<String, HashMap<Integer, Double[]>> fitCache;
    private IndexedCalendar calendar;

    private CurveFitCache(IndexedCalendar indexedCalendar) {
        fitCache = new HashMap();
        fitCache = new HashMap<String, HashMap<Integer, Double[]>>();
        this.calendar = indexedCalendar;
    }

    public static CurveFitCache getInstance(IndexedCalendar indexedCalendar) {
        if (instance == null) {
            instance = new CurveFitCache(indexedCalendar);
        }
        return instance;
    }

    /**
     * Each pillars row must hold an Integer multiple, a String unit and a Double value, in that
     * order, and at least four rows are needed or the window lookup runs past the arrays. The
     * returned array is indexed by calendar index, and entries before the base date's index stay
     * null.
     */
    public static Double[] fitCurve(String curveID, Date baseDate, Object[][] pillars) {
        IndexedDate baseIndexDate = instance.calendar.getDate(baseDate);
        Double[] values = new Double[instance.calendar.size()];

        double[] pillarIndices = new double[pillars.length];
        double[] pillarValues = new double[pillars.length];
        for (int p = 0; p < pillars.length; p++) {
            Integer multiple = (Integer) pillars[p][0];
            String unit = (String) pillars[p][1];
            // Pillar x-coordinates are absolute calendar indices, not counts from the base, so the
            // cubic is fitted in index space.
            pillarIndices[p] = instance.calendar.addPeriod(baseIndexDate, multiple, unit).index;
            pillarValues[p] = (Double) pillars[p][2];
        }

        //prepare curve fitting matrices
        for (int m = baseIndexDate.index; m < instance.calendar.size(); m++) {
            int targetIndex = m;
            double value;
            double coef = m;

            //fit a cubic curve
            double[] values2 = pillarValues;

            double[] indices = pillarIndices;
            int left = 0;
            // Steps in threes so that adjacent four-point windows share an end pillar. With 4, 5
            // or 6 pillars the bound is 0, so pillars 0 to 3 are always used. With seven pillars
            // at indices 10 to 70 the bound is 3. For target 35, pillar 3 (index 40) is not below
            // the target, so pillars 0 to 3 are used. For target 45 or any later index, left
            // becomes 3 and pillars 3 to 6 are used, which extrapolates past 70.
            while (left < indices.length - (4 + ((indices.length - 1) % 3))) { //find the base pillar to the left

                //compare index of third point in subset to target index
                if (indices[left + 3] < coef) {
                    //too little
                    left += 3;
                } else {
                    //such left pillar is found
                    break;
                }
            }

            //determine model coefficients
            double[][] a = new double[4][5]; //A*x=B -> A|B notation
            // Each row is one pillar laid out as x cubed, x squared, x, 1 and then the pillar
            // value as right-hand side, so the solution holds a, b, c and d of a x^3 + b x^2 + c x
            // + d.
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 3; c++) {
                    a[r][c] = Math.pow(indices[left + r], (3 - c));
                }
                a[r][3] = 1;
                a[r][4] = values2[left + r];
            }

            //solve matrix equation to get the coefficients
            //begin linear equation solving function
            double[][] aMatrix = a;
            double[] xMatrix = new double[aMatrix.length];

            //Swap entries so that this[p][p] is the largest entry in column p below row p
            //search for largest value
            int[] permutation = new int[aMatrix.length];
            for (int k = 0; k < permutation.length; k++) {
                permutation[k] = k;
            }
            // Partial pivoting swaps up the row with the largest absolute entry in column p before
            // eliminating, which limits rounding error when entries span many magnitudes, as cubed
            // indices do.
            for (int p = 0; p < aMatrix.length; p++) {
                int max = p;
                for (int j = p + 1; j < aMatrix.length; j++) {
                    if (Math.abs(aMatrix[max][p]) < Math.abs(aMatrix[j][p])) {
                        max = j;
                    }
                }

                //swap
                if (max != p) {
                    int cache = permutation[p];
                    permutation[p] = permutation[max];
                    permutation[max] = cache;
                    double temp;
                    // Whole augmented rows are swapped, right-hand side included, so a swap does
                    // not change the solution.
                    for (int q = 0; q < aMatrix[0].length; q++) {
                        temp = aMatrix[p][q];
                        aMatrix[p][q] = aMatrix[max][q];
                        aMatrix[max][q] = temp;
                    }
                }

                double pivot = aMatrix[p][p];
                // If two pillars in the window share a calendar index, the system is singular and
                // the fit aborts with a RuntimeException.
                if (Math.abs(pivot) < 1E-15) {
                    throw new RuntimeException("Singularity detected");
                }

                // Clears column p from every lower row, which leaves an upper-triangular matrix
                // for back substitution.
                for (int i = p + 1; i < aMatrix.length; i++) {
                    double alpha = aMatrix[i][p] / aMatrix[p][p];
                    for (int j = p; j < aMatrix[0].length; j++) {
                        aMatrix[i][j] -= alpha * aMatrix[p][j];
                    }
                }
            }

            //backwards substitution
            for (int i = aMatrix.length - 1; i >= 0; i--) {
                // Column index 4, equal to the row count, is the right-hand side.
                xMatrix[i] = aMatrix[i][aMatrix.length];

                for (int j = i + 1; j < aMatrix.length; j++) {
                    xMatrix[i] -= xMatrix[j] * aMatrix[i][j];
                }

                xMatrix[i] /= aMatrix[i][i];
            }

            //end linear equation solving function          
            //unswap
            double[] cache = new double[xMatrix.length];
            for (int q = 0; q < permutation.length; q++) {
                cache[permutation[q]] = xMatrix[q];
            }

            //calculate value according to coefficients
            value = 0;
            // Evaluates a m^3 + b m^2 + c m + d at the target index, using the solved
            // coefficients.
            for (int row = 0; row < xMatrix.length; row++) {
                value += xMatrix[row] * Math.pow(targetIndex, (3 - row));
            }

            values[m] = value;
        }

        //add everything to the cache
        HashMap<Integer, Double[]> add;
        if (instance.fitCache.containsKey(curveID)) {
            add = instance.fitCache.get(curveID);
        } else {
            add = new HashMap<Integer, Double[]>();
        }
        // Refitting the same curve at the same base index replaces the earlier array, while arrays
        // for the curve's other base indices are kept.
        add.put(baseIndexDate.index, values);
        instance.fitCache.put(curveID, add);
        return values;
    }

    public static Double getFitted(String curveID, Integer date, int days) {
        // days is used directly as a calendar index into the stored array, not as an offset from
        // the base. An unknown curve or base index throws NullPointerException, and an index
        // before the base returns null.
        return instance.fitCache.get(curveID).get(date)[days];
    }

    public static boolean hasFit(String curveID, Integer date) {
        // Checking this before getFitted avoids the NullPointerException that getFitted throws
        // when no fit is stored.
        if (instance.fitCache.containsKey(curveID)) {
            return instance.fitCache.get(curveID).containsKey(date);
        } else {
            return false;
        }
    }
}
