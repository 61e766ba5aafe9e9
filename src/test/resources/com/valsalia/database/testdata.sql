-- Instruments for the IFRS-BOX schema: a floating-rate EUR loan with an origination fee and a
-- fixed 4% USD bond held to maturity (one unit of nominal, 1,000,000 bought on 2024-03-01), with
-- their rates, a discount curve, FX rates to EUR and the attributes the Reports tab groups by.
-- The curve on the bond's trade date gives its discount spread, and a curve on a value date its
-- fair values at that spread: it is given on today (the Accounting tab processes at today), on the
-- value dates IFRSApplication proposes (VALUE_DATE, VALUE_DATE_P, VALUE_DATE_PP) and on 2025-12-31
-- and 2024-12-31, not on 2025-09-30.
-- Run by ScriptRunner; every statement can be run again.
MERGE INTO cfe.fee_type KEY (id_fee_type) VALUES ('ORIG', 'Origination fee');
MERGE INTO cfe.fx_rate KEY (id_currency_from, id_currency_into, value_date) VALUES ('USD', 'EUR', DATE '2024-01-02', 0.91);
MERGE INTO cfe.fx_rate KEY (id_currency_from, id_currency_into, value_date) VALUES ('USD', 'EUR', DATE '2026-01-02', 0.92);
MERGE INTO cfe.fx_rate KEY (id_currency_from, id_currency_into, value_date) VALUES ('USD', 'EUR', DATE '2026-11-30', 0.95);
MERGE INTO cfe.rate_hist KEY (id_rate, value_date) VALUES ('$EURIBOR3M', DATE '2024-01-02', 0.039);
MERGE INTO cfe.rate_hist KEY (id_rate, value_date) VALUES ('$EURIBOR3M', DATE '2024-07-01', 0.037);
MERGE INTO cfe.rate_hist KEY (id_rate, value_date) VALUES ('$EURIBOR3M', DATE '2025-01-02', 0.028);
MERGE INTO cfe.rate_hist KEY (id_rate, value_date) VALUES ('$EURIBOR3M', DATE '2025-07-01', 0.021);
MERGE INTO cfe.rate_hist KEY (id_rate, value_date) VALUES ('$EURIBOR3M', DATE '2026-01-02', 0.020);
MERGE INTO cfe.rate_curve KEY (id_rate, value_date, period_scalar, id_period_type)
SELECT 'USDSWAP', d.x, p.s, p.t, p.r FROM (
    SELECT CASE k WHEN 0 THEN v WHEN 1 THEN DATEADD(DAY, -1, DATE_TRUNC(MONTH, v))
        WHEN 2 THEN DATEADD(DAY, -1, DATE_TRUNC(YEAR, DATEADD(DAY, -1, DATE_TRUNC(MONTH, v)))) ELSE CURRENT_DATE END AS x
    FROM (SELECT DATEADD(DAY, CASE ISO_DAY_OF_WEEK(CURRENT_DATE) WHEN 1 THEN -3 WHEN 7 THEN -2 WHEN 6 THEN -1 ELSE 0 END, CURRENT_DATE) AS v) w
    CROSS JOIN (VALUES 0, 1, 2, 3) n(k)
    UNION SELECT x FROM (VALUES DATE '2024-03-01', DATE '2024-12-31', DATE '2025-12-31') f(x)
) d CROSS JOIN (VALUES (3, 'M', 0.042), (6, 'M', 0.041), (1, 'Y', 0.039), (2, 'Y', 0.037), (3, 'Y', 0.0365), (5, 'Y', 0.036), (10, 'Y', 0.038)) p(s, t, r);
DELETE FROM cfe.instrument WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.schedule WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.interest_period WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.one_time_payment WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.instrument_attribute WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.position_transaction WHERE id_instrument IN ('LOAN-1', 'BOND-1');
DELETE FROM cfe.instrument_price WHERE id_instrument IN ('LOAN-1', 'BOND-1');
INSERT INTO cfe.instrument VALUES ('LOAN-1', NULL, 'loan', DATE '2024-01-15', DATE '2029-01-15', 'EUR', 'XETRA', 'N', NULL, NULL);
INSERT INTO cfe.instrument VALUES ('BOND-1', NULL, 'sec_htm', DATE '2022-06-15', DATE '2030-06-15', 'USD', 'XETRA', 'N', 'USDSWAP', NULL);
INSERT INTO cfe.one_time_payment VALUES ('LOAN-1', 'D', NULL, DATE '2024-01-15', NULL, -1000000, NULL, NULL, NULL, NULL);
INSERT INTO cfe.one_time_payment VALUES ('LOAN-1', 'F', 'ORIG', DATE '2024-01-15', NULL, 10000, NULL, NULL, NULL, NULL);
INSERT INTO cfe.one_time_payment VALUES ('BOND-1', 'D', NULL, DATE '2022-06-15', NULL, -1, NULL, NULL, NULL, NULL);
INSERT INTO cfe.schedule VALUES ('LOAN-1', 'R', NULL, DATE '2024-04-15', NULL, '0', DATE '2029-01-15', 3, 'M', NULL, 50000, NULL, NULL);
INSERT INTO cfe.schedule VALUES ('LOAN-1', 'I', NULL, DATE '2024-04-15', NULL, '0', DATE '2029-01-15', 3, 'M', NULL, NULL, NULL, NULL);
INSERT INTO cfe.schedule VALUES ('BOND-1', 'I', NULL, DATE '2023-06-15', NULL, '0', DATE '2030-06-15', 1, 'Y', NULL, NULL, NULL, NULL);
INSERT INTO cfe.interest_period VALUES ('LOAN-1', 0, NULL, NULL, '$EURIBOR3M', 0.015, NULL, NULL, 'ARREARS', 'act/360', NULL, NULL, NULL, NULL);
INSERT INTO cfe.interest_period VALUES ('BOND-1', 1, NULL, NULL, '0.04', 0, NULL, NULL, 'ARREARS', '30/360', NULL, NULL, NULL, NULL);
INSERT INTO cfe.position_transaction VALUES ('BOND-1', 'T-1', DATE '2024-03-01', NULL, 1000000, 985000, 0.985, 'C');
INSERT INTO cfe.instrument_price VALUES ('BOND-1', TIMESTAMP '2025-12-31 00:00:00', 0.99, 'C', 1);
INSERT INTO cfe.instrument_price VALUES ('BOND-1', TIMESTAMP '2026-11-30 00:00:00', 0.995, 'C', 1);
INSERT INTO cfe.instrument_attribute VALUES ('LOAN-1', 'segment', 'Retail'), ('LOAN-1', 'product', 'Loan'), ('LOAN-1', 'branch', 'Frankfurt'),
    ('BOND-1', 'segment', 'Treasury'), ('BOND-1', 'product', 'Bond'), ('BOND-1', 'branch', 'London');
