-- Statements of com.valsalia.database.DataReader, looked up by the name on their marker line.
-- A statement runs from its marker line to the first line holding a semicolon. Parameters are
-- bound in the order of the Java arguments, dates as timestamps, hence CAST(? AS DATE).
-- Measure reads select the measure columns as they are: their names are the measure names.

-- READ CALENDAR
SELECT id_calendar, year_offset, friday_is_holiday, saturday_is_holiday, sunday_is_holiday
FROM cfe.calendar;

-- READ CALENDAR HOLIDAY
SELECT holiday FROM cfe.calendar_holiday WHERE id_calendar = ? ORDER BY holiday;

-- READ CURRENCY
SELECT id_currency, description FROM cfe.currency;

-- READ FX RATE
SELECT id_currency_from, id_currency_into, value_date, fxrate FROM cfe.fx_rate
ORDER BY id_currency_from, id_currency_into, value_date;

-- READ RATE HIST
SELECT id_rate, value_date, rate FROM cfe.rate_hist ORDER BY id_rate, value_date;

-- READ RATE CURVE DATES
SELECT DISTINCT id_rate, value_date FROM cfe.rate_curve ORDER BY id_rate, value_date;

-- READ RATE CURVE
SELECT period_scalar, id_period_type, rate FROM cfe.rate_curve
WHERE id_rate = ? AND value_date = CAST(? AS DATE)
ORDER BY period_scalar * CASE id_period_type WHEN 'W' THEN 7 WHEN 'M' THEN 31 WHEN 'Q' THEN 92
    WHEN 'T' THEN 122 WHEN 'S' THEN 183 WHEN 'Y' THEN 366 ELSE 1 END;

-- READ FEETYPE
SELECT id_fee_type, description FROM cfe.fee_type;

-- READ SCRIPT
SELECT id_script, id_language, content FROM cfe.script;

-- GET INSTRUMENT LIST
SELECT id_instrument FROM cfe.instrument ORDER BY id_instrument;

-- READ INSTRUMENT
SELECT id_instrument, id_instrument_commitment, id_instrument_type, start_date, end_date,
    id_currency, id_calendar, id_business_day_convention, discount_curve, discount_spread
FROM cfe.instrument WHERE id_instrument = ?;

-- READ SCHEDULE
SELECT id_cashflow_type, id_fee_type, first_drop, second_drop, enforce_eom, last_drop,
    period_scalar, id_period_type, id_business_day_convention, amount, yield_enhancing_rate, id_currency
FROM cfe.schedule WHERE id_instrument = ?;

-- READ INTEREST PERIOD
SELECT id_fixingmode, fixing_date, change_date, base_rate, base_margin_rate, par_rate, par_margin_rate,
    id_payment_convention, id_day_count_convention, id_day_incl_convention, fix_amount,
    id_currency_fix_amount, id_script
FROM cfe.interest_period WHERE id_instrument = ? ORDER BY fixing_date;

-- READ ONE TIME PAYMENT
SELECT id_cashflow_type, id_fee_type, value_date, id_business_day_convention, amount, id_currency,
    start_date, end_date
FROM cfe.one_time_payment WHERE id_instrument = ? ORDER BY value_date;

-- READ RECONCILIATION NOMINAL
SELECT value_date, nominal_balance FROM cfe.reconciliation_nominal WHERE id_instrument = ? ORDER BY value_date;

-- READ INSTRUMENT ATTRIBUTES
SELECT id_attribute, attribute_value FROM cfe.instrument_attribute WHERE id_instrument = ?;

-- READ BALANCE MEASURES BY VALUEDATE
SELECT * FROM cfe.balance_measure
WHERE id_instrument = ? AND report_date <= CAST(? AS DATE)
ORDER BY report_date, version;

-- READ POSITION MEASURES BY VALUEDATE
SELECT * FROM cfe.position_measure
WHERE id_instrument = ? AND report_date <= CAST(? AS DATE)
ORDER BY report_date, version;

-- READ INCOME MEASURES BY VALUEDATE
SELECT * FROM cfe.income_measure
WHERE id_instrument = ? AND report_date <= CAST(? AS DATE)
ORDER BY report_date, version;

-- READ FEE MEASURES BY VALUEDATE
SELECT * FROM cfe.fee_measure
WHERE id_instrument = ? AND report_date <= CAST(? AS DATE)
ORDER BY report_date, version;

-- READ IMPORT MEASURES
SELECT measure, "VALUE" FROM cfe.instrument_import_measure WHERE id_instrument = ? ORDER BY report_date;

-- READ ACCOUNTING SCOPE
SELECT id_accounting_scope, description FROM cfe.accounting_scope ORDER BY id_accounting_scope;

-- READ ACCOUNTING EVENTS
SELECT id_accounting_event, id_instrument_type, id_measure_previous, id_measure_current,
    id_measure_current_2, asset_liability_flag, same_period_flag, sign_flag, code_debit_account,
    code_credit_account, value_date_flag, description
FROM cfe.accounting_event WHERE id_accounting_scope = ? ORDER BY id_accounting_event;

-- READ LEDGER ACCOUNTS
SELECT id_account, code, id_currency, id_fee_type, description FROM cfe.ledger_account ORDER BY id_account;

