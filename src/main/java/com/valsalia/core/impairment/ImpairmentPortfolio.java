package com.valsalia.core.impairment;

/**
 * The portfolio an instrument is assigned to for collective impairment.
 */
public class ImpairmentPortfolio {
}
