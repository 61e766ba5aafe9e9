/*
 * Builds an instrument's list of cash flow records while keeping running commitment, nominal and
 * accrued-interest balances. add() picks a builder by frequency code symbol, and every builder
 * ends in addCashFlow, which updates the balances and stamps the resulting commitment and nominal
 * on the record before appending it. accrueInterest grows the accrued balance from
 * lastValueDateIndex to a given index, so accruing up to a payment date before adding an interest
 * payment without an amount lets that payment take the whole accrued balance. setValueDateMeasures
 * copies the current balances, and setSettlementDateMeasures sums the appended records that end by
 * a settlement index.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.BusinessDayConvention;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.FrequencyCode;
import com.valsalia.cashflowengine.configuration.FrequencyCodeRegistry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.script.ScriptException;

public class CashFlowList extends ArrayList<CashFlowRecord> {

    /**
     * Mode 2 lets uninvested-commitment records after the fixing date through addCashFlow; the
     * mode is also passed to the rate computation in accrueInterest.
     */
    protected int calculationMode = 0;
    protected Instrument instrument;
    /**
     * Start of the next accrual; accrueInterest moves it to each end index it is given, so
     * successive calls cover back-to-back periods. It begins at the instrument's start index.
     */
    protected int lastValueDateIndex = 0;
    protected int lastInterestPaymentDateIndex = 0;
    /**
     * Cut-off index: outside mode 2, uninvested-commitment flows starting after it are dropped,
     * and only fees ending on or before it count as paid.
     */
    protected int fixingDateIndex;
    /**
     * Running balances changed by addCashFlow, each starting from instrument.toBigDecimal(0).
     */
    private BigDecimal commitment;
    private BigDecimal nominal;
    private BigDecimal accruedInterest;
    /**
     * Sum of the amounts of interest payment and accrued-interest records passed through
     * addCashFlow.
     */
    private BigDecimal paidInterestValue;
    /**
     * Snapshot of the running balances taken by setValueDateMeasures.
     */
    public BigDecimal commitmentValue;
    public BigDecimal nominalValue;
    public BigDecimal accruedInterestValue;
    /**
     * Totals over the records ending on or before the index given to setSettlementDateMeasures.
     */
    public BigDecimal commitmentSettlement;
    public BigDecimal nominalSettlement;
    public BigDecimal paidInterestSettlement;
    /**
     * Paid fee totals per fee type name, rebuilt by setSettlementDateMeasures; the three maps hold
     * the records coded 'F', 'f' and '0' respectively.
     */
    private HashMap<String, BigDecimal> paidFee = new HashMap();
    private HashMap<String, BigDecimal> paidFee_StraightLine = new HashMap();
    private HashMap<String, BigDecimal> paidFee_DirectPL = new HashMap();

    /**
     * Falls back to zero when no fee with this type id was summed, so an unseen fee type yields
     * zero rather than null.
     */
    public BigDecimal getPaidFee(FeeType feeType) {
        return paidFee.containsKey(feeType.id) ? paidFee.get(feeType.id) : instrument.toBigDecimal(0);
    }

    public BigDecimal getPaidFee_SL(FeeType feeType) {
        return paidFee_StraightLine.containsKey(feeType.id) ? paidFee_StraightLine.get(feeType.id) : instrument.toBigDecimal(0);
    }

    public BigDecimal getPaidFee_PL(FeeType feeType) {
        return paidFee_DirectPL.containsKey(feeType.id) ? paidFee_DirectPL.get(feeType.id) : instrument.toBigDecimal(0);
    }

    public CashFlowList(Instrument instrument, int calculationMode, int fixingDateIndex) {
        this.calculationMode = calculationMode;
        this.instrument = instrument;
        this.fixingDateIndex = fixingDateIndex;
        commitment = instrument.toBigDecimal(0);
        nominal = instrument.toBigDecimal(0);
        accruedInterest = instrument.toBigDecimal(0);
        paidInterestValue = instrument.toBigDecimal(0);
        lastValueDateIndex = instrument.startDateIndex;
        lastInterestPaymentDateIndex = instrument.startDateIndex;
    }

    /**
     * Copies references only; because BigDecimal is immutable and later updates assign new objects
     * to the running fields, the snapshot keeps the values as of this call.
     */
    public void setValueDateMeasures() {
        commitmentValue = commitment;
        nominalValue = nominal;
        accruedInterestValue = accruedInterest;
    }

    /**
     * Recomputes the settlement totals from scratch on every call, so calling it again for another
     * index does not double count; records ending after the index are ignored.
     */
    public void setSettlementDateMeasures(int settlementDateIndex) {
        commitmentSettlement = instrument.toBigDecimal(0);
        nominalSettlement = instrument.toBigDecimal(0);
        paidInterestSettlement = instrument.toBigDecimal(0);
        paidFee = new HashMap();
        paidFee_StraightLine = new HashMap();
        paidFee_DirectPL = new HashMap();
        for (CashFlowRecord cf : this) {
            if (cf.endIndex <= settlementDateIndex) {
                switch (cf.typeCode) {
                    case 'c' :
                        // this is settled commitment
                        commitmentSettlement = commitmentSettlement.add(cf.amount);
                        break;
                    case 'C' :
                        // this settled commitment
                        commitmentSettlement = commitmentSettlement.add(cf.amount);
                        break;
                    case 'I':
                        paidInterestSettlement = paidInterestSettlement.add(cf.amount);
                        break;
                    // A draw moves its amount out of the commitment and into the nominal: a 'D'
                    // record of 100 lowers commitmentSettlement by 100 and raises
                    // nominalSettlement by 100.
                    case 'D':
                    case 'G':
                        commitmentSettlement = commitmentSettlement.subtract(cf.amount);
                        nominalSettlement = nominalSettlement.add(cf.amount);
                        break;
                    case 'U':
                    case 'R':
                    case 'g':
                        nominalSettlement = nominalSettlement.add(cf.amount);
                        break;
                    case 'F':
                        // The fee type gets a zero entry even when its record falls after the
                        // fixing date, so it is listed with nothing paid.
                        if (!paidFee.containsKey(cf.typeName)) {
                            paidFee.put(cf.typeName, instrument.toBigDecimal(0));
                        }
                        // only fees up to the fixing date count as paid
                        if (cf.endIndex <= fixingDateIndex) {
                            paidFee.put(cf.typeName, paidFee.get(cf.typeName).add(cf.amount));
                        }
                        break;
                    case 'f':
                        if (!paidFee_StraightLine.containsKey(cf.typeName)) {
                            paidFee_StraightLine.put(cf.typeName, instrument.toBigDecimal(0));
                        }
                        // only fees up to the fixing date count as paid
                        if (cf.endIndex <= fixingDateIndex) {
                            paidFee_StraightLine.put(cf.typeName, paidFee_StraightLine.get(cf.typeName).add(cf.amount));
                        }
                        break;
                    case '0':
                        if (!paidFee_DirectPL.containsKey(cf.typeName)) {
                            paidFee_DirectPL.put(cf.typeName, instrument.toBigDecimal(0));
                        }
                        // only fees up to the fixing date count as paid
                        if (cf.endIndex <= fixingDateIndex) {
                            paidFee_DirectPL.put(cf.typeName, paidFee_DirectPL.get(cf.typeName).add(cf.amount));
                        }
                        break;
                    case 'i':
                        accruedInterest = accruedInterest.add(cf.amount);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ends the flows at startIndex. When a nominal is outstanding, it first pays the accrued
     * interest (if there is an interest period) and then redeems with minus the nominal, which
     * brings the nominal balance to zero.
     */
    public void closeCashFlow(int startIndex, int accrualStartDateIndex, BusinessDayConvention bdc, Currency currency, boolean isRedemption, InterestPeriod interestPeriod) {
        if (!nominal.equals(currency.zero)) {
            if (interestPeriod != null) {
                add(FrequencyCodeRegistry.lookupChar('I'), FeeTypeMap.get(""), startIndex, bdc, null, null, currency, interestPeriod, accrualStartDateIndex, startIndex);
            }
            add(FrequencyCodeRegistry.lookupChar('R'), FeeTypeMap.get(""), startIndex, bdc, nominal.negate(), null, currency, interestPeriod, startIndex, startIndex);
        }
        // Pays interest that is still accrued, for instance when the nominal was already zero so
        // the first branch added no interest payment.
        if (!accruedInterest.equals(currency.zero) && interestPeriod != null) {
            add(FrequencyCodeRegistry.lookupChar('I'), FeeTypeMap.get(""), startIndex, bdc, null, null, currency, interestPeriod, accrualStartDateIndex, startIndex);
        }
    }

    /**
     * Scales the template with times(quantity) and sends the result through the same filter and
     * balance update as any other record.
     */
    public CashFlowRecord addCashFlow(CashFlowRecord cfTemplate, BigDecimal quantity) {
        CashFlowRecord cf = cfTemplate.times(quantity);
        addCashFlow(cf);
        return cf;
    }

    /**
     * Records are appended in call order; getPrincipal and getLastCashFlowOnDate rely on that
     * order being by start index.
     */
    public void addCashFlow(CashFlowRecord cf) {

        // only add uninvested commitment before the fixing date
        if (calculationMode == 2 || cf.typeCode != 'U' || cf.startIndex <= fixingDateIndex) {

            // A filtered record is neither appended nor counted in the balances; in mode 2 no
            // record is filtered.
            switch (cf.typeCode) {
                case 'R':
                    nominal = nominal.add(cf.amount);
                    break;
                case 'U':
                    nominal = nominal.add(cf.amount);
                    break;
                case 'C':
                    commitment = commitment.add(cf.amount);
                    break;
                case 'c' :
                    commitment = commitment.add(cf.amount);
                    break;
                // Draws ('D' and 'G') shift the amount from commitment to nominal, leaving
                // commitment plus nominal unchanged.
                case 'D':
                    commitment = commitment.subtract(cf.amount);
                    nominal = nominal.add(cf.amount);
                    break;
                case 'G':
                    commitment = commitment.subtract(cf.amount);
                    nominal = nominal.add(cf.amount);
                    break;
                case 'g':
                    nominal = nominal.add(cf.amount);
                    break;
                case 'I':
                    // interest payments reduce the accrued interest and are added to the paid interest
                    accruedInterest = accruedInterest.subtract(cf.amount);
                    paidInterestValue = paidInterestValue.add(cf.amount);
                    break;
                // Accrued-interest records raise the accrued balance and are also added to
                // paidInterestValue, as payments are.
                case 'i':
                    accruedInterest = accruedInterest.add(cf.amount);
                    paidInterestValue = paidInterestValue.add(cf.amount);
                    break;
            }

            // Stamps the balances after this record's own update; types without a case above still
            // get the current balances.
            cf.setBalances(commitment, nominal);
            add(cf);
        }
    }

    /**
     * Turns a schedule entry into one or more records; symbols without a case add nothing.
     */
    public void add(FrequencyCode frequencyCode, FeeType feeType, int valueDateIndex, BusinessDayConvention bdc, BigDecimal amount, BigDecimal percentage, Currency currency, InterestPeriod interestPeriod, int accrualStartDateIndex, int accruedInterestDateIndex) {

        // adjust the value date index to a banking day
        int bankingDayIndex = instrument.calendar.isHoliday(valueDateIndex) ? bdc.adjust(instrument.calendar, valueDateIndex) : valueDateIndex;
        
        // The record date follows the adjusted day only when the convention says so, while the
        // adjusted day is always passed on as the banking day.
        int cfDateIndex = bdc.isSameDay() ? bankingDayIndex : valueDateIndex;

        switch (frequencyCode.symbol) {
            case 'c' :
                // Cancels the whole commitment balance; any given amount is ignored.
                addCashFlow(new CashFlowRecord(frequencyCode, null, cfDateIndex, bankingDayIndex, commitment.negate(), instrument.currency, 0, 0));
                break;
            case 'C':
                addCashFlow(new CashFlowRecord(frequencyCode, null, cfDateIndex, bankingDayIndex, amount != null ? amount : instrument.toBigDecimal(0), instrument.currency, 0, 0));
                break;
            case 'D' :
            case 'G' :
                addPrincipal(frequencyCode, cfDateIndex, bankingDayIndex, amount, currency);
                break;
            case 'U':
                // only up to the fixing date
                if (cfDateIndex <= fixingDateIndex) {
                    // addCashFlow checks the record's start index against the same cut-off again
                    // unless in mode 2.
                    addRedemption(frequencyCode, cfDateIndex, bankingDayIndex, amount);
                }
                break;
            case 'R':
                addRedemption(frequencyCode, cfDateIndex, bankingDayIndex, amount);
                break;
            case 'g' :
                addRedemption(frequencyCode, cfDateIndex, bankingDayIndex, amount);
                break;
            case 'F':
            case 'f':
                addFeeCashFlow(frequencyCode, feeType, cfDateIndex, bankingDayIndex, amount, percentage, currency, accrualStartDateIndex, accruedInterestDateIndex);
                break;
            case 'Y':
            case 'y':
                // Fees coded 'Y', 'y' and '0' get the record date as both start and end of their
                // period, unlike 'F' and 'f', which take the accrual indexes given by the caller.
                addFeeCashFlow(frequencyCode, feeType, cfDateIndex, bankingDayIndex, amount, percentage, currency, cfDateIndex, cfDateIndex);
                break;
            case '0':
                addFeeCashFlow(frequencyCode, feeType, cfDateIndex, bankingDayIndex, amount, percentage, currency, cfDateIndex, cfDateIndex);
                break;
            case 'i':
                addAccruedInterest(cfDateIndex, bankingDayIndex, amount, currency, accrualStartDateIndex);
                break;
            case 'I':
                addInterest(frequencyCode, feeType, cfDateIndex, bankingDayIndex, amount, currency, interestPeriod, accrualStartDateIndex);
                break;
            case 'A':
                // annuity: the accrued interest is paid first, the remainder of the annuity redeems the nominal
                BigDecimal amortizingAmount = (amount != null ? amount : instrument.toBigDecimal(0));
                CashFlowRecord annuity = new CashFlowRecord('A', cfDateIndex, bankingDayIndex, amortizingAmount, instrument.currency, accrualStartDateIndex, cfDateIndex);
                // The interest part is the whole accrued balance, and adding it brings
                // accruedInterest back to zero. For example, an annuity of 1000 with 200 accrued
                // pays 200 interest and leaves 800 for redemption.
                CashFlowRecord interestPayment = new CashFlowRecord('I', cfDateIndex, bankingDayIndex, accruedInterest, instrument.currency, accrualStartDateIndex, cfDateIndex);
                addCashFlow(interestPayment);
                BigDecimal redemptionAmount = amortizingAmount.subtract(interestPayment.amount);
                // check if the change in nominal mean to redeem all: nominal + redemption = 0 ==> redemption = - nominal
                if (nominal.add(redemptionAmount).compareTo(BigDecimal.ZERO) == instrument.redemptionSign) {
                    // For an instrument whose redemptionSign is 1 and nominal is -500, a
                    // redemption of 800 gives 300, whose sign is 1, so the redemption is cut to
                    // 500 and the nominal ends at zero.
                    redemptionAmount = nominal.negate();
                }
                CashFlowRecord principalPayment = new CashFlowRecord('R', cfDateIndex, bankingDayIndex, redemptionAmount, instrument.currency, cfDateIndex, cfDateIndex);
                addCashFlow(principalPayment);
                break;
        }
    }

    /**
     * creates a cash flow record for a fee and adds it to the cash flow list
     *
     * @param frequencyCode
     * @param valueDateIndex
     * @param bankingDayIndex
     * @param amount
     * @param percentage
     * @param currency
     * @return
     */
    protected CashFlowRecord addFeeCashFlow(FrequencyCode frequencyCode, FeeType feeType, int valueDateIndex, int bankingDayIndex, BigDecimal amount, BigDecimal percentage, Currency currency, int startDateIndex, int endDateIndex) {
        // A percentage applies only when no amount is given: a nominal of -1000 with 0.01 gives a
        // fee of 10, and no rounding is applied here. If neither is given, the fee is zero.
        if (percentage != null && amount == null) {
            amount = nominal.negate().multiply(percentage);
        } else {
            amount = amount != null ? amount : instrument.toBigDecimal(0);
        }
        CashFlowRecord cf = new CashFlowRecord(frequencyCode, feeType, valueDateIndex, bankingDayIndex, amount, currency, startDateIndex, endDateIndex);
        this.addCashFlow(cf);
        return cf;
    }

    /**
     * creates a cash flow record for principal payments (draws and withdrawals) and adds it to the cash flow list
     *
     * @return
     */
    protected CashFlowRecord addPrincipal(FrequencyCode frequencyCode, int valueDateIndex, int bankingDayIndex, BigDecimal amount, Currency currency) {
        // Draws get the same cap to the outstanding nominal as redemptions, so a draw that would
        // overshoot becomes minus the nominal.
        amount = (amount != null ? amount : instrument.toBigDecimal(0));
        // check if the change in nominal mean to redeem all: nominal + redemption = 0 ==> redemption = - nominal
        if (nominal.add(amount).compareTo(BigDecimal.ZERO) == instrument.redemptionSign) {
            amount = nominal.negate();
        }
        CashFlowRecord cfMovement = new CashFlowRecord(frequencyCode, null, valueDateIndex, bankingDayIndex, amount, instrument.currency, 0, 0);
        this.addCashFlow(cfMovement);
        return cfMovement;
    }

    /**
     * Used for 'U', 'R' and 'g'. A null amount becomes zero before the cap to the outstanding
     * nominal is checked.
     */
    private CashFlowRecord addRedemption(FrequencyCode frequencyCode, int valueDateIndex, int bankingDayIndex, BigDecimal amount) {
        amount = (amount != null ? amount : instrument.toBigDecimal(0));
        // check if the change in nominal mean to redeem all: nominal + redemption = 0 ==> redemption = - nominal
        if (nominal.add(amount).compareTo(BigDecimal.ZERO) == instrument.redemptionSign) {
            amount = nominal.negate();
        }
        CashFlowRecord cfEnding = new CashFlowRecord(frequencyCode, null, valueDateIndex, bankingDayIndex, amount, instrument.currency, 0, 0);
        this.addCashFlow(cfEnding);
        return cfEnding;
    }

    /**
     * creates a cash flow record for interest payments
     *
     * @param frequencyCode
     * @param valueDateIndex
     * @param bankingDayIndex
     * @param amount
     * @param currency
     * @param interestPeriod
     * @param accrualStartDateIndex
     * @return
     */
    protected CashFlowRecord addInterest(FrequencyCode frequencyCode, FeeType feeType, int valueDateIndex, int bankingDayIndex, BigDecimal amount, Currency currency, InterestPeriod interestPeriod, int accrualStartDateIndex) {
        // a given interest amount is used directly, otherwise the accrued interest
        amount = amount != null ? amount : accruedInterest;
        // The accrual period passed to the record runs from accrualStartDateIndex to the payment
        // date.
        CashFlowRecord cfInterest = new CashFlowRecord(frequencyCode, feeType, valueDateIndex, bankingDayIndex, amount, currency, accrualStartDateIndex, valueDateIndex);
        addCashFlow(cfInterest);
        return cfInterest;
    }

    /**
     * creates a cash flow record for accrued interest
     *
     * @param valueDateIndex
     * @param bankingDayIndex
     * @param amount
     * @param currency
     * @param accrualStartDateIndex
     * @return
     */
    protected CashFlowRecord addAccruedInterest(int valueDateIndex, int bankingDayIndex, BigDecimal amount, Currency currency, int accrualStartDateIndex) {
        amount = amount != null ? amount : instrument.toBigDecimal(0);
        // Passing the record through addCashFlow adds its amount to both accruedInterest and
        // paidInterestValue.
        CashFlowRecord cfAccruedInterest = new CashFlowRecord('i', null, valueDateIndex, bankingDayIndex, amount, false, currency, accrualStartDateIndex, valueDateIndex);
        addCashFlow(cfAccruedInterest);
        return cfAccruedInterest;
    }

    /**
     * accrues interest from the last accrual value date up to the given index (the last accrual value date is kept)
     *
     * @param accrualEndDateIndex
     * @param interestPeriod
     */
    public void accrueInterest(int accrualEndDateIndex, InterestPeriod interestPeriod) throws ScriptException {
        // calculate the interest accrual
        BigDecimal interest = null;
        // Without an interest period nothing accrues, but lastValueDateIndex still moves to the
        // end index.
        if (interestPeriod != null) {
            BigDecimal fixedAmount = interestPeriod.fixedAmount;
            byte scale = interestPeriod.currency.scale;
            RoundingMode roundingMode = interestPeriod.currency.roundingMode;
            // A zero-length period accrues nothing and asks for no rate.
            if (accrualEndDateIndex == lastValueDateIndex) {
                interest = instrument.toBigDecimal(0);
            } else {
                // A fixed amount takes the place of the nominal times the rate (computeRate gives
                // one then), so it accrues as the amount per year times the day fraction.
                interest = (fixedAmount != null
                        ? fixedAmount
                        : nominal.negate())
                        .multiply(BigDecimal.valueOf(instrument.calendar.getYearFraction(lastValueDateIndex, accrualEndDateIndex, interestPeriod.dayCountConvention)))
                        .multiply(interestPeriod.computeRate(instrument.calendar.getDateTime(lastValueDateIndex), calculationMode))
                        .setScale(scale, roundingMode);
            }
        } else {
            interest = instrument.toBigDecimal(0);
        }
        // The rate is taken as of the period start. For example, a nominal of -1000 over a year
        // fraction of 0.5 at a rate of 0.04 adds 20.00 with a currency scale of 2.
        accruedInterest = accruedInterest.add(interest);
        // Moving the start forward keeps the next call from accruing the same days again.
        lastValueDateIndex = accrualEndDateIndex;
    }

    public BigDecimal getPrincipal(Date forwardDate) {
        // Maps the date to its calendar index before searching.
        return getPrincipal(instrument.calendar.getDate(forwardDate).index);
    }

    /**
     * Returns the principal of the last record starting on or before the index that has one; null
     * if none, e.g. before the first flow.
     */
    public BigDecimal getPrincipal(int dateIndex) {
        // Shadows the nominal balance field; this search uses only the records.
        BigDecimal nominal = null;
        for (CashFlowRecord cf : this) {
            if (cf.startIndex <= dateIndex && cf.principal != null) {
                nominal = cf.principal;
            }
            // Stops at the first later record, which assumes the records are in start index order.
            if (cf.startIndex > dateIndex) {
                break;
            }
        }
        return nominal;
    }

    public CashFlowRecord getLastCashFlowOnDate(Date date) {
        return getLastCashFlowOnDate(instrument.calendar.getDate(date).index);
    }

    /**
     * Returns null for an empty list or when the first record starts after the index; like
     * getPrincipal, it stops at the first later record.
     */
    public CashFlowRecord getLastCashFlowOnDate(int dateIndex) {
        CashFlowRecord lastCF = null;
        for (Iterator<CashFlowRecord> it = iterator(); it.hasNext();) {
            CashFlowRecord currentCF = it.next();
            if (currentCF.startIndex <= dateIndex) {
                lastCF = currentCF;
            } else {
                break;
            }
        }
        return lastCF;
    }
}
