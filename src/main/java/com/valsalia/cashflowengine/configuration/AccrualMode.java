/*
 * Holds the name of one accrual mode; AccrualModeRegistry creates the shared instances.
 */
package com.valsalia.cashflowengine.configuration;

/**
 * Named accrual mode.
 */
public final class AccrualMode {

    public String name;

    public AccrualMode(String name) {
        this.name = name;
    }
}
