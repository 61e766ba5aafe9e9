package com.valsalia.accounting.ledger;

import java.util.Map;
import java.util.TreeMap;

/**
 * A set of accounting events, keyed by event id.
 */
public class AccountingScope {

    public String id;
    /**
     * A TreeMap, so events iterate in ascending event id. A second event with the same id replaces
     * the first.
     */
    public final Map<Short, AccountingEvent> events = new TreeMap<>();

    public AccountingScope(String id) {
        this.id = id;
    }
}
