/*
 * Builds a loan-like instrument from interest periods, recurring schedules, one-time payments and
 * reconciliation amounts, then values it at a value date. The chained add methods only store
 * inputs, converting dates to calendar indices and codes to registry objects.
 * rollOutCashFlowSchedule turns those inputs into a CashFlowList, walking the change dates that
 * getEvents collects. process splits time at breakpoints and rolls out a contract and a settlement
 * schedule for each block. calcAmortization then solves yields per fee-type index and derives
 * interest smoothing and unamortised fees, which process stores as measures and generatePostings
 * turns into accounting entries. contractCfs, settlementCfs, measures and trace are shared fields
 * that process sets and the other methods read, so they are only meaningful after process has run.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.core.impairment.ImpairmentPortfolio;
import com.valsalia.accounting.ledger.AccountCodeResolver;
import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.accounting.ledger.AccountingEvent;
import com.valsalia.accounting.ledger.AccountingScopeMap;
import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedDate;
import com.valsalia.cashflowengine.configuration.AccrualMode;
import com.valsalia.cashflowengine.configuration.AccrualModeRegistry;
import com.valsalia.cashflowengine.configuration.BusinessDayConvention;
import com.valsalia.cashflowengine.configuration.BusinessDayConventionRegistry;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.CurveRegistry;
import com.valsalia.cashflowengine.configuration.DayCountConvention;
import com.valsalia.cashflowengine.configuration.DayCountConventionRegistry;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.FixedRate;
import com.valsalia.cashflowengine.configuration.FrequencyCode;
import com.valsalia.cashflowengine.configuration.FrequencyCodeRegistry;
import com.valsalia.cashflowengine.configuration.InclusionRule;
import com.valsalia.cashflowengine.configuration.InclusionRuleRegistry;
import com.valsalia.cashflowengine.configuration.RateHistRegistry;
import com.valsalia.cashflowengine.configuration.RateProvider;
import com.valsalia.cashflowengine.configuration.Script;
import com.valsalia.cashflowengine.configuration.Settings;
import com.valsalia.pricing.YieldCalculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

/**
 * cash-flow instrument.
 */
public class Instrument implements Comparable<Instrument> {

    public static final Logger logger = Logger.getLogger(Instrument.class.getName());
    /**
     * Day divisor used to annualise yields: calcAmortization passes yield × days / 365 to
     * YieldCalculator.exp.
     */
    public static final BigDecimal BigDecimal365 = BigDecimal.valueOf(365);
    public static final String INSTRUMENT_TYPE_LOAN = "loan";
    
    /**
     * Calculation modes passed to rollOutCashFlowSchedule and getEvents. BASE builds the contract
     * schedule, and SETTLEMENT builds the settlement schedule, which also treats reconciliation
     * dates as change dates. The constructors store PAR in calculationMode.
     */
    public static final int MODE_CALCULATION_BASE = 0;
    public static final int MODE_CALCULATION_PAR = 1;
    public static final int MODE_CALCULATION_SETTLEMENT = 2;
    
    /**
     * Every date in this class is kept as an index into this calendar, so all date arguments must
     * resolve in it.
     */
    public IndexedCalendar calendar;
                        
    /**
     * generatePostings only uses accounting events whose instrumentType equals this value exactly,
     * case included.
     */
    public String idInstrumentType="loan"; // Loan or category determining the processing route
    public String idCommitment;
    public String id; // the loan contract id or equivalent. If there are multiple loans for one commitment, make sure this value is unique
    public int calculationMode = MODE_CALCULATION_PAR ;
    
    public int startDateIndex; // start of accounting period for this processing
    /**
     * rollOutCashFlowSchedule closes the cash flow list on this index and emits no schedule flow
     * whose current date is after it.
     */
    public int endDateIndex; // end of accounting period for this processing (could be maturity date, but not necessarily)
    
    public Currency currency;
    public BusinessDayConvention businessDayConvention; 
    public int al = 1; // 1 = asset, otherwise liability
    public int redemptionSign = 1; // sign of nominal + redemption when a redemption overshoots: +1 for assets, -1 for liabilities
    
    public ImpairmentPortfolio collectiveImpairmentPortfolio = null;    // Used for collective impairment calculation
    public String discountRate = null;
    public BigDecimal discountSpread = null;
    
    /**
     * process replaces both lists for every date block. calcAmortization and printCashFlowSchedule
     * read these fields rather than rolling out fresh lists, so they reflect the latest block.
     */
    public CashFlowList contractCfs;    
    public CashFlowList settlementCfs;
    public CashFlowList tempCashFlowList;
    
    /**
     * Keyed by date index, so a second amount for the same date replaces the first. getEvents
     * turns the keys into change dates only in settlement mode.
     */
    private TreeMap<Integer, BigDecimal> reconciliationAmounts = new TreeMap<>();
    private TreeMap<Integer, BigDecimal> expectedRecoveryAmounts = new TreeMap<>();
    /**
     * rollOutCashFlowSchedule sorts this list in place each time it runs. getEvents steps each
     * schedule's internal date cursor and resets it, so the cursor state lives in these objects.
     */
    private ArrayList<PeriodSchedule> schedules = new ArrayList<>(); // add as many flows as necessary; may include repayments, drawings, fees, charges
    /**
     * Sorted in place on every rollout so that payments can be consumed in value-date order.
     * feeTypesWith reads it to find the fee types that get their own EIR index.
     */
    private ArrayList<FeeEntry> oneTimePayments = new ArrayList<>();
    /**
     * Kept sorted by InterestPeriod's own ordering. rollOutCashFlowSchedule and
     * printCashFlowSchedule walk the periods in that order.
     */
    private TreeSet<InterestPeriod> interestPeriods = new TreeSet<>();
    
    /**
     * Created lazily by addAttributes or putAttribute. attribute treats a null map as empty.
     */
    public HashMap<String,String> attributeMap = null;
    
    // Instrument measures
    public MeasureTable measures = null;
    /**
     * Measures of the previous run. generatePostings reads them for events that name a previous
     * measure, and process never replaces this table.
     */
    public MeasureTable measures_p = new MeasureTable(FeeTypeMap.values());
    public MeasureTable measures_import = new MeasureTable(FeeTypeMap.values());
    
    /**
     * generatePostings appends to this list and never clears it, so repeated calls accumulate
     * entries.
     */
    public ArrayList<AccountingEntry> accountingEntries = new ArrayList<>();
    
    public StringBuilder trace; // this string used for trace/audit only
    /**
     * Set by buildTraceHeaders. calcAmortization prints them and formats each trace row with
     * formatStr, so they are only valid after a traced process call.
     */
    public String header0,header1,formatStr;

    /**
     * Every other constructor ends here. The parent id is stored as idCommitment, and
     * calculationMode is always reset to PAR.
     */
    public Instrument(IndexedCalendar calendar, String idParentInstrument, String idInstrument, String idInstrumentType,
            int startDateIndex, int endDateIndex, Currency currency, BusinessDayConvention businessDayConvention) {
        this.calendar = calendar;
        this.idCommitment = idParentInstrument;
        this.id = idInstrument;
        this.idInstrumentType = idInstrumentType;
        this.calculationMode = MODE_CALCULATION_PAR; 
        this.startDateIndex = startDateIndex;
        this.endDateIndex = endDateIndex;
        this.currency = currency;
        this.businessDayConvention = businessDayConvention;
    }    
    
    /**
     * Defaults the type to loan and the business day convention to the one registered under "I".
     */
    public Instrument(IndexedCalendar calendar, String idParentInstrument, String idInstrument,
             int startDateIndex, int endDateIndex, Currency currency) {
        this(calendar, idParentInstrument,idInstrument,INSTRUMENT_TYPE_LOAN,
                startDateIndex,endDateIndex,
                currency, BusinessDayConventionRegistry.findConvention("I"));
        
    }

    /**
     * Resolves both date strings through the calendar and looks up the currency and convention by
     * code, so the dates must exist in the calendar.
     */
    public Instrument(IndexedCalendar calendar, String idParentInstrument, String idInstrument, String idInstrumentType,
            String startDate, String endDate, String idCurrency, String businessDayConvention) 
    {
        this(calendar, idParentInstrument,idInstrument,idInstrumentType,
                calendar.getDate(startDate).index,
                calendar.getDate(endDate).index,
                CurrencyRegistry.findByCode(idCurrency), 
                BusinessDayConventionRegistry.findConvention(businessDayConvention));
    }

    /**
     * Same as the string overload but takes Date values, each resolved to its calendar index.
     */
    public Instrument(IndexedCalendar calendar, String idParentInstrument, String idInstrument, String idInstrumentType,
            Date startDate, Date endDate, String currency, String businessDayConvention) 
    {
        this(calendar, idParentInstrument,idInstrument,idInstrumentType,
                calendar.getDate(startDate).index,
                calendar.getDate(endDate).index,
                CurrencyRegistry.findByCode(currency), 
                BusinessDayConventionRegistry.findConvention(businessDayConvention));
    }
    