-- READ ACCOUNTS BY INSTRUMENT ID
SELECT id_account, code, id_currency, id_fee_type, description FROM cfe.ledger_account
WHERE id_account IN (SELECT id_account_debit FROM cfe.accounting_entry WHERE id_instrument = ?)
    OR id_account IN (SELECT id_account_credit FROM cfe.accounting_entry WHERE id_instrument = ?)
ORDER BY code, id_account;

-- READ ACCOUNTING ENTRIES BY INSTRUMENT ID
SELECT id_account_debit, id_account_credit, id_instrument, id_accounting_event, value_date,
    posting_date, amount, amount_bc
FROM cfe.accounting_entry WHERE id_instrument = ?
ORDER BY value_date, posting_date, id_accounting_event;

-- READ POSTING DATES BY INSTRUMENT ID
SELECT report_date, version FROM cfe.balance_measure WHERE id_instrument = ?
UNION
SELECT report_date, version FROM cfe.income_measure WHERE id_instrument = ?
ORDER BY report_date, version;

-- READ BALANCES BY GL
SELECT id_account, code, description, id_currency, SUM(debit) AS debit, SUM(credit) AS credit,
    SUM(debit) - SUM(credit) AS balance, SUM(debit_bc) - SUM(credit_bc) AS balance_bc
FROM (
    SELECT a.id_account, a.code, a.description, a.id_currency, e.amount AS debit, 0 AS credit, 0 AS debit_bc, 0 AS credit_bc
    FROM cfe.ledger_account a JOIN cfe.accounting_entry e ON e.id_account_debit = a.id_account WHERE a.code LIKE ?
    UNION ALL
    SELECT a.id_account, a.code, a.description, a.id_currency, 0, e.amount, 0, 0
    FROM cfe.ledger_account a JOIN cfe.accounting_entry e ON e.id_account_credit = a.id_account WHERE a.code LIKE ?
    UNION ALL
    SELECT a.id_account, a.code, a.description, a.id_currency, 0, 0, e.amount_bc, 0
    FROM cfe.ledger_account a JOIN cfe.accounting_entry e ON e.id_account_debit = a.id_account WHERE a.code LIKE ?
    UNION ALL
    SELECT a.id_account, a.code, a.description, a.id_currency, 0, 0, 0, e.amount_bc
    FROM cfe.ledger_account a JOIN cfe.accounting_entry e ON e.id_account_credit = a.id_account WHERE a.code LIKE ?
) b
GROUP BY id_account, code, description, id_currency
ORDER BY code, id_account;

-- READ POSTINGS BY GL
SELECT posting_date, value_date, id_instrument, id_accounting_event,
    CASE WHEN id_account_debit = ? THEN amount END AS debit,
    CASE WHEN id_account_credit = ? THEN amount END AS credit, amount_bc
FROM cfe.accounting_entry
WHERE id_account_debit = ? OR id_account_credit = ?
ORDER BY posting_date, value_date, id_instrument, id_accounting_event;

-- READ INSTRUMENT TRANSACTIONS
SELECT id_transaction, value_date, settlement_date, quantity, settlement_amount, price, clean_flag
FROM cfe.position_transaction WHERE id_instrument = ? ORDER BY value_date, id_transaction;

-- READ INSTRUMENT PRICES
SELECT valid_timestamp, price, id_price_type, valid_days FROM cfe.instrument_price
WHERE id_instrument = ? ORDER BY valid_timestamp;

-- GET USED ATTRIBUTES
SELECT DISTINCT id_attribute, id_attribute AS title FROM cfe.instrument_attribute ORDER BY id_attribute;

-- GET BALANCE MEASURES BY ATTRIBUTE
SELECT t.attribute_value, COUNT(*) AS instruments, SUM(m.NOMINAL_BALANCE_BC) AS nominal_balance_bc
FROM cfe.instrument_attribute t JOIN cfe.balance_measure m ON m.id_instrument = t.id_instrument
WHERE t.id_attribute = ? AND NOT EXISTS (SELECT 1 FROM cfe.balance_measure n
    WHERE n.id_instrument = m.id_instrument
    AND (n.report_date > m.report_date OR n.report_date = m.report_date AND n.version > m.version))
GROUP BY t.attribute_value ORDER BY t.attribute_value;

-- READ BALANCE MEASURES BY INSTRUMENT ID AND VALUE DATE
SELECT * FROM cfe.balance_measure WHERE id_instrument = ? AND report_date = CAST(? AS DATE) AND version = ?;

-- READ POSITION MEASURES BY INSTRUMENT ID AND VALUE DATE
SELECT * FROM cfe.position_measure WHERE id_instrument = ? AND report_date = CAST(? AS DATE) AND version = ?;

-- READ INCOME MEASURES BY INSTRUMENT ID AND VALUE DATE
SELECT * FROM cfe.income_measure WHERE id_instrument = ? AND report_date = CAST(? AS DATE) AND version = ?;

-- READ FEE MEASURES BY INSTRUMENT ID AND VALUE DATE
SELECT * FROM cfe.fee_measure WHERE id_instrument = ? AND report_date = CAST(? AS DATE) AND version = ?
ORDER BY id_feetype;

-- READ IMPAIRMENT MEASURES BY INSTRUMENT ID AND VALUE DATE
SELECT * FROM cfe.impairment_measure WHERE id_instrument = ? AND report_date = CAST(? AS DATE) AND version = ?;
