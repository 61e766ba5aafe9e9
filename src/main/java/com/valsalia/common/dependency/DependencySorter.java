package com.valsalia.common.dependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Checks and sorts process dependencies: each name maps to the names it depends on, and the
 * empty name stands for "no dependency".
 */
public final class DependencySorter {

    private DependencySorter() {
    }

    /**
     * Returns the names as a modifiable list.
     */
    public static ArrayList<String> toList(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    /**
     * Returns the names as a set keeping their order.
     */
    public static Set<String> toSet(String... names) {
        return new LinkedHashSet<String>(Arrays.asList(names));
    }

    /**
     * Throws if a name depends on an unknown name (the empty name aside) or if the dependencies
     * form a cycle.
     */
    public static <C extends Collection<String>> void validateDependencies(Map<String, C> dependencies) throws Exception {
        for (Map.Entry<String, C> e : dependencies.entrySet()) {
            for (String d : e.getValue()) {
                // The empty name needs no key of its own; it stands for "no dependency".
                if (d.length() > 0 && !dependencies.containsKey(d)) {
                    throw new Exception("Process " + e.getKey() + " depends on unknown process " + d);
                }
            }
        }
        // Called only for its cycle check; the order is discarded.
        sortByDependencies(dependencies);
    }

    /**
     * Returns every name, keys and dependencies alike, each after the names it depends on.
     *
     * @throws IllegalArgumentException if the dependencies form a cycle
     */
    public static <C extends Collection<String>> List<String> sortByDependencies(Map<String, C> dependencies) {
        List<String> order = new ArrayList<String>();
        Set<String> visiting = new LinkedHashSet<String>();
        // Names are visited in sorted order, so a given map always gives the same order, however
        // it iterates.
        for (String name : new TreeSet<String>(dependencies.keySet())) {
            visit(name, dependencies, visiting, order);
        }
        return order;
    }

    private static <C extends Collection<String>> void visit(String name, Map<String, C> dependencies, Set<String> visiting, List<String> order) {
        // A name already placed is skipped, so a shared dependency appears only once.
        if (order.contains(name)) {
            return;
        }
        // A name still on the visiting path means the path loops back; the message shows the path
        // in the order it was entered.
        if (!visiting.add(name)) {
            throw new IllegalArgumentException("Cyclic dependency: " + visiting + " -> " + name);
        }
        // A name with no key, the empty name included, is a leaf. Example: {b=[a], a=[""]} gives
        // ["", a, b].
        C deps = dependencies.get(name);
        if (deps != null) {
            for (String d : new TreeSet<String>(deps)) {
                visit(d, dependencies, visiting, order);
            }
        }
        visiting.remove(name);
        order.add(name);
    }
}