    /**
     * Core schedule builder that all other addSchedule overloads reach. It wraps the already
     * resolved values in a PeriodSchedule and appends it; ordering happens only at rollout.
     */
    public Instrument addSchedule(FrequencyCode frequencyCode, FeeType feeType, int anchorDate,
            int fixedDate, boolean endOfMonth, int lastDate, int interval, int unit,
            BusinessDayConvention calendarRule, BigDecimal baseAmount, BigDecimal capAmount, Currency scheduleCurrency) {
        PeriodSchedule schedule = new PeriodSchedule(frequencyCode, feeType, anchorDate, fixedDate,
                endOfMonth, lastDate, interval, unit, calendarRule, baseAmount, capAmount, scheduleCurrency);
        schedules.add(schedule);
        return this;
    }

    /**
     * Turns the frequency char into a one-character string and uses the overload that maps unit
     * letters to numbers.
     */
    public Instrument addSchedule(char frequencyCode, String feeType, Date anchorDate,
            Date fixedDate, boolean endOfMonth, Date lastDate, int interval, String unit,
            String calendarRule, BigDecimal baseAmount, BigDecimal capAmount, String scheduleCurrency) {
        
        return addSchedule(String.valueOf(frequencyCode), feeType, anchorDate,fixedDate,endOfMonth,lastDate,interval,unit,calendarRule,baseAmount,capAmount,scheduleCurrency);
    }

    /**
     * Maps the unit letter to the numeric unit passed on as unit: D=0, W=1, M=2, Q=3,
     * T=4, S=5, Y=6. An unknown letter falls back to 2, the same as "M". The last date is
     * resolved through the calendar, so it must not be null.
     */
    public Instrument addSchedule(String frequencyCode, String feeType, Date anchorDate,
            Date fixedDate, boolean endOfMonth, Date lastDate, int interval, String unit,
            String calendarRule, BigDecimal baseAmount, BigDecimal capAmount, String scheduleCurrency) {
        
        FrequencyCode freqCode = FrequencyCodeRegistry.lookup(frequencyCode);
        FeeType ft = FeeTypeMap.get(feeType);
        int anchorDateIndex = calendar.getDate(anchorDate).index;
        int fixedDateIndex = calendar.getDate(fixedDate).index;
        int lastDateIndex = calendar.getDate(lastDate).index;
        int u = 2;
        if (unit.equalsIgnoreCase("D")) {
            u = 0;
        } else if (unit.equalsIgnoreCase("M")) {
            u = 2;
        } else if (unit.equalsIgnoreCase("Q")) {
            u = 3;
        } else if (unit.equalsIgnoreCase("S")) {
            u = 5; // semester
        } else if (unit.equalsIgnoreCase("Y")) {
            u = 6;
        } else if (unit.equalsIgnoreCase("W")) {
            u = 1;
        } else if (unit.equalsIgnoreCase("T")) {
            u = 4;
        }
        
        // A null or empty calendar rule falls back to the instrument's own business day
        // convention.
        BusinessDayConvention dayConv =  ( calendarRule==null || calendarRule.length()==0) ?
                        businessDayConvention :
                        BusinessDayConventionRegistry.findConvention(calendarRule);
        
        // A null or empty currency code means the schedule uses the instrument currency.
        Currency scheduleCur = (scheduleCurrency==null || scheduleCurrency.length()==0) ?
                        currency:
                        CurrencyRegistry.findByCode(scheduleCurrency);
        
        return addSchedule(freqCode, ft, anchorDateIndex,
                fixedDateIndex, endOfMonth, lastDateIndex, interval, u, dayConv, baseAmount, capAmount, scheduleCur);
    }

    /**
     * Here the unit is already numeric and the dates are strings. The base amount is parsed at the
     * instrument currency's scale, so "1000.5" with a scale of 2 becomes 1000.50. The cap keeps
     * the scale written in the string, and either amount is null when the string is empty.
     */
    public Instrument addSchedule(char frequencyCode, String feeType, String anchorDate,
            String fixedDate, boolean endOfMonth, String lastDate, int interval, int unit,
            String dayCountConv, String sBaseAmount, String sCapAmount, String sCurrency) {

        FrequencyCode freqCode = FrequencyCodeRegistry.lookupChar(frequencyCode);
        FeeType ft = FeeTypeMap.get(feeType);
        int anchorDateIndex = calendar.getDate(anchorDate).index;
        int fixedDateIndex = calendar.getDate(fixedDate).index;
        int lastDateIndex = calendar.getDate(lastDate).index;

        // The value passed as dayCountConv is looked up as a business day convention; empty falls
        // back to the instrument's convention.
        BusinessDayConvention dayConv = (dayCountConv == null || dayCountConv.length() == 0) ? 
            businessDayConvention : 
            BusinessDayConventionRegistry.findConvention(dayCountConv);

        BigDecimal baseAmount = (sBaseAmount != null && sBaseAmount.length() > 0) ?
                toBigDecimal(sBaseAmount, currency) : null;
        BigDecimal capAmount = (sCapAmount != null && sCapAmount.length() > 0) ?
                new BigDecimal(sCapAmount) : null;
        
        Currency scheduleCur = (sCurrency==null || sCurrency.length()==0) ?
                        currency:
                        CurrencyRegistry.findByCode(sCurrency);
        
        return addSchedule(freqCode, ft, anchorDateIndex, fixedDateIndex, endOfMonth,
                lastDateIndex, interval, unit, dayConv, baseAmount, capAmount,scheduleCur);
    }

