/*
 * Holds a history of rate values sorted by date, extending TreeMap, and answers rate queries with
 * the latest entry on or before a reference date. The constructors fill it from alternating date
 * and rate strings, and RateHistRegistry keeps one instance per reference rate id. The Settings
 * entry "posting date" replaces the valuation date as the reference whenever it is set and is not
 * after the valuation date.
 */
package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Historic rates.
 */
public class RateHist extends TreeMap<Date, BigDecimal> implements RateProvider {

    public String id;

    public RateHist(String id) {
        this.id = id;
    }

    public RateHist(String id, String[] dateRates, Locale locale) {
        // Dates are parsed in the locale's SHORT style, so the strings must use that locale's
        // short date pattern.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        this.id = id;

        // A trailing unpaired element is ignored: with five strings mod is 1, so only pairs 0-1
        // and 2-3 are read.
        int mod = dateRates.length % 2;
        for (int i = 0; i < dateRates.length - mod; i += 2) {
            try {
                // A date that fails to parse is logged and its pair skipped. A malformed rate
                // throws NumberFormatException instead, since only ParseException is caught. If a
                // date repeats, the later rate is kept.
                this.put(df.parse(dateRates[i]), new BigDecimal(dateRates[i + 1]));
            } catch (ParseException ex) {
                Logger.getLogger(RateHist.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public RateHist(String id, String[] dateRates, String multiplier, Locale locale) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        BigDecimal mult = new BigDecimal(multiplier);
        this.id = id;

        int mod = dateRates.length % 2;
        for (int i = 0; i < dateRates.length - mod; i += 2) {
            try {
                // Each rate is scaled as it is stored, so a multiplier of "0.01" turns "2.5" into
                // 0.025.
                this.put(df.parse(dateRates[i]), new BigDecimal(dateRates[i + 1]).multiply(mult));
            } catch (ParseException ex) {
                Logger.getLogger(RateHist.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public BigDecimal getRateOnDate(Date valuationDate) {
        Date postingDate = Settings.getDate("posting date");
        Date refDate;
        // A posting date equal to or before the valuation date wins, so the rate is read as of the
        // posting date.
        if (postingDate != null && !postingDate.after(valuationDate)) {
            refDate = postingDate;
        } else {
            refDate = valuationDate;
        }
        if (super.containsKey(refDate)) {
            return super.get(refDate);
        } else {
            // Falls back to the closest earlier date; if there is none, lowerEntry returns null
            // and getValue throws NullPointerException.
            return super.lowerEntry(refDate).getValue();
        }
    }

    public BigDecimal getRateOnDate(String date, Locale locale) throws ParseException {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return getRateOnDate(df.parse(date));
    }

    @Override
    public Collection<Date> getChangeDateList(Date begin, Date end) {
        // subMap includes begin and excludes end, and the key set it returns is a live view of
        // this map.
        return subMap(begin, end).keySet();
    }

    @Override
    public String toString() {
        return this.id + "(floating)";
    }

    @Override
    public String getID() {
        return this.id;
    }
}
