package com.valsalia.accounting.ledger;

import com.valsalia.cashflowengine.configuration.FeeType;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of the ledger accounts, finding an account id by account code, currency and fee type.
 * All accounts are registered before the instruments are processed.
 */
public final class AccountCodeResolver {

    private static final Logger logger = Logger.getLogger(AccountCodeResolver.class.getName());
    private static final HashMap<String, Account> accounts = new HashMap<>();

    public static synchronized void register(Account account) {
        // A later account with the same code, currency and fee type replaces the earlier one.
        accounts.put(key(account.code, account.currency, account.feeType), account);
    }

    /**
     * Returns the id of the account with the code and currency and the fee type's id; an account
     * without fee type serves the totals (null or ALL) and fee types that have no account of
     * their own. Returns 0 if no account fits.
     */
    public static int resolve(String accountCode, String currencyCode, FeeType feeType) {
        // The exact fee type is tried first. A null fee type, or one with a null id, goes straight
        // to the account without fee type.
        Account account = feeType != null && feeType.id != null ? accounts.get(key(accountCode, currencyCode, feeType.id)) : null;
        if (account == null) {
            account = accounts.get(key(accountCode, currencyCode, null));
        }
        if (account == null) {
            logger.log(Level.WARNING, "No ledger account for code {0}, currency {1}", new Object[]{accountCode, currencyCode});
            // A missing account gives 0 rather than an exception, so callers receive 0 as the id.
            return 0;
        }
        return account.id;
    }

    private static String key(String code, String currency, String feeType) {
        // A null fee type and "" give the same key, so an account registered with "" serves as the
        // one without fee type.
        return code + "|" + currency + "|" + (feeType != null ? feeType : "");
    }
}