    /**
     * Each of these wrappers fixes the frequency code: D, R, A or I, with no fee type. They leave
     * the cap and currency empty, so there is no cap and the instrument currency applies.
     */
    public Instrument addScheduledDisbursement(String anchorDate, String fixedDate,
            boolean endOfMonth, String lastDate, int interval, int unit,
            String dayCountConv, String sBaseAmount) {
        return addSchedule('D', null, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }

    public Instrument addScheduledRepayments(String anchorDate, String fixedDate,
            boolean endOfMonth, String lastDate, int interval, int unit,
            String dayCountConv, String sBaseAmount) {
        return addSchedule('R', null, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }

    public Instrument addScheduledAnnuities(String anchorDate, String fixedDate,
        boolean endOfMonth, String lastDate, int interval, int unit,
        String dayCountConv, String sBaseAmount) {
        return addSchedule('A', null, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }

    public Instrument addScheduledInterest(String anchorDate, String fixedDate,
            boolean endOfMonth, String lastDate, int interval, int unit,
            String dayCountConv, String sBaseAmount, String feeAmount) {
        return addSchedule('I', null, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }

    /**
     * Fee schedules use 'F' for EIR amortisation, 'f' for straight line and '0' for direct P&L.
     * appliesToFee recognises exactly these three codes as fee flows.
     */
    public Instrument addScheduledFeeAmortizedEIR(String feeType, String anchorDate,
        String fixedDate, boolean endOfMonth, String lastDate, int interval, int unit,
        String dayCountConv, String sBaseAmount, String feeAmount) {
        return addSchedule('F', feeType, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }
    
    public Instrument addScheduledFeeAmortizedSL(String feeType, String anchorDate,
        String fixedDate, boolean endOfMonth, String lastDate, int interval, int unit,
        String dayCountConv, String sBaseAmount, String feeAmount) {
        return addSchedule('f', feeType, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }

    public Instrument addScheduledFeeDirectPL(String feeType, String anchorDate,
            String fixedDate, boolean endOfMonth, String lastDate, int interval, int unit,
            String dayCountConv, String sBaseAmount, String feeAmount) {
        return addSchedule('0', feeType, anchorDate, fixedDate, endOfMonth, lastDate,
                interval, unit, dayCountConv, sBaseAmount, "", "");
    }
    
        
    // Without a nominal rate the period defaults to zero interest
    public Instrument addInterestPeriod(short mode, int startDate, int endDate,
        String sNominal, BigDecimal margin, String sNominal2, BigDecimal margin2, String accrual, String dayCount,
        String inclusionRule, BigDecimal fixedAmount, String sCurrency, String accrualScript) {
        
        // A nominal starting with "$" names a rate history fetched or created in RateHistRegistry;
        // any other text is parsed as a fixed rate. A missing nominal gives a fixed zero rate.
        RateProvider nominal = ( sNominal!= null && sNominal.length()>0 ) ?
                        sNominal.startsWith("$") ? 
                            RateHistRegistry.getOrCreate(sNominal)
                            : FixedRate.parse(sNominal)
                        : new FixedRate(BigDecimal.ZERO);
        
        RateProvider nominal2=null; // optional second rate
        // Unlike the first rate, a missing second rate stays null instead of becoming zero.
        if ( sNominal2!= null && sNominal2.length()>0 ) {
            nominal2 = sNominal2.startsWith("$") ? 
                        RateHistRegistry.getOrCreate(sNominal2)
                        : FixedRate.parse(sNominal2) ;
        }
        
        Currency cur = (sCurrency==null || sCurrency.length()==0) ?
                        currency:
                        CurrencyRegistry.findByCode(sCurrency);
        
        // An accrual script name is looked up as a curve; without one the period has no script.
        Script script = ( accrualScript!=null && accrualScript.length()>0 ) ? CurveRegistry.getCurve(accrualScript) : null;
        
        // Accrual mode defaults to ARREARS and the inclusion rule to InclExcl. The day count name
        // is looked up as given, even when null.
        AccrualMode accrualMode = (
            accrual == null || accrual.length() <= 0) ?
                AccrualModeRegistry.getMode("ARREARS"):
                AccrualModeRegistry.getMode(accrual);
        
        DayCountConvention dayC = DayCountConventionRegistry.getConvention(dayCount);

        InclusionRule inclRule = (
            inclusionRule == null || inclusionRule.length() <= 0) ?
                InclusionRuleRegistry.getRule("InclExcl"):
                InclusionRuleRegistry.getRule(inclusionRule);
                
        InterestPeriod loanPeriod = new InterestPeriod(mode, startDate, endDate, 
                nominal, margin, nominal2, margin2, accrualMode, dayC, inclRule, fixedAmount, cur, script);

        // interestPeriods is a TreeSet, so a period that compares equal to one already stored is
        // silently not added.
        interestPeriods.add(loanPeriod);
        return this;
    }
    
    /**
     * A null start or end date falls back to the instrument's start or end index.
     */
    public Instrument addInterestPeriod(short mode, Date startDate, Date endDate,
            String nominal, BigDecimal margin, String nominal2, BigDecimal margin2, String accrual, String dayCount,
            String inclusionRule, BigDecimal fixedAmount, String sCurrency, String accrualScript) 
    {
        int startDateIndex = startDate != null ? calendar.getDate(startDate).index : this.startDateIndex ;
        int endDateIndex = endDate != null ? calendar.getDate(endDate).index : this.endDateIndex ;
        return addInterestPeriod(mode, startDateIndex, endDateIndex, nominal,margin,nominal2,margin2, accrual, dayCount, inclusionRule, fixedAmount, sCurrency,accrualScript);
    }

    // Empty dates default to the instrument's start and end date
    public Instrument addInterestPeriod(short mode, String startDate, String endDate,
            String nominalRef, String margin, String nominalRef2, String margin2,
            String sCurrency, String accrual, String dayCount,
            String inclusionRule) {
        // Both date strings must be non-null, because their length is read before the empty check.
        int startDateIndex = startDate.length()>0 ? calendar.getDate(startDate).index : this.startDateIndex ;
        int endDateIndex = endDate.length()>0 ? calendar.getDate(endDate).index : this.endDateIndex ;
        
        // Empty margins become zero. This overload passes no fixed amount and no accrual script.
        BigDecimal aMargin = margin != null && margin.length() > 0 ? new BigDecimal(margin) : BigDecimal.ZERO;
        BigDecimal aMargin2 = margin2 != null && margin2.length() > 0 ? new BigDecimal(margin2) : BigDecimal.ZERO;

        return addInterestPeriod(mode, startDateIndex, endDateIndex, nominalRef, aMargin,nominalRef2,aMargin2, accrual, dayCount, inclusionRule, null, sCurrency,null);
    }
    
    /**
     * Uses mode 1 and sends nulls for the second rate, currency, accrual and inclusion rule, so
     * the defaults chosen above apply.
     */
    public Instrument addInterestPeriod(String startDate, String endDate,
            String nominalRef, String margin, String dayCount) 
    {
        return addInterestPeriod((short) 1, startDate, endDate, nominalRef, margin,null,null, null, null, dayCount, null);
    }

    /**
     * Like the previous overload, but with no margin, which ends up as zero.
     */
    public Instrument addInterestPeriod(String startDate, String endDate, String nominalRef, String dayCount) {
        return addInterestPeriod((short) 1, startDate, endDate, nominalRef, null, null,null, null, null, dayCount, null);
    }

    /**
     * Core one-time payment builder. It stores the value date and an accrual window that rollout
     * passes on with the flow. Codes and conventions are resolved the same way as for schedules.
     */
    public Instrument addOneTimePayment(String frequencyCode, String feeType, int valueDate,
            String dayCountConv, BigDecimal amount, String sCurrency, int accrualStart, int accrualEnd) 
    {
        FrequencyCode freqCapture = FrequencyCodeRegistry.lookup(frequencyCode);
        FeeType fType = FeeTypeMap.get(feeType);
        
        BusinessDayConvention dayConv = (dayCountConv == null || dayCountConv.length() == 0) ? 
            businessDayConvention : 
            BusinessDayConventionRegistry.findConvention(dayCountConv);
           
        Currency scheduleCur = (sCurrency==null || sCurrency.length()==0) ?
                currency:
                CurrencyRegistry.findByCode(sCurrency);
        
        FeeEntry entry = new FeeEntry(freqCapture, fType, valueDate, dayConv, amount, scheduleCur, accrualStart, accrualEnd);
        oneTimePayments.add(entry);
        return this;
    }

    public Instrument addOneTimePayment(String frequencyCode, String feeType, Date valueDate,
            String dayCountConv, BigDecimal amount, String currency, Date dateAccrualStart, Date dateAccrualEnd) 
    {
        // Without accrual dates the window spans the whole instrument, from start index to end
        // index.
        int accrualStart = dateAccrualStart != null ? calendar.getDate(dateAccrualStart).index : this.startDateIndex ;
        int accrualEnd = dateAccrualEnd != null ? calendar.getDate(dateAccrualEnd).index : this.endDateIndex ;
        
        return addOneTimePayment(frequencyCode,feeType,calendar.getDate(valueDate).index,dayCountConv,amount,currency, accrualStart,accrualEnd);
    }

    // There may be multiple fees, fees and principal, etc on the same day
    public Instrument addOneTimePayment(char frequencyChar, String feeType, String sValueDate,
            String dayCountConv, String sAmount, String sCurrency, String startDate, String endDate) 
    {
        // An empty amount becomes zero. Amounts are always parsed at the instrument currency's
        // scale, even when another currency is given.
        int valueDate = calendar.getDate(sValueDate).index;
        BigDecimal amount = (sAmount != null && sAmount.length() > 0) ? toBigDecimal(sAmount, currency) : toBigDecimal(0);
        
        int accrualStart = startDate != null && startDate.length()>0 ? calendar.getDate(startDate).index : this.startDateIndex ;
        int accrualEnd = endDate != null && endDate.length()>0 ? calendar.getDate(endDate).index : this.endDateIndex ;
        
        return addOneTimePayment(String.valueOf(frequencyChar), feeType, valueDate, dayCountConv, amount,sCurrency,accrualStart,accrualEnd);
    }
    
    // There may be multiple fees, fees and principal, etc on the same day
    public Instrument addOneTimePayment(char frequencyChar, String feeType, String sValueDate,
            String dayCountConv, String sAmount, String sCurrency) {
        
        // Passes no accrual dates, so the window defaults to the instrument's start and end.
        return addOneTimePayment(frequencyChar, feeType, sValueDate, dayCountConv, sAmount, sCurrency, null, null);
    }
    
    public Instrument addOneTimeInterest(String valueDate, String calRule, String amount) {
        return addOneTimePayment('I', null, valueDate, calRule, amount, null,null,null);
    }
    public Instrument addAccruedInterest(String valueDate, String calRule, String amount) {
        return addOneTimePayment('i', null, valueDate, calRule, amount, null,null,null);
    }    
    public Instrument addOneTimeDisbursement(String valueDate, String calRule, String amount) {
        return addOneTimePayment('D', null, valueDate, calRule, amount, null,null,null);
    }

    public Instrument addOneTimeRepayment(String valueDate, String calRule, String amount) {
        return addOneTimePayment('R', null, valueDate, calRule, amount, null,null,null);
    }
    
    public Instrument addOneTimeUnexpectedRepayment(String valueDate, String calRule, String amount) {
        return addOneTimePayment('U', null, valueDate, calRule, amount, null,null,null);
    }
    public Instrument addOneTimeAnnuity(String valueDate, String calRule, String amount) {
        return addOneTimePayment('A', null, valueDate, calRule, amount, null,null,null);
    }

    public Instrument addOneTimeFee(String fee, String date, String calRule, String amount, String sCurrency) {
        return addOneTimePayment('F', fee, date, calRule, amount, sCurrency,null,null);
    }

    public Instrument addOneTimeFee_StraightLine(String fee, String date, String calRule, String amount, String sCurrency, String accrualStart, String accuralEnd) {
        return addOneTimePayment('f', fee, date, calRule, amount, sCurrency,accrualStart,accuralEnd);
    }
    
    public Instrument addOneTimeFee_DirectPL(String fee, String date, String calRule, String amount, String sCurrency) {
        return addOneTimePayment('0', fee, date, calRule, amount, sCurrency,null,null);
    }
    
    // Reconciliation amounts are keyed by date index
    public Instrument addReconciliationAmount(int indexDate, BigDecimal amount) {
        // A later amount for the same date index overwrites the earlier one.
        reconciliationAmounts.put(indexDate, amount);
        return this;
    }

    /**
     * The amount string is parsed at the instrument currency's scale, and the date must resolve in
     * the calendar.
     */
    public Instrument addReconciliationAmount(String date, String amount) {
        Integer dateIndex = calendar.getDate(date).index;
        BigDecimal bdAmount = toBigDecimal(amount);
        reconciliationAmounts.put(dateIndex, bdAmount);
        return this;
    }

    public Instrument addReconciliationAmount(Date date, BigDecimal amount) {
        int indexDate = calendar.getDate(date).index;
        return addReconciliationAmount(indexDate,amount);
    }

    // Expected recovery amounts are keyed by date index
    public Instrument addExpectedRecoveryAmount(int indexDate, BigDecimal amount) {
        // Same rule as reconciliation amounts: one amount per date index, and the last one added
        // wins.
        expectedRecoveryAmounts.put(indexDate, amount);
        return this;
    }

    public Instrument addExpectedRecoveryAmount(String date, String amount) {
        Integer dateIndex = calendar.getDate(date).index;
        BigDecimal bdAmount = toBigDecimal(amount);
        return addExpectedRecoveryAmount(dateIndex, bdAmount);
    }

    public Instrument addExpectedRecoveryAmount(Date date, String amount) {
        Integer dateIndex = calendar.getDate(date).index;
        BigDecimal bdAmount = toBigDecimal(amount);
        return addExpectedRecoveryAmount(dateIndex, bdAmount);
    }
    
    public Instrument setReceivable(BigDecimal outstanding,BigDecimal accruedInt, BigDecimal smoothing) {
        return this;
    }
    
    /**
     * Builds the fee-type index array that process, calcAmortization and buildTraceHeaders share.
     * Fee types of one-time 'F' payments are merged with the includes in a HashSet, so duplicates
     * collapse and the order from index 2 on follows the set. Scheduled fees and 'f' or '0'
     * payments are not collected. For example, payments of fee types X, X and Y give [null, ALL,
     * X, Y] or [null, ALL, Y, X], so the array always has at least two entries.
     */
    protected final FeeType[] feeTypesWith(FeeType ... includes) {
        HashSet<FeeType> feeTypeSet = new HashSet<FeeType>();
        for (FeeEntry f : oneTimePayments) {
            if ( f.source.symbol=='F' ) {
                feeTypeSet.add(f.feeType);
            }
        }
        for (FeeType f : includes) {
            feeTypeSet.add(f);
        }
        
        // Index 0 holds no fee type (contract), index 1 all fee types, followed by one for each fee type
        int i=2;
        FeeType[] fA = new FeeType[2+feeTypeSet.size()];
        fA[0] = null;
        fA[1] = FeeTypeMap.ALL;
        for (FeeType ft : feeTypeSet) {
            fA[i] = ft;
            i++;
        }
        return fA;
    }

    
    /**
     * Returns the block boundaries for process: the start of every interest period that begins on
     * or before the value date, plus one termination index. The termination is the smaller of
     * endDateIndex and the earliest end index of any base flow rolled out from the first break.
     * For example, periods starting at 10 and 50, a value date of 60 and flows ending at 30 and 90
     * give {10, 30, 50}. With no qualifying period the set holds only endDateIndex.
     */
    protected final TreeSet<Integer> breakpoints(int valueDate) {
        TreeSet<Integer> breaks = new TreeSet<Integer>();
        for (InterestPeriod ip : interestPeriods) {
            if ( valueDate >= ip.startIndex ) {
                breaks.add(ip.startIndex);
            }
        }
        
        // the earliest cash flow end date of the base schedule limits the last break
        int breakTermination = endDateIndex;
        
        // If the rollout throws a ScriptException, the error is logged and the termination stays
        // at endDateIndex.
        try {
            if ( breaks.size()>0 ) {
                CashFlowList cf = rollOutCashFlowSchedule(MODE_CALCULATION_BASE, breaks.first());
                for (CashFlowRecord r:cf) {
                    if ( r.endIndex < breakTermination ) breakTermination = r.endIndex;
                }
            }
        } catch (ScriptException ex) {
            Logger.getLogger(Instrument.class.getName()).log(Level.SEVERE, null, ex);
        }

        breaks.add(breakTermination);        
        return breaks;
    }
    
    
    /**
     * Returns a new sorted set of the original indices plus the extra ones, leaving the input set
     * unchanged; repeated indices collapse.
     */
    protected static TreeSet<Integer> mergeIndices(TreeSet<Integer> sSet, int ... indices) {
        
            TreeSet<Integer> fSet = new TreeSet(sSet);
            for ( int i: indices) {
                fSet.add(i);
            }
            
            return fSet;
    }

    /**
     * Values the instrument at valueDate and also captures the previous value date and previous
     * year end, for the _P and _PP measures. It returns the trace text or null, and writes
     * postings when asked. Blocks are processed in ascending date order, and yields solved at a
     * breakpoint carry forward to later dates in the same block.
     */
    public String process(Date valueDate, Date previousValueDate,Date previousYearEndDate, Date postingDate, boolean traceFlag, boolean writePostings) throws Exception {
        int valueDateIndex = calendar.getDate(valueDate).index;
        int previousValueDateIndex = calendar.getDate(previousValueDate).index;
        int previousYearEndIndex = calendar.getDate(previousYearEndDate).index;

        // breakpoints always adds a termination index, so the set is never empty and first() below
        // cannot fail.
        TreeSet<Integer> pointSet = breakpoints(valueDateIndex);
        
        // Note that the following FeeTypes[0] =null (Contract)(where no EIR calcs are requested), [1]= FeeTypeMap.ALL (EIR calcs to be performed)
        FeeType[] feeTypes = feeTypesWith();
        // Yields start as nulls. The first block always ends on a breakpoint, so calcAmortization
        // solves them there before any later block reuses them.
        Double[] yield = new Double[feeTypes.length];
        BigDecimal[] previousYieldAmounts = new BigDecimal[feeTypes.length];
        // Current measures are rebuilt on every call, while measures_p keeps whatever it held.
        measures = new MeasureTable(feeTypes);
        
        if (traceFlag) { // set up headers for trace
            buildTraceHeaders(feeTypes);
        }
        
        // For example, breakpoints {10, 50, 80}, a value date of 60, a previous date of 30 and a
        // year end of 5 give {5, 10, 30, 50, 60, 80}. The tail from 10 drops the year end of 5, so
        // no PP measures are set in that case.
        TreeSet<Integer> indexDateSet = mergeIndices(pointSet, valueDateIndex, previousValueDateIndex, previousYearEndIndex);
        SortedSet<Integer> blocksToProcess = indexDateSet.tailSet(pointSet.first());
        
        // Starting at 0 means the first segment takes every contract flow ending up to the first
        // block date.
        int indexToDate = 0;

        for (Integer toDate : blocksToProcess) {
            
            // The block's breakpoint is the latest one at or before this date: in the example
            // above, 30 maps to 10 and 60 maps to 50.
            int fromDate = pointSet.floor(toDate);
            // The contract schedule is rolled out from the block's breakpoint and the settlement
            // schedule up to the block date itself. Both fields are then read by calcAmortization.
            contractCfs = rollOutCashFlowSchedule(MODE_CALCULATION_BASE, fromDate);
            settlementCfs = rollOutCashFlowSchedule(MODE_CALCULATION_SETTLEMENT, toDate);
            settlementCfs.setSettlementDateMeasures(toDate);


            // copy all the payments occurring between the previous and current date
            ArrayList<CashFlowRecord> segment = new ArrayList<CashFlowRecord>();            
            // Keeps only flows whose end index lies in the interval after the previous block date
            // and up to and including this one.
            for (CashFlowRecord cfr : contractCfs) {
                if (cfr.endIndex > indexToDate && cfr.endIndex <= toDate) {
                    segment.add(cfr);                
                }
            }
            
            // Result slots used here: 0 is interest smoothing, 1 the EIR unamortised fees, 2 the
            // straight-line fees and 3 the yields per fee index. Slot 5 holds the present values,
            // which the next block compounds forward as its starting amounts.
            Object[] result = calcAmortization(fromDate,indexToDate,toDate,yield,previousYieldAmounts,segment,feeTypes,traceFlag);
            BigDecimal interestSmoothing = (BigDecimal) result[0];
            BigDecimal[] unamortisedFees = (BigDecimal[]) result[1];
            BigDecimal[] unamortisedFeesSL = (BigDecimal[]) result[2];
            yield = (Double[]) result[3];
            previousYieldAmounts = (BigDecimal[]) result[5];
            
            // An unusable contract yield (index 0) stops the walk, so measures for later dates
            // stay unset.
            if (yield[0].isNaN() || yield[0].isInfinite()) {
                logger.warning("Could not calculate the yield for instrument");
                break;
            }
            
            // The _D and _DD differences read the _P and _PP values, so these are only filled when
            // the previous dates come earlier in the ascending walk. Accrued interest is stored
            // with its sign flipped, but amortised cost adds the unflipped accrued value.
            if ( toDate == valueDateIndex ) {
                measures.setMeasure(Measure.NOMINAL_BALANCE, settlementCfs.nominalSettlement);
                measures.setDifference(Measure.NOMINAL_BALANCE_DD,Measure.NOMINAL_BALANCE_P,Measure.NOMINAL_BALANCE_PP);
                measures.setDifference(Measure.NOMINAL_BALANCE_D,Measure.NOMINAL_BALANCE,Measure.NOMINAL_BALANCE_PP);
                
                measures.setMeasure(Measure.ACCRUED_INTEREST, settlementCfs.accruedInterestValue.negate());
                measures.setDifference(Measure.ACCRUED_INTEREST_DD,Measure.ACCRUED_INTEREST_P,Measure.ACCRUED_INTEREST_PP);
                measures.setDifference(Measure.ACCRUED_INTEREST_D,Measure.ACCRUED_INTEREST,Measure.ACCRUED_INTEREST_PP);
                
                measures.setMeasure(Measure.INTEREST, settlementCfs.paidInterestSettlement);
                measures.setDifference(Measure.INTEREST_DD,Measure.INTEREST_P,Measure.INTEREST_PP);
                measures.setDifference(Measure.INTEREST_D,Measure.INTEREST,Measure.INTEREST_PP);

                measures.setMeasure(Measure.INTEREST_SMOOTHING, interestSmoothing);
                measures.setDifference(Measure.INTEREST_SMOOTHING_DD,Measure.INTEREST_SMOOTHING_P,Measure.INTEREST_SMOOTHING_PP);
                measures.setDifference(Measure.INTEREST_SMOOTHING_D,Measure.INTEREST_SMOOTHING,Measure.INTEREST_SMOOTHING_PP);
                
                // Dirty amortised cost starts as nominal plus accrued interest plus smoothing. The
                // fee loop below then adds each fee type's EIR and straight-line unamortised
                // amounts.
                measures.setMeasure(Measure.AMORTISED_COST_DIRTY,settlementCfs.nominalSettlement
                                                        .add(settlementCfs.accruedInterestValue)
                                                        .add(interestSmoothing) );
                
                // Records the yield of index 1, the one that includes all fee types.
                measures.setMeasure(Measure.YIELD,toBigDecimal(yield[1]));
                
                // Fee measures start at index 2, because index 0 (contract only) and index 1 (all
                // fees) have no fee type of their own.
                for (int i=2; i<feeTypes.length; i++ ) {
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE,settlementCfs.getPaidFee(feeTypes[i]));
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_DD,Measure.FEE_P,Measure.FEE_PP);
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_D,Measure.FEE,Measure.FEE_PP);

                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE,unamortisedFees[i]);
                    measures.setFeeDifference(feeTypes[i],Measure.UNAMORTIZED_FEE_DD,Measure.UNAMORTIZED_FEE_P,Measure.UNAMORTIZED_FEE_PP);
                    measures.setFeeDifference(feeTypes[i],Measure.UNAMORTIZED_FEE_D,Measure.UNAMORTIZED_FEE,Measure.UNAMORTIZED_FEE_PP);

                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_SL,settlementCfs.getPaidFee_SL(feeTypes[i]));
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_SL_DD,Measure.FEE_SL_P,Measure.FEE_SL_PP);
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_SL_D,Measure.FEE_SL,Measure.FEE_SL_PP);

                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE_SL,unamortisedFeesSL[i]);
                    measures.setFeeDifference(feeTypes[i],Measure.UNAMORTIZED_FEE_SL_DD,Measure.UNAMORTIZED_FEE_SL_P,Measure.UNAMORTIZED_FEE_SL_PP);
                    measures.setFeeDifference(feeTypes[i],Measure.UNAMORTIZED_FEE_SL_D,Measure.UNAMORTIZED_FEE_SL,Measure.UNAMORTIZED_FEE_SL_PP);
                    
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_PL,settlementCfs.getPaidFee_PL(feeTypes[i]));                    
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_PL_DD,Measure.FEE_PL_P,Measure.FEE_PL_PP);
                    measures.setFeeDifference(feeTypes[i],Measure.FEE_PL_D,Measure.FEE_PL,Measure.FEE_PL_PP);

                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY,unamortisedFees[i]);
                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY,unamortisedFeesSL[i]);
                    
                }
            } 

            // Stores the same quantities as the value-date block under the _P names, with no
            // differences computed.
            if ( toDate == previousValueDateIndex ) {
                measures.setMeasure(Measure.NOMINAL_BALANCE_P, settlementCfs.nominalSettlement);                
                measures.setMeasure(Measure.ACCRUED_INTEREST_P, settlementCfs.accruedInterestValue.negate());
                measures.setMeasure(Measure.INTEREST_P, settlementCfs.paidInterestSettlement);
                measures.setMeasure(Measure.INTEREST_SMOOTHING_P, interestSmoothing);
                measures.setMeasure(Measure.AMORTISED_COST_DIRTY_P,settlementCfs.nominalSettlement
                                                        .add(settlementCfs.accruedInterestValue)
                                                        .add(interestSmoothing) );
                
                for (int i=2; i<feeTypes.length; i++ ) {
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_P,settlementCfs.getPaidFee(feeTypes[i]));
                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE_P,unamortisedFees[i]);
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_SL_P,settlementCfs.getPaidFee_SL(feeTypes[i]));
                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE_SL_P,unamortisedFeesSL[i]);
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_PL_P,settlementCfs.getPaidFee_PL(feeTypes[i]));
                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P,unamortisedFees[i]);
                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P,unamortisedFeesSL[i]);
                }
                
            }

            // Same values again under the _PP names, for the previous year-end date.
            if ( toDate == previousYearEndIndex ) {
                measures.setMeasure(Measure.NOMINAL_BALANCE_PP, settlementCfs.nominalSettlement);                
                measures.setMeasure(Measure.ACCRUED_INTEREST_PP, settlementCfs.accruedInterestValue.negate());
                measures.setMeasure(Measure.INTEREST_PP, settlementCfs.paidInterestSettlement);
                measures.setMeasure(Measure.INTEREST_SMOOTHING_PP, interestSmoothing);
                measures.setMeasure(Measure.AMORTISED_COST_DIRTY_PP,settlementCfs.nominalSettlement
                                                        .add(settlementCfs.accruedInterestValue)
                                                        .add(interestSmoothing) );
                for (int i=2; i<feeTypes.length; i++ ) {
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_PP,settlementCfs.getPaidFee(feeTypes[i]));
                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE_PP,unamortisedFees[i]);
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_SL_PP,settlementCfs.getPaidFee_SL(feeTypes[i]));
                    measures.setFeeMeasure(feeTypes[i],Measure.UNAMORTIZED_FEE_SL_PP,unamortisedFeesSL[i]);
                    measures.setFeeMeasure(feeTypes[i],Measure.FEE_PL_PP,settlementCfs.getPaidFee_PL(feeTypes[i]));
                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP,unamortisedFees[i]);
                    measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP,unamortisedFeesSL[i]);
                }
            }
            
            // Becomes the lower, exclusive bound of the next block's segment.
            indexToDate=toDate;
        } // End of each outer loop      
        
        // Settings.getString("debug") must not return null here. The trace is built only when
        // traceFlag is set.
        if ( traceFlag && Settings.getString("debug").equals("1") ) {
            trace.append("\n--------------------------------------------------------------------------------------------------------------------------------------\n");
            trace.append(" Measures for Value Date="+calendar.getDateStr(valueDateIndex)+" Previous Value Date="+calendar.getDateStr(previousValueDateIndex)+" Previous EoY:"+calendar.getDateStr(previousYearEndIndex)+" \n");
            trace.append("--------------------------------------------------------------------------------------------------------------------------------------\n");
            // Prints measures grouped by fee type, with the null contract key shown as Default and
            // measure names sorted within each group.
            for (Map.Entry<FeeType,HashMap<Measure,BigDecimal>> feeTypeEntry : measures.measuresByFee.entrySet() ) {
                FeeType key = feeTypeEntry.getKey();
                trace.append(key != null ? key.name : "Default");
                ArrayList<Measure> keys = new ArrayList<>(feeTypeEntry.getValue().keySet());
                Collections.sort(keys);
                for (Measure m : keys) {
                    trace.append("\t"+m.name+":\t"+feeTypeEntry.getValue().get(m)+"\n");                    
                }
            }
        }
        
        // Postings compare the measures just computed against measures_p, so they must come after
        // the block loop.
        if ( writePostings ) {
            generatePostings(valueDate,previousValueDate,previousYearEndDate,postingDate);
        }
        
        // trace is a field built by buildTraceHeaders; it stays null until some call has run with
        // tracing.
        if ( trace != null ) return trace.toString();
        
        return null;        
    }
    
    
    /**
     * Builds the trace column headers and the matching positional format string. With n fee
     * indices, arguments 1 to 3 are date, principal and accrued, then come n yields with nine
     * decimals and n present values. Each fee type then has three columns, and smoothing comes
     * last. For n = 3 (one fee type) that gives yields at 4 to 6, present values at 7 to 9, fee,
     * P/L and open at 10 to 12, and smoothing at 13. That matches the 13 values calcAmortization
     * adds to its row.
     */
    protected final void buildTraceHeaders(FeeType[] feeTypes) {
        trace = new StringBuilder();
        StringBuilder h0 = new StringBuilder();
        StringBuilder h1 = new StringBuilder();
        StringBuilder Ffs = new StringBuilder();
        h0.append(" Date       "); h1.append("----------- ");
        h0.append(" Principal      "); h1.append("--------------- "); 
        h0.append(" Accrued        "); h1.append("--------------- ");
        Ffs.append("%1$11s %2$15s %3$15s");
        for (int i=0; i<feeTypes.length; i++ ) {
            // Index 0 has no fee type, so its column label is left blank.
            h0.append(String.format(" EIR %1$10s ",feeTypes[i] != null ? feeTypes[i].id : "")); h1.append("--------------- ");
            Ffs.append("%"+(i+4)+"$15.9f ");
        }
        for (int i=0; i<feeTypes.length; i++ ) {
            h0.append(String.format(" PV %1$11s ",feeTypes[i] != null ? feeTypes[i].id : "")); h1.append("--------------- ");
            Ffs.append("%"+(4+feeTypes.length+i)+"$15s ");
        }
        for (int i=2; i<feeTypes.length; i++ ) {
            h0.append(String.format(" Fee %1$10s ",feeTypes[i].id)); h1.append("--------------- ");
            Ffs.append("%"+(4+feeTypes.length*2+(i-2))+"$15s ");
            h0.append(String.format(" P/L %1$10s ",feeTypes[i].id)); h1.append("--------------- ");
            Ffs.append("%"+(4+feeTypes.length*2+(i-2)+1)+"$15s ");
            h0.append(String.format(" Open %1$9s ",feeTypes[i].id)); h1.append("--------------- ");
            Ffs.append("%"+(4+feeTypes.length*2+(i-2)+2)+"$15s ");
        }        
        h0.append(" Smoothing      ");h0.append("\n"); h1.append("--------------- ");h1.append("\n");

        Ffs.append("%"+(4+feeTypes.length*2+3*(feeTypes.length-2))+"$15s ");
        Ffs.append("\n");
        header0 = h0.toString();
        header1 = h1.toString();
        formatStr = Ffs.toString();    
        
    }
    
    /**
     * contractInt is the block's breakpoint, fromInt the previous block date and toInt the current
     * one. Yields are re-solved only when toInt equals contractInt; otherwise the ones passed in
     * are reused. Returns smoothing, EIR and straight-line unamortised fees, yields and present
     * values in a six-slot array.
     */
    public Object[] calcAmortization(int contractInt, int fromInt, int toInt,Double[] yield, BigDecimal[] previousYieldAmounts,Collection<CashFlowRecord> periodCFs, FeeType[] feeTypes,boolean traceFlag) {
        Object[] output = new Object[6];
        int feesLength=feeTypes.length;
        
        BigDecimal interestSmoothing = toBigDecimal(0);
        BigDecimal[] amortisedFees = new BigDecimal[feesLength];
        BigDecimal[] amortisedFees_SL = new BigDecimal[feesLength];
        
        // Trace printing failures are logged and do not stop the calculation.
        try {
            if (traceFlag) {
                trace.append("\nContract: \n");
                trace.append(printCashFlowSchedule(MODE_CALCULATION_BASE, contractInt));
                trace.append("\nSettlement: \n");
                trace.append(printCashFlowSchedule(MODE_CALCULATION_SETTLEMENT, toInt));
                trace.append(header0);
                trace.append(header1);
            }
        } catch (Exception ex) {
            Logger.getLogger(Instrument.class.getName()).log(Level.SEVERE, "printcashFlow", ex);
        }
        
        // Flows that end strictly after toInt are the ones that get discounted; flows on toInt
        // count as already settled.
        ArrayList<CashFlowRecord> contractCfsPost = new ArrayList<CashFlowRecord>();        
        for (CashFlowRecord cfr : contractCfs) {
            if (cfr.endIndex > toInt ) { // only future flows
                contractCfsPost.add(cfr);                
            }
        }
        
        ArrayList<CashFlowRecord> settlementCfsPost = new ArrayList<CashFlowRecord>();        
        for (CashFlowRecord cfr : settlementCfs){
            if (cfr.endIndex > toInt ) { // only future flows
                settlementCfsPost.add(cfr);                
            }
        }
        
        BigDecimal[] settlementAmounts = new BigDecimal[feesLength];
        BigDecimal[] presentValues = new BigDecimal[feesLength];
        for (int ft = 0; ft < feesLength; ft++) {
            // At a breakpoint, the previous present value is grown from fromInt to toInt. The
            // exponent passed is yield × days / 365, so a yield of 0.05 over 73 days gives 0.01.
            // The first block (fromInt 0) starts from zero instead.
            if ( toInt == contractInt ) {
                settlementAmounts[ft] = fromInt > 0 ? previousYieldAmounts[ft].multiply(new BigDecimal(YieldCalculator.exp(yield[ft] * (toInt - fromInt) / BigDecimal365.doubleValue()))) : toBigDecimal(0);
                for (CashFlowRecord cfr : periodCFs) { 
                    if ( appliesToFee(cfr,feeTypes,ft) ) {
                        // Segment flows for this index are then deducted: a flow on toInt at face
                        // value, earlier flows grown forward by the same yield from their end
                        // date.
                        settlementAmounts[ft] = ( toInt == cfr.endIndex ) ? 
                            settlementAmounts[ft].subtract(cfr.amount) : 
                            settlementAmounts[ft].subtract(cfr.amount.multiply(new BigDecimal(YieldCalculator.exp(yield[ft] * (toInt - cfr.endIndex) / BigDecimal365.doubleValue()))));
                    }           
                }
                
                // The yield for this index is solved from the remaining amount and the future
                // contract flows, restricted to the index's fee type.
                yield[ft] = YieldCalculator.solveYield(toInt, settlementAmounts[ft], contractCfsPost, feeTypes[ft]);
            }

            // The check uses the contract yield (index 0) for every index, so one unusable yield
            // skips all present values.
            if ( !yield[0].isNaN() && !yield[0].isInfinite() ) {
                // The array is reused here to hold the discounted value of the future contract
                // flows at toInt.
                settlementAmounts[ft] = toBigDecimal(0);
                for (CashFlowRecord cfr : contractCfsPost) {
                    if ( appliesToFee(cfr,feeTypes,ft) ) {
                        settlementAmounts[ft] = settlementAmounts[ft].add(cfr.amount.multiply(new BigDecimal(YieldCalculator.discountFactor(-yield[ft], cfr.endIndex, toInt))));
                    }
                }
                // Present value of the future settlement flows at toInt, discounted with this
                // index's yield.
                presentValues[ft] = toBigDecimal(0);
                for (CashFlowRecord cfr : settlementCfsPost) {
                    if ( appliesToFee(cfr,feeTypes,ft) ) {
                        presentValues[ft] = presentValues[ft].add(cfr.amount.multiply(new BigDecimal(YieldCalculator.discountFactor(-yield[ft], cfr.endIndex, toInt))));
                    }
                }

                // Index 1 sets smoothing to minus (present value + nominal − accrued), kept at
                // scale 12. For example, a present value of 980, nominal 1000 and accrued 5 give
                // −1975. Because index 1 comes before index 2, the fee indices below adjust this
                // value.
                if ( ft == 1 ) {
                    interestSmoothing = presentValues[1]
                                .add(settlementCfs.nominalSettlement)
                                .subtract(settlementCfs.accruedInterestValue)
                                .negate().setScale(12, YieldCalculator.ROUNDING_MODE);
                } else if ( ft>1 ) { // only for EIR calculated fee types
                    // Index 0 counts only non-fee flows, so the unamortised fee is that present
                    // value minus the one including this fee type, each under its own yield. The
                    // result is also taken out of smoothing.
                    amortisedFees[ft] = presentValues[0].subtract(presentValues[ft]);
                    amortisedFees_SL[ft] = toBigDecimal(0);
                    interestSmoothing = interestSmoothing.subtract(amortisedFees[ft]);    
                }
            }
        }

        // Row values must be added in exactly the order of the columns built by buildTraceHeaders.
        if (traceFlag) {
            // Add the final record of the iteration
            ArrayList<Object> row = new ArrayList<>();
            row.add(calendar.getDateStr(toInt));           
            row.add(settlementCfs.nominalSettlement.setScale( currency.displayScale, currency.roundingMode) );
            row.add(settlementCfs.accruedInterestValue.setScale( currency.displayScale, currency.roundingMode) );
            
            for (int ft = 0; ft < feeTypes.length; ft++) {
                row.add(yield[ft]);
            }
            
            for (int ft = 0; ft < feeTypes.length; ft++) {
                row.add(presentValues[ft].setScale( currency.displayScale, currency.roundingMode) );
            }
            
            
            for (int ft = 2; ft < feeTypes.length; ft++) {
                row.add(settlementCfs.getPaidFee(feeTypes[ft]).setScale( currency.displayScale, currency.roundingMode) );
                row.add(settlementCfs.getPaidFee_PL(feeTypes[ft]).setScale( currency.displayScale, currency.roundingMode) );
                row.add(amortisedFees[ft]!=null ? amortisedFees[ft].setScale( currency.displayScale, currency.roundingMode):null);                
            }
            
            row.add(interestSmoothing !=null ? interestSmoothing.setScale( currency.displayScale, currency.roundingMode):null);            
            trace.append(String.format(formatStr, row.toArray()));
        }
        
        // Slot 4 is left unset; process reads only slots 0, 1, 2, 3 and 5.
        output[0] = interestSmoothing;
        output[1] = amortisedFees;
        output[2] = amortisedFees_SL;
        output[3] = yield;
        output[5] = presentValues;
        
        return output;
    }

    // Non-fee flows apply to every index; fee flows only to all fee types or their own fee type
    protected static boolean appliesToFee(CashFlowRecord cfr,FeeType[] feeTypes, int ft) {
        // Example: a principal flow 'R' counts for every index. An 'F' flow named X counts for ALL
        // and for the index whose fee type id is X. It never counts for index 0, whose fee type is
        // null.
        return ( (cfr.typeCode != 'F' && cfr.typeCode != 'f' && cfr.typeCode != '0') || 
                (feeTypes[ft]!=null 
                 && (
                 feeTypes[ft].equals(FeeTypeMap.ALL) || cfr.typeName.equals(feeTypes[ft].id)
                 )
                 ) 
        );
    }

    /**
     * Turns measure changes into accounting entries. It covers every fee type found in the current
     * or previous measures, and only events of the configured scope that apply to this instrument
     * type. Events must also be for assets and have an empty year flag or one matching whether
     * both value dates fall in the same year.
     */
    public void generatePostings(Date valueDate, Date previousValueDate, Date previousYear, Date postingDate) {
        HashSet<FeeType> feeTypes = new HashSet(measures.measuresByFee.keySet());
        if (measures_p!=null) feeTypes.addAll(measures_p.measuresByFee.keySet());

        boolean isSameYear = (calendar.getDate(valueDate).year == calendar.getDate(previousValueDate).year) ? true:false;         
        
        for ( AccountingEvent ae : AccountingScopeMap.get(Settings.getString("scope")).events.values() ) {    
            // active events of this instrument type whose year flag is empty or matches

            if ( ae.instrumentType.equals(this.idInstrumentType) 
                && ( ae.yearFlag == null || ae.yearFlag.length()==0 || ae.yearFlag.equalsIgnoreCase(isSameYear ? "Y":"N"))
                && ae.assetLiabilityFlag.equalsIgnoreCase("A") ) {

                // The event's date basis chooses the entry date: R is the value date, P the
                // previous value date and E the previous year end. Any other value uses the value
                // date.
                Date indexDate;
                if ( ae.dateBasis.equalsIgnoreCase("R") ) {
                    indexDate = valueDate;
                } else if ( ae.dateBasis.equalsIgnoreCase("P") ) {
                    indexDate = previousValueDate;
                } else if ( ae.dateBasis.equalsIgnoreCase("E") ) {                    
                    indexDate = previousYear;
                } else indexDate = valueDate;

                for ( FeeType feeType : feeTypes ) {
                    BigDecimal difference;
                    // Events that name a previous measure compare it with measures_p; all others
                    // compare two measures of the current table.
                    if ( ae.previousMeasure!=null ) {
                        difference = measures_p.getFeeValue(feeType,ae.previousMeasure)
                            .subtract(measures.getFeeValue(feeType,ae.currentMeasure));
                    } else {
                        difference = measures.getFeeValue(feeType,ae.measure)
                            .subtract(measures.getFeeValue(feeType,ae.currentMeasure));
                    }
                    // Rounded half-up to the display scale. With a scale of 2, 12.345 becomes
                    // 12.35, and −0.004 becomes 0.00, which produces no entry.
                    difference = difference.setScale(currency.displayScale,RoundingMode.HALF_UP);

                    // A positive difference posts to the event's debit and credit accounts as
                    // configured. A negative one swaps them and posts the absolute amount, so
                    // entry amounts are always positive.
                    if ( difference.compareTo(BigDecimal.ZERO)>0) {
                        int accountDebit = AccountCodeResolver.resolve(ae.debitAccountCode,currency.code,feeType);
                        int accountCredit = AccountCodeResolver.resolve(ae.creditAccountCode,currency.code,feeType);

                        AccountingEntry aj = new AccountingEntry(accountDebit,accountCredit, id, ae.eventId, indexDate, postingDate, difference,
                                difference);
                        accountingEntries.add(aj);    
                    }
                    else if ( difference.compareTo(BigDecimal.ZERO)<0) {
                        int accountDebit = AccountCodeResolver.resolve(ae.debitAccountCode,currency.code,feeType);
                        int accountCredit = AccountCodeResolver.resolve(ae.creditAccountCode,currency.code,feeType);
                                                
                        AccountingEntry aj = new AccountingEntry(accountCredit,accountDebit, id, ae.eventId, indexDate, postingDate, difference.negate(),
                                difference.negate());
                        accountingEntries.add(aj);
                    }
                }
            }
        }        
    }
    
    /**
     * Collects the sorted, de-duplicated change dates that drive a rollout. These are the
     * instrument start and end, each one-time value date and each interest period end. Mode-0
     * periods add their own change dates, and every date each schedule reaches up to the end. In
     * settlement mode the reconciliation dates are added too, and toDate is always included.
     */
    public TreeSet<IndexedDate> getEvents(int toCalculationMode, int toDate) {
        TreeSet<IndexedDate> changeDates = new TreeSet<IndexedDate>();
        
        changeDates.add(calendar.get(startDateIndex));
        changeDates.add(calendar.get(endDateIndex));
        
        for (FeeEntry fi : oneTimePayments) {
            changeDates.add(calendar.get(fi.valueDate));
        }

        int startP = startDateIndex;
        // Change dates of mode-0 periods start where the previous mode-0 period ended, so
        // overlapping periods do not repeat dates.
        for (InterestPeriod ii : interestPeriods) {
            if ( ii.mode==0 ) {
                for (IndexedDate prd : ii.changeDates(calendar, startP, endDateIndex,toCalculationMode)) {
                    changeDates.add(prd);
                }
                if (ii.endIndex > startP) {
                    startP = ii.endIndex;
                }
            }
            changeDates.add(calendar.get(ii.endIndex));
        }

        for (PeriodSchedule schedule : schedules) {
            // Each schedule's cursor is reset before and after stepping through it. This way
            // rollOutCashFlowSchedule, which calls this method first, walks every schedule from
            // its start.
            schedule.reset();
            changeDates.add(calendar.get(schedule.anchorDate));
            if (schedule.fixedDate > 0) {
                changeDates.add(calendar.get(schedule.fixedDate));
            }
            while (schedule.isDueAt(endDateIndex)) {
                changeDates.add(calendar.get(schedule.currentDate));
                schedule.nextDate(calendar);
            }
            schedule.reset(); // ...and reset for use later
        }

        if ( toCalculationMode == MODE_CALCULATION_SETTLEMENT ) {
            for (Integer d : reconciliationAmounts.keySet()) {
                changeDates.add(calendar.get(d));
            }            
        }
        
        // the toDate must be a separate calculation date
        changeDates.add(calendar.get(toDate));

        return changeDates;
    }
    
    /**
     * Walks the change dates in order, accruing interest under the current period and emitting
     * one-time payments and schedule flows that fall due. The list is closed at the end date, and
     * value-date measures are set on toDate. Only interest periods starting on or before toDate
     * take part. Both payment lists are sorted in place first.
     */
    public CashFlowList rollOutCashFlowSchedule(int toCalculationMode, int toDate) throws ScriptException {
        CashFlowList set = new CashFlowList(this, toCalculationMode, toDate);

        InterestPeriod current = null;
        FeeEntry currentFee = null;
        int periodStart = startDateIndex;

        if (oneTimePayments.size() > 0) {
            Collections.sort(oneTimePayments);
        }

        if (schedules.size() > 0) {
            Collections.sort(schedules);
        }

        Iterator<FeeEntry> fi = oneTimePayments.iterator();
        if (fi.hasNext()) {
            currentFee = fi.next();
        }

        Iterator<IndexedDate> ni = getEvents(toCalculationMode,toDate).iterator();
        TreeSet<InterestPeriod> intPeriods = new TreeSet<InterestPeriod>();
        for (InterestPeriod ip : interestPeriods) {
            if ( ip.startIndex <= toDate ) intPeriods.add(ip);
        }
        Iterator<InterestPeriod> ii = intPeriods.iterator(); // get the first interest period
        
        while (ni.hasNext()) { // cycle through the change dates

            IndexedDate nextDate = ni.next();
            // The period changes only when a date passes the current period's end and another
            // period is pending. For example, with periods ending at 100 and 200, date 150 moves
            // to the second period, and dates after 200 stay on the last one.
            if ( current==null || (nextDate.index > current.endIndex) ) {
                if ( ii.hasNext() ) { // Only update the current period if there is still one pending
                    periodStart = nextDate.index;
                    current = ii.next();
                }
            }            
            set.accrueInterest(nextDate.index, current);

            // Sorted payments let this loop emit every payment due on or before the date,
            // including several on the same day.
            while ( currentFee != null && currentFee.valueDate <= nextDate.index ) {
                set.add(currentFee.source, currentFee.feeType, currentFee.valueDate, currentFee.basis, currentFee.amount, null, currency, current,currentFee.startIndex,currentFee.endIndex);
                currentFee = fi.hasNext() ? fi.next() : null;
            }
            
            for (PeriodSchedule schedule : schedules) {
                // A flow is emitted only from the anchor date on, while the schedule is not past
                // the date, and within the instrument's start and end. A lastDate of 0 means
                // there is no limit.
                if ( schedule.anchorDate <= nextDate.index && (schedule.lastDate == 0 || schedule.lastDate >= nextDate.index) 
                     && (schedule.currentDate <= nextDate.index ) 
                     && (schedule.currentDate <= endDateIndex) 
                     && (schedule.currentDate >= startDateIndex)) {
                    // Emitting the flow advances the schedule's cursor, so it fires at most once
                    // per change date. getEvents includes every schedule date, so none is skipped.
                    set.add(schedule.source, schedule.feeType, schedule.currentDate, schedule.calendarRule, schedule.baseAmount, schedule.capAmount, schedule.currency, current, 
                            schedule.previousDate,schedule.currentDate);
                    schedule.nextDate(calendar);
                    // The last schedule's previous date becomes the start that closeCashFlow uses
                    // at the end date.
                    periodStart = schedule.previousDate;
                }                
            }
            
            // The end date gets a final accrual and then closes the list, using the instrument's
            // convention and currency.
            if (nextDate.index == endDateIndex) {
                set.accrueInterest(endDateIndex, current); 
                set.closeCashFlow(endDateIndex, periodStart, businessDayConvention, currency, true, current);
            }

            if (nextDate.index == toDate) {
                set.setValueDateMeasures();
            }
        }
        return set;
    }

    /**
     * 0.01 at the instrument currency's scale, for example 0.01 with a scale of 2.
     */
    public BigDecimal getStartYield() { // A reasonable starting guess to find the yield in the solver
        return toBigDecimal(0.01D);
    }
    
    /**
     * Lists the given records one per line: dates, type code, amount, currency, principal and
     * accrual window.
     */
    public String printCashFlowSchedule(CashFlowList set) {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);
        fmt.format("%1$11s %2$11s %3$2s %4$15s %5$3s %6$15s %7$11s %8$11s\n", "Value date", "Settl date", "T", "Amount", "Cur", "Principal", "Start date", "End date");
        Iterator<CashFlowRecord> fi = set.iterator();
        while (fi.hasNext()) {
            CashFlowRecord cfr = fi.next();
            fmt.format("%1$11s %2$11s %3$2s %4$15.3f %5$3s %6$15.3f %7$11s %8$11s\n",
                calendar.getDateStr(cfr.startIndex), calendar.getDateStr(cfr.endIndex), cfr.typeCode, cfr.amount, cfr.currency, cfr.principal, calendar.getDateStr(cfr.accrualStartIndex), calendar.getDateStr(cfr.accrualEndIndex));
        }
        fmt.format("\n");
        fmt.flush();
        return sb.toString();
    }
    
    public void printCashFlowSchedule(int toDate) throws ScriptException {
        printCashFlowSchedule(MODE_CALCULATION_SETTLEMENT, toDate);        
    }
    
    /**
     * Prints the stored settlement or contract list, not a fresh rollout, so it reflects the last
     * list process built. It interleaves a rate line for each change date with the cash flow
     * records.
     */
    public String printCashFlowSchedule(int toCalculationMode, int toDate) throws ScriptException {
        StringBuilder sb = new StringBuilder();
        CashFlowList set = (toCalculationMode == MODE_CALCULATION_SETTLEMENT) ? settlementCfs : contractCfs;
        Formatter fmt = new Formatter(sb);

        fmt.format("%1s\n", this.id);
        fmt.format("%1$11s %2$11s %3$3s %4$8s %5$3s %6$15s %7$3s %8$15s %9$15s %10$15s\n", "Value date", "Settl date", "n", "Rate", "T", "Amount", "Cur", "Commitment", "Principal", "PV");
        fmt.format("%1$11s %2$11s %3$3s %4$8s %5$3s %6$15s %7$3s %8$15s %9$15s %10$15s\n", "-----------", "-----------", "---", "--------", "---", "---------------", "---", "---------------", "---------------", "---------------");

        Iterator<CashFlowRecord> fi = set.iterator();

        Iterator<IndexedDate> ni = getEvents(toCalculationMode,toDate).iterator();

        int start = startDateIndex;
        IndexedDate ped = calendar.get(startDateIndex);
        CashFlowRecord cfr = null;

        TreeSet<InterestPeriod> intPeriods = new TreeSet<InterestPeriod>();
        for (InterestPeriod ip : interestPeriods) {
            if ( ip.startIndex <= toDate ) intPeriods.add(ip);
        }
        Iterator<InterestPeriod> ii = intPeriods.iterator(); // get the first interest period
        
        InterestPeriod current = null;
        while (ni.hasNext()) { // get the next change date            
            int s = ped.index;
            IndexedDate ne = ni.next();            
            if ( current==null || (ne.index > current.endIndex ) ) {
                if ( ii.hasNext() ) { // Only update the current period if there is still one pending
                    current = ii.next(); 
                }
            }
            if ( current!=null ) {
                // Shows the days since the previous change date under the period's day count and
                // the rate at that previous date, times 100.
                fmt.format("%1$11s %2$11s %3$3s %4$8.5f\n", calendar.getDateStr(ne.index), "", calendar.getDaysBetween(s,ne.index,current.dayCountConvention), current.computeRate(calendar.getDateTime(s), toCalculationMode).multiply(BigDecimal.valueOf(100)));
            }
            ped = ne;

            // The first pass always prints one record. After that, records keep printing while the
            // last one printed starts on or before this change date and more remain.
            while (cfr == null || cfr.startIndex <= ne.index && fi.hasNext()) {
                cfr = fi.next();
                fmt.format("%1$11s %2$11s %3$3s %4$8s %5$3s %6$15.3f %7$3s %8$15.3f %9$15.3f %10$15s\n", calendar.getDateStr(cfr.startIndex), calendar.getDateStr(cfr.endIndex), "", "", cfr.typeCode, cfr.amount, cfr.currency, cfr.commitment, cfr.principal, "");
            }
        }

        fmt.format("%1$11s %2$11s %3$3s %4$8s %5$3s %6$15s %7$3s %8$15s %9$15s %10$15s\n", "-----------", "-----------", "---", "--------", "---", "---------------", "---", "---------------", "---------------", "---------------");

        fmt.flush();
        return sb.toString();
    }

    @Override
    public int compareTo(Instrument t) {
        return -1;
    }
    
    /**
     * Null gives null. Otherwise the value takes the currency's scale and rounding mode, so 12.3
     * with a scale of 2 becomes 12.30.
     */
    public static BigDecimal toBigDecimal(Double amount, Currency currency) {
            if ( amount != null ) {
                return BigDecimal.valueOf(amount).setScale(currency.scale, currency.roundingMode);
            }
            return null;
    }
    
    public static BigDecimal toBigDecimal(Integer amount, Currency currency) {
            if ( amount != null ) {
                return BigDecimal.valueOf(amount).setScale(currency.scale, currency.roundingMode);
            }
            return null;
    }

    /**
     * The string must be a valid decimal number, or the BigDecimal constructor throws
     * NumberFormatException.
     */
    public static BigDecimal toBigDecimal(String amount, Currency currency) {
            if ( amount != null ) {
                return (new BigDecimal(amount)).setScale(currency.scale, currency.roundingMode);
            }
            return null;
    }

    /**
     * Instance shortcuts that always use the instrument's own currency for scale and rounding.
     */
    public BigDecimal toBigDecimal(Double amount) {
        return Instrument.toBigDecimal(amount,currency);
    }
    
    public final BigDecimal toBigDecimal(Integer amount) {
        return Instrument.toBigDecimal(amount,currency);
    }
    
    public BigDecimal toBigDecimal(String amount) {
        return Instrument.toBigDecimal(amount,currency);
    }
    
    public IndexedCalendar getCalendar() {
        return calendar;
    }

    public String getIdParentInstrument() {
        return idCommitment;
    }

    public String getIdInstrument() {
        return id;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns the contract list from the last rollout process made, or null before any process
     * call.
     */
    public CashFlowList getCashFlowSet() {
        return contractCfs;
    }

    /**
     * These getters return the live collections, so changes made through them alter the
     * instrument.
     */
    public List<PeriodSchedule> getScheduleList() {
        return schedules;
    }

    public List<FeeEntry> getOneTimePaymentList() {
        return oneTimePayments;
    }

    public TreeSet<InterestPeriod> getInterestPeriodSet() {
        return interestPeriods;
    }

    public TreeMap<Integer, BigDecimal> getReconciliationNominal() {
        return reconciliationAmounts;
    }

/** 
 * Creates a copy of the instrument with its interest periods, one-time payments and copied schedules
 * @return The copy made
 */
    @Override
    public Instrument clone() {
        // Interest periods and one-time payments share their element objects with the original.
        // Schedules are copied because they carry cursor state. Reconciliation and recovery
        // amounts, attributes, measures and discount settings start out empty or default in the
        // copy.
        Instrument l = new Instrument(calendar, idCommitment, id, startDateIndex, endDateIndex, currency);
        l.idInstrumentType = this.idInstrumentType;
        l.businessDayConvention = this.businessDayConvention;
        l.interestPeriods.addAll(interestPeriods);
        l.oneTimePayments.addAll(oneTimePayments);
        for (PeriodSchedule s : schedules) {
            l.schedules.add(s.copy());
        }
        return l;
    }

    public void addAttributes(HashMap<String,String> ma) {
        // A null map counts as empty; existing keys are overwritten by the new values.
        if ( ma == null) ma=new HashMap<String,String>();
        if ( attributeMap==null ) attributeMap=new HashMap<String,String>();
        attributeMap.putAll(ma);
    }

    public void putAttribute(String key, String value) {
        if ( attributeMap==null ) attributeMap=new HashMap<String,String>();
        attributeMap.put(key, value);
    }
    
    /**
     * A missing key, or no map at all, gives an empty string rather than null.
     */
    public String attribute(String key) {
        if ( attributeMap!=null && attributeMap.containsKey(key) ) {
            return attributeMap.get(key);            
        }
        return "";
    }
    
    /**
     * Converts the stored start and end indices back to dates through the calendar.
     */
    public Date getStartDate() {
        return calendar.getDateTime(startDateIndex);
    }

    public Date getEndDate() {
        return calendar.getDateTime(endDateIndex);
    }
    
    /**
     * Same dates as epoch milliseconds.
     */
    public Long getStartLong() {
        return calendar.getDateTime(startDateIndex).getTime();
    }

    public Long getEndLong () {
        return calendar.getDateTime(endDateIndex).getTime();
    }
    
}
