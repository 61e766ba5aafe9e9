-- Statements of com.valsalia.database.DataWriter, looked up by the name on their marker line.
-- A statement runs from its marker line to the first line holding a semicolon. Parameters are
-- bound in the order of the Java arguments. The measure and posting inserts are prepared once
-- by DataWriter.prepare and run in batches.

-- DELETE CALENDAR
DELETE FROM cfe.calendar WHERE id_calendar = ?;

-- DELETE CALENDAR HOLIDAY
DELETE FROM cfe.calendar_holiday WHERE id_calendar = ?;

-- INSERT CALENDAR
INSERT INTO cfe.calendar (id_calendar, year_offset, friday_is_holiday, saturday_is_holiday, sunday_is_holiday)
VALUES (?, ?, ?, ?, ?);

-- INSERT CALENDAR HOLIDAY
INSERT INTO cfe.calendar_holiday (id_calendar, holiday) VALUES (?, ?);

-- DELETE RATE HIST
DELETE FROM cfe.rate_hist WHERE id_rate = ?;

-- INSERT RATE HIST
INSERT INTO cfe.rate_hist (id_rate, value_date, rate) VALUES (?, ?, ?);

-- DELETE SCRIPT
DELETE FROM cfe.script WHERE id_script = ?;

-- INSERT SCRIPT
INSERT INTO cfe.script (id_script, id_language, content) VALUES (?, ?, ?);

-- DELETE FEETYPE
DELETE FROM cfe.fee_type WHERE id_fee_type = ?;

-- INSERT FEETYPE
INSERT INTO cfe.fee_type (id_fee_type, description) VALUES (?, ?);

-- INSERT INSTRUMENT
INSERT INTO cfe.instrument (id_instrument, id_instrument_commitment, id_instrument_type, start_date,
    end_date, id_currency, id_calendar, id_business_day_convention, discount_curve, discount_spread)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- INSERT SCHEDULE
INSERT INTO cfe.schedule (id_instrument, id_cashflow_type, id_fee_type, first_drop, second_drop,
    enforce_eom, last_drop, period_scalar, id_period_type, id_business_day_convention, amount,
    yield_enhancing_rate, id_currency)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- INSERT INTEREST PERIOD
INSERT INTO cfe.interest_period (id_instrument, id_fixingmode, fixing_date, change_date, base_rate,
    base_margin_rate, par_rate, par_margin_rate, id_payment_convention, id_day_count_convention,
    id_day_incl_convention, fix_amount, id_currency_fix_amount, id_script)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- INSERT ONE TIME PAYMENT
INSERT INTO cfe.one_time_payment (id_instrument, id_cashflow_type, id_fee_type, value_date,
    id_business_day_convention, amount, percentage, id_currency, start_date, end_date)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

-- INSERT RECONCILIATION NOMINAL
INSERT INTO cfe.reconciliation_nominal (id_instrument, value_date, nominal_balance) VALUES (?, ?, ?);

-- INSERT BALANCE MEASURES
INSERT INTO cfe.balance_measure (
    id_instrument, id_scenario, asset_liability_flag, report_date, version, NOMINAL_BALANCE,
    NOMINAL_BALANCE_BC, NOMINAL_BALANCE_P, NOMINAL_BALANCE_P_BC, NOMINAL_BALANCE_PP, NOMINAL_BALANCE_PP_BC, NOMINAL_BALANCE_D,
    NOMINAL_BALANCE_D_BC, NOMINAL_BALANCE_DD, NOMINAL_BALANCE_DD_BC, ACCRUED_INTEREST, ACCRUED_INTEREST_BC, ACCRUED_INTEREST_P,
    ACCRUED_INTEREST_P_BC, ACCRUED_INTEREST_PP, ACCRUED_INTEREST_PP_BC, ACCRUED_INTEREST_D, ACCRUED_INTEREST_D_BC, ACCRUED_INTEREST_DD,
    ACCRUED_INTEREST_DD_BC, AMORTISED_COST_DIRTY, AMORTISED_COST_DIRTY_BC, AMORTISED_COST_DIRTY_P, AMORTISED_COST_DIRTY_P_BC, AMORTISED_COST_DIRTY_PP,
    AMORTISED_COST_DIRTY_PP_BC, AMORTISED_COST_CLEAN, AMORTISED_COST_CLEAN_BC, AMORTISED_COST_CLEAN_P, AMORTISED_COST_CLEAN_P_BC, AMORTISED_COST_CLEAN_PP,
    AMORTISED_COST_CLEAN_PP_BC, FAIR_VALUE_32_DIRTY, FAIR_VALUE_32_DIRTY_BC, FAIR_VALUE_32_DIRTY_P, FAIR_VALUE_32_DIRTY_P_BC, FAIR_VALUE_32_DIRTY_PP,
    FAIR_VALUE_32_DIRTY_PP_BC, FAIR_VALUE_32_CLEAN, FAIR_VALUE_32_CLEAN_BC, FAIR_VALUE_32_CLEAN_P, FAIR_VALUE_32_CLEAN_P_BC, FAIR_VALUE_32_CLEAN_PP,
    FAIR_VALUE_32_CLEAN_PP_BC, FAIR_VALUE_39_DIRTY, FAIR_VALUE_39_DIRTY_BC, FAIR_VALUE_39_DIRTY_P, FAIR_VALUE_39_DIRTY_P_BC, FAIR_VALUE_39_DIRTY_PP,
    FAIR_VALUE_39_DIRTY_PP_BC, FAIR_VALUE_39_CLEAN, FAIR_VALUE_39_CLEAN_BC, FAIR_VALUE_39_CLEAN_P, FAIR_VALUE_39_CLEAN_P_BC, FAIR_VALUE_39_CLEAN_PP,
    FAIR_VALUE_39_CLEAN_PP_BC, RECEIVABLE_PRINCIPAL, RECEIVABLE_PRINCIPAL_BC, RECEIVABLE_INTEREST, RECEIVABLE_INTEREST_BC, RECEIVABLE_FEE,
    RECEIVABLE_FEE_BC, YIELD, YIELD_P, YIELD_PP
) VALUES (
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
);

