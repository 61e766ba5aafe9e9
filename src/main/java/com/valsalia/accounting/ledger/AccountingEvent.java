package com.valsalia.accounting.ledger;

import com.valsalia.cashflowengine.instrument.Measure;

/**
 * An accounting rule: for instruments of a type, post the difference between two measures from
 * the debit account code to the credit account code.
 */
public class AccountingEvent {

    /**
     * AccountingScope keys its TreeMap by this id, so it fixes the order in which a scope's events
     * are visited.
     */
    public short eventId;
    public String instrumentType;
    /** Measure of the previous run; when null, measure is compared with currentMeasure. */
    public Measure previousMeasure;
    public Measure currentMeasure;
    public Measure measure;
    /** Asset/liability flag of the event; Instrument.generatePostings posts events flagged "A". */
    public String assetLiabilityFlag;
    /** Y: both dates in the same year, N: not, empty: always. */
    public String yearFlag;
    public String debitAccountCode;
    public String creditAccountCode;
    /** R: value date, P: previous value date, E: previous year end. */
    public String dateBasis;
    public String description;

    /**
     * The measure names are looked up with Measure.findByName (empty = none).
     */
    public AccountingEvent(short eventId, String instrumentType, String previousMeasure, String currentMeasure,
            String measure, String assetLiabilityFlag, String yearFlag, String debitAccountCode, String creditAccountCode,
            String dateBasis, String description) throws Exception {
        this.eventId = eventId;
        this.instrumentType = instrumentType;
        // An empty name gives no measure. An empty previousMeasure thus makes the event compare
        // measure with currentMeasure.
        this.previousMeasure = Measure.findByName(previousMeasure);
        this.currentMeasure = Measure.findByName(currentMeasure);
        this.measure = Measure.findByName(measure);
        this.assetLiabilityFlag = assetLiabilityFlag;
        this.yearFlag = yearFlag;
        this.debitAccountCode = debitAccountCode;
        this.creditAccountCode = creditAccountCode;
        this.dateBasis = dateBasis;
        this.description = description;
    }
}
