/*
 * Holds the name of an inclusion rule; InclusionRuleRegistry creates the one shared instance.
 */
package com.valsalia.cashflowengine.configuration;

/**
 * Named inclusion rule.
 */
public final class InclusionRule {

    public String name;

    public InclusionRule(String name) {
        this.name = name;
    }

}