-- INSERT INCOME MEASURES
INSERT INTO cfe.income_measure (
    id_instrument, id_scenario, income_expense_flag, report_date, version, INTEREST,
    INTEREST_BC, INTEREST_P, INTEREST_P_BC, INTEREST_PP, INTEREST_PP_BC, INTEREST_D,
    INTEREST_D_BC, INTEREST_DD, INTEREST_DD_BC, INTEREST_SMOOTHING, INTEREST_SMOOTHING_BC, INTEREST_SMOOTHING_P,
    INTEREST_SMOOTHING_P_BC, INTEREST_SMOOTHING_PP, INTEREST_SMOOTHING_PP_BC, INTEREST_SMOOTHING_D, INTEREST_SMOOTHING_D_BC, INTEREST_SMOOTHING_DD,
    INTEREST_SMOOTHING_DD_BC, PENALTY_INTEREST, PENALTY_INTEREST_BC, PENALTY_INTEREST_P, PENALTY_INTEREST_P_BC, PENALTY_INTEREST_PP,
    PENALTY_INTEREST_PP_BC, PENALTY_INTEREST_D, PENALTY_INTEREST_D_BC, PENALTY_INTEREST_DD, PENALTY_INTEREST_DD_BC
) VALUES (
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?
);

-- INSERT IMPAIRMENT MEASURES
INSERT INTO cfe.impairment_measure (
    id_instrument, id_scenario, asset_liability_flag, report_date, version, RECOVERY_BALANCE,
    RECOVERY_BALANCE_BC, RECOVERY_BALANCE_P, RECOVERY_BALANCE_P_BC, RECOVERY_BALANCE_PP, RECOVERY_BALANCE_PP_BC, RECOVERY_BALANCE_D,
    RECOVERY_BALANCE_D_BC, RECOVERY_BALANCE_DD, RECOVERY_BALANCE_DD_BC, WRITE_DOWN, WRITE_DOWN_BC, WRITE_DOWN_P,
    WRITE_DOWN_P_BC, WRITE_DOWN_PP, WRITE_DOWN_PP_BC, WRITE_DOWN_D, WRITE_DOWN_D_BC, WRITE_DOWN_DD,
    WRITE_DOWN_DD_BC, IMPAIRMENT, IMPAIRMENT_BC, IMPAIRMENT_P, IMPAIRMENT_P_BC, IMPAIRMENT_PP,
    IMPAIRMENT_PP_BC, IMPAIRMENT_D, IMPAIRMENT_D_BC, IMPAIRMENT_DD, IMPAIRMENT_DD_BC, impairment_category,
    UNWINDING, UNWINDING_BC, UNWINDING_P, UNWINDING_P_BC, UNWINDING_PP, UNWINDING_PP_BC,
    UNWINDING_D, UNWINDING_D_BC, UNWINDING_DD, UNWINDING_DD_BC
) VALUES (
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?
);

