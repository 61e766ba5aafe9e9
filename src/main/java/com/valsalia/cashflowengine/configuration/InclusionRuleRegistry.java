/*
 * Serves the single predefined inclusion rule, InclExcl, from a static map.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

public final class InclusionRuleRegistry {

    private static HashMap<String, InclusionRule> rules = new HashMap<>();

    static {
        rules.put("InclExcl", new InclusionRule("InclExcl"));
    }

    public static InclusionRule getRule(String rule) {
        // Any other name, an empty one or a differently cased one returns null; a null name throws
        // NullPointerException.
        if (rule.length() > 0 && rules.containsKey(rule)) {
            return rules.get(rule);
        } else {
            return null;
        }
    }
}
