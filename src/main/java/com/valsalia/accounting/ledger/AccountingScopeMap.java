package com.valsalia.accounting.ledger;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Registry of the accounting scopes by id.
 */
public final class AccountingScopeMap {

    /**
     * Keeps registration order for getAll. Registering an id again replaces the scope but keeps
     * its first position.
     */
    private static final LinkedHashMap<String, AccountingScope> scopes = new LinkedHashMap<>();

    public static synchronized void register(AccountingScope scope) {
        scopes.put(scope.id, scope);
    }

    public static Collection<AccountingScope> getAll() {
        // A live view of the registry, not a copy.
        return scopes.values();
    }

    /**
     * Returns the scope with the id, or null.
     */
    public static AccountingScope get(String id) {
        return scopes.get(id);
    }
}