-- INSERT POSITION MEASURES
INSERT INTO cfe.position_measure (
    id_instrument, id_scenario, asset_liability_flag, report_date, version, TRADE_RESULT,
    TRADE_RESULT_BC, TRADE_RESULT_P, TRADE_RESULT_P_BC, TRADE_RESULT_PP, TRADE_RESULT_PP_BC, TRADE_RESULT_D,
    TRADE_RESULT_D_BC, TRADE_RESULT_DD, TRADE_RESULT_DD_BC, PREMDISC, PREMDISC_BC, PREMDISC_P,
    PREMDISC_P_BC, PREMDISC_PP, PREMDISC_PP_BC, PREMDISC_D, PREMDISC_D_BC, PREMDISC_DD,
    PREMDISC_DD_BC, UNAMORTIZED_PREMDISC, UNAMORTIZED_PREMDISC_BC, UNAMORTIZED_PREMDISC_P, UNAMORTIZED_PREMDISC_P_BC, UNAMORTIZED_PREMDISC_PP,
    UNAMORTIZED_PREMDISC_PP_BC, UNAMORTIZED_PREMDISC_D, UNAMORTIZED_PREMDISC_D_BC, UNAMORTIZED_PREMDISC_DD, UNAMORTIZED_PREMDISC_DD_BC, MARKET_PRICE_PORTION,
    MARKET_PRICE_PORTION_BC, MARKET_PRICE_PORTION_P, MARKET_PRICE_PORTION_P_BC, MARKET_PRICE_PORTION_PP, MARKET_PRICE_PORTION_PP_BC, MARKET_PRICE_PORTION_D,
    MARKET_PRICE_PORTION_D_BC, MARKET_PRICE_PORTION_DD, MARKET_PRICE_PORTION_DD_BC, CREDIT_SPREAD_PORTION, CREDIT_SPREAD_PORTION_BC, CREDIT_SPREAD_PORTION_P,
    CREDIT_SPREAD_PORTION_P_BC, CREDIT_SPREAD_PORTION_PP, CREDIT_SPREAD_PORTION_PP_BC, CREDIT_SPREAD_PORTION_D, CREDIT_SPREAD_PORTION_D_BC, CREDIT_SPREAD_PORTION_DD,
    CREDIT_SPREAD_PORTION_DD_BC, LATEST_DISC_SPREAD, LATEST_DISC_SPREAD_P, LATEST_DISC_SPREAD_PP, AVG_HST_DISC_SPREAD, AVG_HST_DISC_SPREAD_P,
    AVG_HST_DISC_SPREAD_PP
) VALUES (
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?
);

-- INSERT FEETYPE MEASURES
INSERT INTO cfe.fee_measure (
    id_instrument, id_scenario, income_expense_flag, report_date, version, id_feetype,
    FEE, FEE_BC, FEE_P, FEE_P_BC, FEE_PP, FEE_PP_BC,
    FEE_D, FEE_D_BC, FEE_DD, FEE_DD_BC, UNAMORTIZED_FEE, UNAMORTIZED_FEE_BC,
    UNAMORTIZED_FEE_P, UNAMORTIZED_FEE_P_BC, UNAMORTIZED_FEE_PP, UNAMORTIZED_FEE_PP_BC, UNAMORTIZED_FEE_D, UNAMORTIZED_FEE_D_BC,
    UNAMORTIZED_FEE_DD, UNAMORTIZED_FEE_DD_BC, FEE_SL, FEE_SL_BC, FEE_SL_P, FEE_SL_P_BC,
    FEE_SL_PP, FEE_SL_PP_BC, FEE_SL_D, FEE_SL_D_BC, FEE_SL_DD, FEE_SL_DD_BC,
    UNAMORTIZED_FEE_SL, UNAMORTIZED_FEE_SL_BC, UNAMORTIZED_FEE_SL_P, UNAMORTIZED_FEE_SL_P_BC, UNAMORTIZED_FEE_SL_PP, UNAMORTIZED_FEE_SL_PP_BC,
    UNAMORTIZED_FEE_SL_D, UNAMORTIZED_FEE_SL_D_BC, UNAMORTIZED_FEE_SL_DD, UNAMORTIZED_FEE_SL_DD_BC, FEE_PL, FEE_PL_BC,
    FEE_PL_P, FEE_PL_P_BC, FEE_PL_PP, FEE_PL_PP_BC, FEE_PL_D, FEE_PL_D_BC,
    FEE_PL_DD, FEE_PL_DD_BC
) VALUES (
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
    ?, ?, ?, ?, ?, ?
);

-- INSERT ACCOUNT ENTRY
INSERT INTO cfe.accounting_entry (id_account_debit, id_account_credit, id_instrument,
    id_accounting_event, value_date, posting_date, amount, amount_bc)
VALUES (?, ?, ?, ?, ?, ?, ?, ?);
