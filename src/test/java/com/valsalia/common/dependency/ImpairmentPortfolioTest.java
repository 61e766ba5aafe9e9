package com.valsalia.common.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ImpairmentPortfolioTest {

    @Test
    void sortsEveryNameAfterItsDependencies() throws Exception {
        TreeMap<String, ArrayList<String>> deps = new TreeMap<String, ArrayList<String>>();
        deps.put("a", ImpairmentPortfolio.toList("c", "b"));
        deps.put("b", ImpairmentPortfolio.toList("c"));
        deps.put("c", ImpairmentPortfolio.toList(""));
        ImpairmentPortfolio.validateDependencies(deps);
        assertEquals(List.of("", "c", "b", "a"), ImpairmentPortfolio.sortByDependencies(deps));
    }

    @Test
    void rejectsCyclesAndUnknownNames() {
        TreeMap<String, ArrayList<String>> deps = new TreeMap<String, ArrayList<String>>();
        deps.put("a", ImpairmentPortfolio.toList("b"));
        deps.put("b", ImpairmentPortfolio.toList("a"));
        assertThrows(Exception.class, () -> ImpairmentPortfolio.validateDependencies(deps));
        deps.put("b", ImpairmentPortfolio.toList("x"));
        assertThrows(Exception.class, () -> ImpairmentPortfolio.validateDependencies(deps));
    }
}
