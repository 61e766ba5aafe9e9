/*
 * Tests DependencySorter on maps from a name to its dependencies. validateDependencies must accept
 * an acyclic map and throw on a cycle or on an unknown name. sortByDependencies must list each
 * name after the names it depends on.
 */
package com.valsalia.common.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class DependencySorterTest {

    @Test
    void sortsEveryNameAfterItsDependencies() throws Exception {
        TreeMap<String, ArrayList<String>> deps = new TreeMap<String, ArrayList<String>>();
        deps.put("a", DependencySorter.toList("c", "b"));
        deps.put("b", DependencySorter.toList("c"));
        // "c" depends on the empty name. That name has no entry of its own, yet it is accepted and
        // comes first in the order.
        deps.put("c", DependencySorter.toList(""));
        DependencySorter.validateDependencies(deps);
        assertEquals(List.of("", "c", "b", "a"), DependencySorter.sortByDependencies(deps));
    }

    @Test
    void rejectsCyclesAndUnknownNames() {
        TreeMap<String, ArrayList<String>> deps = new TreeMap<String, ArrayList<String>>();
        deps.put("a", DependencySorter.toList("b"));
        deps.put("b", DependencySorter.toList("a"));
        assertThrows(Exception.class, () -> DependencySorter.validateDependencies(deps));
        // Replacing b's list breaks the cycle but leaves x, a name with no entry of its own.
        deps.put("b", DependencySorter.toList("x"));
        assertThrows(Exception.class, () -> DependencySorter.validateDependencies(deps));
    }
}
