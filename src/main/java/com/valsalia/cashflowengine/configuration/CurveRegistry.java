/*
 * Keeps Script curves in a static map keyed by each Script's id; registering an id again replaces
 * the earlier curve.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.Collection;
import java.util.HashMap;

/**
 * Curve registry.
 */
public final class CurveRegistry {

    private static HashMap<String, Script> curves = new HashMap<>();

    public static Script getCurve(String id) {
        // An empty or unknown id returns null, and a null id throws NullPointerException.
        if (id.length() > 0 && curves.containsKey(id)) {
            return curves.get(id);
        } else {
            return null;
        }
    }

    public static void register(Script curve) {
        curves.put(curve.id, curve);
    }

    public static Collection<Script> getAll() {
        // HashMap.values() is a live view, so curves registered later also appear in it.
        return curves.values();
    }
}
