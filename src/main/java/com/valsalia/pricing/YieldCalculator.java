/*
 * Prices a set of cash-flow records by discounting them, and solves by the secant method for the
 * flat rate or the curve spread that reproduces a given price. solveYield discounts over day
 * counts from accDate on a 365-day year and can include fee flows. presentValueAtSpread and
 * solveSpread drop flows of type 'A' and flows ending on or before the date, look up a fitted
 * curve rate for each flow, and discount continuously at that rate plus the spread. Both solvers
 * start from 0 and 0.1 and stop when a step is within 1e-7 or after 999 updates.
 */
package com.valsalia.pricing;

import com.valsalia.cashflowengine.configuration.CurveFitCache;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.instrument.CashFlowRecord;
import com.valsalia.core.math.MathFunctions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * This class calculates the following:
 *      present value of a collection of separate CashFlow objects
 *          at various discount rates, and with or without fees
 *      internal rate of return of a collection of separate CashFlow objects
 *          with or without fees
 *      spread over a discount curve of a collection of separate CashFlow objects
 *          with or without fees
 */

public class YieldCalculator {

    private static final Logger logger = Logger.getLogger(YieldCalculator.class.getName());

    /** The rounding mode to use for BigDecimal instances */
    public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_EVEN;

    /**
     * Flows that are not fees always count. Fee flows (type 'F') count only when targetFee is ALL
     * or its id equals the flow's typeName, and a null targetFee excludes every fee.
     */
    private static double feesPresentValue(int accDate, CashFlowRecord[] cfarr,double discrate, FeeType targetFee) {

        double resultValue=0;

        for (int k=0;k<cfarr.length;k++){
            if ((cfarr[k].typeCode!='F')||((targetFee!=null)&&(targetFee.equals(FeeTypeMap.ALL)))||((targetFee!=null)&&(cfarr[k].typeCode=='F')&&(cfarr[k].typeName.equals(targetFee.id)))) {
                // The factor is exp(-discrate*(endIndex-accDate)/365). For example, a rate of 0.05
                // on a flow 365 days out gives exp(-0.05), about 0.9512.
                resultValue+=cfarr[k].getAmount().doubleValue()*discountFactor(-discrate,cfarr[k].endIndex,accDate);
            }
        }

        return resultValue;

    }

    public static double solveYield(int accDate, BigDecimal FinPrice, Collection<CashFlowRecord> cfs, FeeType targetFee) {

        //Solve for the fin price using secant method
        double x0=0,x1=0.1,x2;
        double y0=0,y1=0;
        double step=1;
        double tol=0.0000001;
        int cnt=1;
        CashFlowRecord[] cfarr= cfs.toArray(new CashFlowRecord[cfs.size()]);

        // The value at x0=0 is the undiscounted sum minus the price. The loop shifts it into y0
        // before computing y1.
        y1=feesPresentValue(accDate,cfarr,x0,targetFee)-FinPrice.doubleValue();


        while ((Math.abs(step)>tol)&&(cnt<1000)){
            cnt+=1;

            //Calculate the function at current iteration
            y0=y1;
            y1=feesPresentValue(accDate,cfarr,x1,targetFee)-FinPrice.doubleValue();

            //Calculate the new value
            x2=x1-(y1*(x1-x0))/(y1-y0);
            x0=x1;
            x1=x2;
            // The step is the change just made to the estimate, and it is tested against tol.
            step=x2-x0;

        }

        // The last estimate is returned even when the iteration cap ends the loop, with no signal
        // that it did not converge.
        return x1;
    }

    /**
     * Each term equals x*exp(-(z+incr)*y). For example, 100 at y=2 with z=0.03 and incr=0.01 gives
     * 100*exp(-0.08), about 92.31.
     */
    private static double discountedSum(Double[] x,Double[] y, Double[] z,double incr){

        double cumsum=0;

        for (int i=0;i<x.length;i++){
            cumsum += x[i]*MathFunctions.exp(-z[i]*y[i])*MathFunctions.exp((-incr)*y[i]);
        }


        return cumsum;
    }

    public static double presentValueAtSpread(Integer accDate, Collection<CashFlowRecord> cfs, String CurveProductCode, double targetSpread) {

        ArrayList<CashFlowRecord> acfs = new ArrayList<CashFlowRecord>();
        for (CashFlowRecord cr : cfs){
            // Only flows ending strictly after the date and not of type 'A' are kept.
            if ((cr.endIndex>accDate)&&(cr.typeCode!='A')){
                acfs.add(cr);
            }
        }

        Double[] Amount = new Double[acfs.size()];
        Double[] T=new Double[acfs.size()];
        Double[] R=new Double[acfs.size()];

        for (int k=0;k<acfs.size();k++){
            CashFlowRecord cf=acfs.get(k);
            Amount[k]=cf.amount.doubleValue();
            // Year fraction on a 365-day basis: 730 days gives 2.0.
            T[k]=(cf.endIndex-accDate)/365.0;

            // The curve rate fitted for this product code between the date and the flow's end.
            R[k]= CurveFitCache.getFitted(CurveProductCode, accDate, cf.endIndex);
        }



        return discountedSum(Amount, T, R, targetSpread);

    }

    public static double solveSpread(Integer accdate,
                                     BigDecimal FinPrice,
                                     Collection<CashFlowRecord> cfs,
                                     String CurveProductCode){


        double x0=0,x1=0.1,x2;
        double y0=0,y1=0;
        double step=1;
        double tol=0.0000001;
        int cnt=1;

        //Find non-accrued cash flows to calculate discounted sum
        ArrayList<CashFlowRecord> acfs = new ArrayList<CashFlowRecord>();
        for (CashFlowRecord cr : cfs){
            if ((cr.endIndex>accdate)&&(cr.typeCode!='A')){
                acfs.add(cr);
            }
        }

        Double[] Amount = new Double[acfs.size()];
        Double[] T=new Double[acfs.size()];
        Double[] R=new Double[acfs.size()];

        for (int k=0;k<acfs.size();k++){
            CashFlowRecord cf=acfs.get(k);
            Amount[k]=cf.amount.doubleValue();
            T[k]=(cf.endIndex-accdate)/365.0;

            R[k]= CurveFitCache.getFitted(CurveProductCode, accdate, cf.endIndex);
        }

        // The price is added rather than subtracted, so the root is where the discounted sum
        // equals minus the price; a negative price therefore matches a positive sum.
        y1=discountedSum(Amount, T, R, x0)+FinPrice.doubleValue();

        while ((Math.abs(step)>tol)&&(cnt<1000)){
            cnt+=1;

            //Calculate the function at current iteration
            y0=y1;
            // The same secant update as solveYield, with the spread as the unknown and the curve
            // rates held fixed.
            y1=discountedSum(Amount, T, R, x1)+FinPrice.doubleValue();

            //Calculate the new value
            x2=x1-(y1*(x1-x0))/(y1-y0);
            x0=x1;
            x1=x2;
            step=x2-x0;

        }

        return x1;
    }

    public static double exp(double x) {
    	return MathFunctions.exp(x);
    }

    /**
     * Returns exp(r*(t1-t0)/365), so a negative r with t1 after t0 discounts, and with t1 before
     * t0 it grows the value.
     */
    public static double discountFactor(double r, int t1, int t0) {
    	return MathFunctions.exp(r*(t1-t0)/365.0);
    }


}
