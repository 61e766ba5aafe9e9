/*
 * Defines a closed set of named measure constants, each carrying a short index, a unique
 * upper-case name and a category string (B, I, IMPAIRMENT, FEE or POSITION). No other instances
 * can be built, because the constructor is private. Identity rests on the name alone: equals and
 * hashCode use only the name, and findByName turns a name string into its constant by scanning the
 * class's static fields through reflection. Sorting with compareTo groups constants by category
 * first, then by index within the category, with the name as the last tie-break. Indexes restart
 * at 6 in every category, so an index means something only together with its category.
 */
package com.valsalia.cashflowengine.instrument;

import java.lang.reflect.Field;

/**
 * Implements the raw Comparable, so compareTo takes an Object and casts it. Comparing with a
 * non-Measure throws ClassCastException, and comparing with null throws NullPointerException.
 */
public class Measure implements Comparable {
	/**
	 * Boxed Short, set from the constructor's int by a narrowing cast. Every shown value lies
	 * between 6 and 70, well inside the short range of -32768 to 32767, so none wraps. compareTo
	 * uses Short.compareTo on this field as its middle sort key.
	 */
	private Short index;
		
	/**
	 * The only key for equals, hashCode and findByName, so every constant needs a distinct name.
	 * Because findByName ignores case, names must also differ when case is ignored.
	 */
	String name;
	/**
	 * Compared as a plain String in compareTo, so categories sort lexicographically: B, FEE, I,
	 * IMPAIRMENT, POSITION. It plays no part in equals or hashCode.
	 */
	private String category;	

	// banking book
	public static final Measure NOMINAL_BALANCE = new Measure(6,"NOMINAL_BALANCE", "B");
	/**
	 * Within each family the constants take consecutive indexes in a fixed suffix order: base,
	 * _BC, _P, _P_BC, _PP, _PP_BC, then _D, _D_BC, _DD, _DD_BC where the family has them. Here
	 * NOMINAL_BALANCE runs from 6 to 15, and ACCRUED_INTEREST continues at 16. Keeping the run
	 * unbroken keeps this category's index order the same as its declaration order.
	 */
	public static final Measure NOMINAL_BALANCE_BC = new Measure(7,"NOMINAL_BALANCE_BC", "B");
	public static final Measure NOMINAL_BALANCE_P = new Measure(8,"NOMINAL_BALANCE_P", "B");
	public static final Measure NOMINAL_BALANCE_P_BC = new Measure(9,"NOMINAL_BALANCE_P_BC", "B");
	public static final Measure NOMINAL_BALANCE_PP = new Measure(10,"NOMINAL_BALANCE_PP", "B");
	public static final Measure NOMINAL_BALANCE_PP_BC = new Measure(11,"NOMINAL_BALANCE_PP_BC", "B");	
	public static final Measure NOMINAL_BALANCE_D = new Measure(12,"NOMINAL_BALANCE_D", "B");
	public static final Measure NOMINAL_BALANCE_D_BC = new Measure(13,"NOMINAL_BALANCE_D_BC", "B");
	public static final Measure NOMINAL_BALANCE_DD = new Measure(14,"NOMINAL_BALANCE_DD", "B");
	public static final Measure NOMINAL_BALANCE_DD_BC = new Measure(15,"NOMINAL_BALANCE_DD_BC", "B");

	public static final Measure ACCRUED_INTEREST = new Measure(16,"ACCRUED_INTEREST", "B");
	public static final Measure ACCRUED_INTEREST_BC = new Measure(17,"ACCRUED_INTEREST_BC", "B");
	public static final Measure ACCRUED_INTEREST_P = new Measure(18,"ACCRUED_INTEREST_P", "B");
	public static final Measure ACCRUED_INTEREST_P_BC = new Measure(19,"ACCRUED_INTEREST_P_BC", "B");
	public static final Measure ACCRUED_INTEREST_PP = new Measure(20,"ACCRUED_INTEREST_PP", "B");
	public static final Measure ACCRUED_INTEREST_PP_BC = new Measure(21,"ACCRUED_INTEREST_PP_BC", "B");	
	public static final Measure ACCRUED_INTEREST_D = new Measure(22,"ACCRUED_INTEREST_D", "B");
	public static final Measure ACCRUED_INTEREST_D_BC = new Measure(23,"ACCRUED_INTEREST_D_BC", "B");
	public static final Measure ACCRUED_INTEREST_DD = new Measure(24,"ACCRUED_INTEREST_DD", "B");
	public static final Measure ACCRUED_INTEREST_DD_BC = new Measure(25,"ACCRUED_INTEREST_DD_BC", "B");

	/**
	 * The AMORTISED_COST and FAIR_VALUE families have only the base, _BC, _P, _P_BC, _PP and
	 * _PP_BC variants, so each takes six indexes rather than ten. For example, FAIR_VALUE_32_DIRTY
	 * occupies 38 to 43.
	 */
	public static final Measure AMORTISED_COST_DIRTY = new Measure(26,"AMORTISED_COST_DIRTY", "B");
	public static final Measure AMORTISED_COST_DIRTY_BC = new Measure(27,"AMORTISED_COST_DIRTY_BC", "B");
	public static final Measure AMORTISED_COST_DIRTY_P = new Measure(28,"AMORTISED_COST_DIRTY_P", "B");
	public static final Measure AMORTISED_COST_DIRTY_P_BC = new Measure(29,"AMORTISED_COST_DIRTY_P_BC", "B");
	public static final Measure AMORTISED_COST_DIRTY_PP = new Measure(30,"AMORTISED_COST_DIRTY_PP", "B");
	public static final Measure AMORTISED_COST_DIRTY_PP_BC = new Measure(31,"AMORTISED_COST_DIRTY_PP_BC", "B");

	public static final Measure AMORTISED_COST_CLEAN = new Measure(32,"AMORTISED_COST_CLEAN", "B");
	public static final Measure AMORTISED_COST_CLEAN_BC = new Measure(33,"AMORTISED_COST_CLEAN_BC", "B");
	public static final Measure AMORTISED_COST_CLEAN_P = new Measure(34,"AMORTISED_COST_CLEAN_P", "B");
	public static final Measure AMORTISED_COST_CLEAN_P_BC = new Measure(35,"AMORTISED_COST_CLEAN_P_BC", "B");
	public static final Measure AMORTISED_COST_CLEAN_PP = new Measure(36,"AMORTISED_COST_CLEAN_PP", "B");
	public static final Measure AMORTISED_COST_CLEAN_PP_BC = new Measure(37,"AMORTISED_COST_CLEAN_PP_BC", "B");

	public static final Measure FAIR_VALUE_32_DIRTY = new Measure(38,"FAIR_VALUE_32_DIRTY", "B");
	public static final Measure FAIR_VALUE_32_DIRTY_BC = new Measure(39,"FAIR_VALUE_32_DIRTY_BC", "B");
	public static final Measure FAIR_VALUE_32_DIRTY_P = new Measure(40,"FAIR_VALUE_32_DIRTY_P", "B");
	public static final Measure FAIR_VALUE_32_DIRTY_P_BC = new Measure(41,"FAIR_VALUE_32_DIRTY_P_BC", "B");
	public static final Measure FAIR_VALUE_32_DIRTY_PP = new Measure(42,"FAIR_VALUE_32_DIRTY_PP", "B");
	public static final Measure FAIR_VALUE_32_DIRTY_PP_BC = new Measure(43,"FAIR_VALUE_32_DIRTY_PP_BC", "B");

	public static final Measure FAIR_VALUE_32_CLEAN = new Measure(44,"FAIR_VALUE_32_CLEAN", "B");
	public static final Measure FAIR_VALUE_32_CLEAN_BC = new Measure(45,"FAIR_VALUE_32_CLEAN_BC", "B");
	public static final Measure FAIR_VALUE_32_CLEAN_P = new Measure(46,"FAIR_VALUE_32_CLEAN_P", "B");
	public static final Measure FAIR_VALUE_32_CLEAN_P_BC = new Measure(47,"FAIR_VALUE_32_CLEAN_P_BC", "B");
	public static final Measure FAIR_VALUE_32_CLEAN_PP = new Measure(48,"FAIR_VALUE_32_CLEAN_PP", "B");
	public static final Measure FAIR_VALUE_32_CLEAN_PP_BC = new Measure(49,"FAIR_VALUE_32_CLEAN_PP_BC", "B");

	public static final Measure FAIR_VALUE_39_DIRTY = new Measure(50,"FAIR_VALUE_39_DIRTY", "B");
	public static final Measure FAIR_VALUE_39_DIRTY_BC = new Measure(51,"FAIR_VALUE_39_DIRTY_BC", "B");
	public static final Measure FAIR_VALUE_39_DIRTY_P = new Measure(52,"FAIR_VALUE_39_DIRTY_P", "B");
	public static final Measure FAIR_VALUE_39_DIRTY_P_BC = new Measure(53,"FAIR_VALUE_39_DIRTY_P_BC", "B");
	public static final Measure FAIR_VALUE_39_DIRTY_PP = new Measure(54,"FAIR_VALUE_39_DIRTY_PP", "B");
	public static final Measure FAIR_VALUE_39_DIRTY_PP_BC = new Measure(55,"FAIR_VALUE_39_DIRTY_PP_BC", "B");

	public static final Measure FAIR_VALUE_39_CLEAN = new Measure(56,"FAIR_VALUE_39_CLEAN", "B");
	public static final Measure FAIR_VALUE_39_CLEAN_BC = new Measure(57,"FAIR_VALUE_39_CLEAN_BC", "B");
	public static final Measure FAIR_VALUE_39_CLEAN_P = new Measure(58,"FAIR_VALUE_39_CLEAN_P", "B");
	public static final Measure FAIR_VALUE_39_CLEAN_P_BC = new Measure(59,"FAIR_VALUE_39_CLEAN_P_BC", "B");
	public static final Measure FAIR_VALUE_39_CLEAN_PP = new Measure(60,"FAIR_VALUE_39_CLEAN_PP", "B");
	public static final Measure FAIR_VALUE_39_CLEAN_PP_BC = new Measure(61,"FAIR_VALUE_39_CLEAN_PP_BC", "B");

	/**
	 * The RECEIVABLE constants pair each base name with its _BC variant only, taking 62 to 67.
	 */
	public static final Measure RECEIVABLE_PRINCIPAL = new Measure(62,"RECEIVABLE_PRINCIPAL", "B");
	public static final Measure RECEIVABLE_PRINCIPAL_BC = new Measure(63,"RECEIVABLE_PRINCIPAL_BC", "B");
	public static final Measure RECEIVABLE_INTEREST = new Measure(64,"RECEIVABLE_INTEREST", "B");
	public static final Measure RECEIVABLE_INTEREST_BC = new Measure(65,"RECEIVABLE_INTEREST_BC", "B");
	public static final Measure RECEIVABLE_FEE = new Measure(66,"RECEIVABLE_FEE", "B");
	public static final Measure RECEIVABLE_FEE_BC = new Measure(67,"RECEIVABLE_FEE_BC", "B");
	
	/**
	 * YIELD has no _BC variants. Its three constants end the B category at 70, the highest index
	 * in the class.
	 */
	public static final Measure YIELD = new Measure(68,"YIELD", "B");	
	public static final Measure YIELD_P = new Measure(69,"YIELD_P", "B");	
	public static final Measure YIELD_PP = new Measure(70,"YIELD_PP", "B");
	
	// income statement		
	public static final Measure INTEREST = new Measure(6,"INTEREST", "I");
	public static final Measure INTEREST_BC = new Measure(7,"INTEREST_BC", "I");
	public static final Measure INTEREST_P = new Measure(8,"INTEREST_P", "I");
	public static final Measure INTEREST_P_BC = new Measure(9,"INTEREST_P_BC", "I");
	public static final Measure INTEREST_PP = new Measure(10,"INTEREST_PP", "I");
	public static final Measure INTEREST_PP_BC = new Measure(11,"INTEREST_PP_BC", "I");

	public static final Measure INTEREST_D = new Measure(12,"INTEREST_D", "I");
	public static final Measure INTEREST_D_BC = new Measure(13,"INTEREST_D_BC", "I");
	public static final Measure INTEREST_DD = new Measure(14,"INTEREST_DD", "I");
	public static final Measure INTEREST_DD_BC = new Measure(15,"INTEREST_DD_BC", "I");
	
	public static final Measure INTEREST_SMOOTHING = new Measure(16,"INTEREST_SMOOTHING", "I");
	public static final Measure INTEREST_SMOOTHING_BC = new Measure(17,"INTEREST_SMOOTHING_BC", "I");
	public static final Measure INTEREST_SMOOTHING_P = new Measure(18,"INTEREST_SMOOTHING_P", "I");
	public static final Measure INTEREST_SMOOTHING_P_BC = new Measure(19,"INTEREST_SMOOTHING_P_BC", "I");
	public static final Measure INTEREST_SMOOTHING_PP = new Measure(20,"INTEREST_SMOOTHING_PP", "I");
	public static final Measure INTEREST_SMOOTHING_PP_BC = new Measure(21,"INTEREST_SMOOTHING_PP_BC", "I");

	public static final Measure INTEREST_SMOOTHING_D = new Measure(22,"INTEREST_SMOOTHING_D", "I");
	public static final Measure INTEREST_SMOOTHING_D_BC = new Measure(23,"INTEREST_SMOOTHING_D_BC", "I");
	public static final Measure INTEREST_SMOOTHING_DD = new Measure(24,"INTEREST_SMOOTHING_DD", "I");
	public static final Measure INTEREST_SMOOTHING_DD_BC = new Measure(25,"INTEREST_SMOOTHING_DD_BC", "I");
	
	public static final Measure PENALTY_INTEREST = new Measure(26,"PENALTY_INTEREST", "I");
	public static final Measure PENALTY_INTEREST_BC = new Measure(27,"PENALTY_INTEREST_BC", "I");
	public static final Measure PENALTY_INTEREST_P = new Measure(28,"PENALTY_INTEREST_P", "I");
	public static final Measure PENALTY_INTEREST_P_BC = new Measure(29,"PENALTY_INTEREST_P_BC", "I");
	public static final Measure PENALTY_INTEREST_PP = new Measure(30,"PENALTY_INTEREST_PP", "I");
	public static final Measure PENALTY_INTEREST_PP_BC = new Measure(31,"PENALTY_INTEREST_PP_BC", "I");	
	public static final Measure PENALTY_INTEREST_D = new Measure(32,"PENALTY_INTEREST_D", "I");
	public static final Measure PENALTY_INTEREST_D_BC = new Measure(33,"PENALTY_INTEREST_D_BC", "I");
	public static final Measure PENALTY_INTEREST_DD = new Measure(34,"PENALTY_INTEREST_DD", "I");
	public static final Measure PENALTY_INTEREST_DD_BC = new Measure(35,"PENALTY_INTEREST_DD_BC", "I");
	
	// write-downs / impairments
	public static final Measure RECOVERY_BALANCE = new Measure(6,"RECOVERY_BALANCE", "IMPAIRMENT");
	/**
	 * IMPAIRMENT is both a category string and, further down, the name of a constant. findByName
	 * matches only names, so findByName("impairment") returns that constant; the category string
	 * is never looked up.
	 */
	public static final Measure RECOVERY_BALANCE_BC = new Measure(7,"RECOVERY_BALANCE_BC", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_P = new Measure(8,"RECOVERY_BALANCE_P", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_P_BC = new Measure(9,"RECOVERY_BALANCE_P_BC", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_PP = new Measure(10,"RECOVERY_BALANCE_PP", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_PP_BC = new Measure(11,"RECOVERY_BALANCE_PP_BC", "IMPAIRMENT");	
	public static final Measure RECOVERY_BALANCE_D = new Measure(12,"RECOVERY_BALANCE_D", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_D_BC = new Measure(13,"RECOVERY_BALANCE_D_BC", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_DD = new Measure(14,"RECOVERY_BALANCE_DD", "IMPAIRMENT");
	public static final Measure RECOVERY_BALANCE_DD_BC = new Measure(15,"RECOVERY_BALANCE_DD_BC", "IMPAIRMENT");
	
	public static final Measure WRITE_DOWN = new Measure(16,"WRITE_DOWN", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_BC = new Measure(17,"WRITE_DOWN_BC", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_P = new Measure(18,"WRITE_DOWN_P", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_P_BC = new Measure(19,"WRITE_DOWN_P_BC", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_PP = new Measure(20,"WRITE_DOWN_PP", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_PP_BC = new Measure(21,"WRITE_DOWN_PP_BC", "IMPAIRMENT");	
	public static final Measure WRITE_DOWN_D = new Measure(22,"WRITE_DOWN_D", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_D_BC = new Measure(23,"WRITE_DOWN_D_BC", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_DD = new Measure(24,"WRITE_DOWN_DD", "IMPAIRMENT");
	public static final Measure WRITE_DOWN_DD_BC = new Measure(25,"WRITE_DOWN_DD_BC", "IMPAIRMENT");
	
	public static final Measure IMPAIRMENT = new Measure(26,"IMPAIRMENT", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_BC = new Measure(27,"IMPAIRMENT_BC", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_P = new Measure(28,"IMPAIRMENT_P", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_P_BC = new Measure(29,"IMPAIRMENT_P_BC", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_PP = new Measure(30,"IMPAIRMENT_PP", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_PP_BC = new Measure(31,"IMPAIRMENT_PP_BC", "IMPAIRMENT");	
	public static final Measure IMPAIRMENT_D = new Measure(32,"IMPAIRMENT_D", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_D_BC = new Measure(33,"IMPAIRMENT_D_BC", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_DD = new Measure(34,"IMPAIRMENT_DD", "IMPAIRMENT");
	public static final Measure IMPAIRMENT_DD_BC = new Measure(35,"IMPAIRMENT_DD_BC", "IMPAIRMENT");
	/**
	 * IMPAIRMENT_IS_SPECIFIC stands alone with no variants, so UNWINDING begins at 37, directly
	 * after it.
	 */
	public static final Measure IMPAIRMENT_IS_SPECIFIC = new Measure(36,"IMPAIRMENT_IS_SPECIFIC", "IMPAIRMENT");
	
	public static final Measure UNWINDING = new Measure(37,"UNWINDING", "IMPAIRMENT");
	public static final Measure UNWINDING_BC = new Measure(38,"UNWINDING_BC", "IMPAIRMENT");
	public static final Measure UNWINDING_P = new Measure(39,"UNWINDING_P", "IMPAIRMENT");
	public static final Measure UNWINDING_P_BC = new Measure(40,"UNWINDING_P_BC", "IMPAIRMENT");
	public static final Measure UNWINDING_PP = new Measure(41,"UNWINDING_PP", "IMPAIRMENT");
	public static final Measure UNWINDING_PP_BC = new Measure(42,"UNWINDING_PP_BC", "IMPAIRMENT");	
	public static final Measure UNWINDING_D = new Measure(43,"UNWINDING_D", "IMPAIRMENT");
	public static final Measure UNWINDING_D_BC = new Measure(44,"UNWINDING_D_BC", "IMPAIRMENT");
	public static final Measure UNWINDING_DD = new Measure(45,"UNWINDING_DD", "IMPAIRMENT");
	public static final Measure UNWINDING_DD_BC = new Measure(46,"UNWINDING_DD_BC", "IMPAIRMENT");
	
	// fees
	public static final Measure FEE = new Measure(6,"FEE", "FEE");
	public static final Measure FEE_BC = new Measure(7,"FEE_BC", "FEE");
	public static final Measure FEE_P = new Measure(8,"FEE_P", "FEE");
	public static final Measure FEE_P_BC = new Measure(9,"FEE_P_BC", "FEE");
	public static final Measure FEE_PP = new Measure(10,"FEE_PP", "FEE");
	public static final Measure FEE_PP_BC = new Measure(11,"FEE_PP_BC", "FEE");
	
	public static final Measure FEE_D = new Measure(12,"FEE_D", "FEE");
	public static final Measure FEE_D_BC = new Measure(13,"FEE_D_BC", "FEE");
	public static final Measure FEE_DD = new Measure(14,"FEE_DD", "FEE");
	public static final Measure FEE_DD_BC = new Measure(15,"FEE_DD_BC", "FEE");
	
	public static final Measure UNAMORTIZED_FEE = new Measure(16,"UNAMORTIZED_FEE", "FEE");
	public static final Measure UNAMORTIZED_FEE_BC = new Measure(17,"UNAMORTIZED_FEE_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_P = new Measure(18,"UNAMORTIZED_FEE_P", "FEE");
	public static final Measure UNAMORTIZED_FEE_P_BC = new Measure(19,"UNAMORTIZED_FEE_P_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_PP = new Measure(20,"UNAMORTIZED_FEE_PP", "FEE");
	public static final Measure UNAMORTIZED_FEE_PP_BC = new Measure(21,"UNAMORTIZED_FEE_PP_BC", "FEE");	
	
	public static final Measure UNAMORTIZED_FEE_D = new Measure(22,"UNAMORTIZED_FEE_D", "FEE");
	public static final Measure UNAMORTIZED_FEE_D_BC = new Measure(23,"UNAMORTIZED_FEE_D_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_DD = new Measure(24,"UNAMORTIZED_FEE_DD", "FEE");
	public static final Measure UNAMORTIZED_FEE_DD_BC = new Measure(25,"UNAMORTIZED_FEE_DD_BC", "FEE");
	
	public static final Measure FEE_SL = new Measure(26,"FEE_SL", "FEE");
	public static final Measure FEE_SL_BC = new Measure(27,"FEE_SL_BC", "FEE");
	public static final Measure FEE_SL_P = new Measure(28,"FEE_SL_P", "FEE");
	public static final Measure FEE_SL_P_BC = new Measure(29,"FEE_SL_P_BC", "FEE");
	public static final Measure FEE_SL_PP = new Measure(30,"FEE_SL_PP", "FEE");
	public static final Measure FEE_SL_PP_BC = new Measure(31,"FEE_SL_PP_BC", "FEE");
	
	public static final Measure FEE_SL_D = new Measure(32,"FEE_SL_D", "FEE");
	public static final Measure FEE_SL_D_BC = new Measure(33,"FEE_SL_D_BC", "FEE");
	public static final Measure FEE_SL_DD = new Measure(34,"FEE_SL_DD", "FEE");
	public static final Measure FEE_SL_DD_BC = new Measure(35,"FEE_SL_DD_BC", "FEE");
	
	public static final Measure UNAMORTIZED_FEE_SL = new Measure(36,"UNAMORTIZED_FEE_SL", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_BC = new Measure(37,"UNAMORTIZED_FEE_SL_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_P = new Measure(38,"UNAMORTIZED_FEE_SL_P", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_P_BC = new Measure(39,"UNAMORTIZED_FEE_SL_P_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_PP = new Measure(40,"UNAMORTIZED_FEE_SL_PP", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_PP_BC = new Measure(41,"UNAMORTIZED_FEE_SL_PP_BC", "FEE");	
	
	public static final Measure UNAMORTIZED_FEE_SL_D = new Measure(42,"UNAMORTIZED_FEE_SL_D", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_D_BC = new Measure(43,"UNAMORTIZED_FEE_SL_D_BC", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_DD = new Measure(44,"UNAMORTIZED_FEE_SL_DD", "FEE");
	public static final Measure UNAMORTIZED_FEE_SL_DD_BC = new Measure(45,"UNAMORTIZED_FEE_SL_DD_BC", "FEE");
	
	/**
	 * FEE_PL takes 46 to 55 and closes the FEE category.
	 */
	public static final Measure FEE_PL = new Measure(46,"FEE_PL", "FEE");
	public static final Measure FEE_PL_BC = new Measure(47,"FEE_PL_BC", "FEE");
	public static final Measure FEE_PL_P = new Measure(48,"FEE_PL_P", "FEE");
	public static final Measure FEE_PL_P_BC = new Measure(49,"FEE_PL_P_BC", "FEE");
	public static final Measure FEE_PL_PP = new Measure(50,"FEE_PL_PP", "FEE");
	public static final Measure FEE_PL_PP_BC = new Measure(51,"FEE_PL_PP_BC", "FEE");	
	
	public static final Measure FEE_PL_D = new Measure(52,"FEE_PL_D", "FEE");
	public static final Measure FEE_PL_D_BC = new Measure(53,"FEE_PL_D_BC", "FEE");
	public static final Measure FEE_PL_DD = new Measure(54,"FEE_PL_DD", "FEE");
	public static final Measure FEE_PL_DD_BC = new Measure(55,"FEE_PL_DD_BC", "FEE");
	
	// trading book
	public static final Measure TRADE_RESULT = new Measure(6,"TRADE_RESULT", "POSITION");
	/**
	 * POSITION sorts last of the five categories, so its constants end up at the tail of any
	 * collection sorted with compareTo.
	 */
	public static final Measure TRADE_RESULT_BC = new Measure(7,"TRADE_RESULT_BC", "POSITION");
	public static final Measure TRADE_RESULT_P = new Measure(8,"TRADE_RESULT_P", "POSITION");
	public static final Measure TRADE_RESULT_P_BC = new Measure(9,"TRADE_RESULT_P_BC", "POSITION");
	public static final Measure TRADE_RESULT_PP = new Measure(10,"TRADE_RESULT_PP", "POSITION");
	public static final Measure TRADE_RESULT_PP_BC = new Measure(11,"TRADE_RESULT_PP_BC", "POSITION");	
	public static final Measure TRADE_RESULT_D = new Measure(12,"TRADE_RESULT_D", "POSITION");
	public static final Measure TRADE_RESULT_D_BC = new Measure(13,"TRADE_RESULT_D_BC", "POSITION");
	public static final Measure TRADE_RESULT_DD = new Measure(14,"TRADE_RESULT_DD", "POSITION");
	public static final Measure TRADE_RESULT_DD_BC = new Measure(15,"TRADE_RESULT_DD_BC", "POSITION");
	
	public static final Measure PREMDISC = new Measure(16,"PREMDISC", "POSITION");
	public static final Measure PREMDISC_BC = new Measure(17,"PREMDISC_BC", "POSITION");
	public static final Measure PREMDISC_P = new Measure(18,"PREMDISC_P", "POSITION");
	public static final Measure PREMDISC_P_BC = new Measure(19,"PREMDISC_P_BC", "POSITION");
	public static final Measure PREMDISC_PP = new Measure(20,"PREMDISC_PP", "POSITION");
	public static final Measure PREMDISC_PP_BC = new Measure(21,"PREMDISC_PP_BC", "POSITION");	
	public static final Measure PREMDISC_D = new Measure(22,"PREMDISC_D", "POSITION");
	public static final Measure PREMDISC_D_BC = new Measure(23,"PREMDISC_D_BC", "POSITION");
	public static final Measure PREMDISC_DD = new Measure(24,"PREMDISC_DD", "POSITION");
	public static final Measure PREMDISC_DD_BC = new Measure(25,"PREMDISC_DD_BC", "POSITION");
	
	/**
	 * UNAMORTIZED_PREMDISC begins at 18 while PREMDISC runs to 25, so each index from 18 to 25
	 * belongs to two constants in this category. Category and index together therefore do not
	 * identify a measure in this range; only the name does.
	 */
	public static final Measure UNAMORTIZED_PREMDISC = new Measure(18,"UNAMORTIZED_PREMDISC", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_BC = new Measure(19,"UNAMORTIZED_PREMDISC_BC", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_P = new Measure(20,"UNAMORTIZED_PREMDISC_P", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_P_BC = new Measure(21,"UNAMORTIZED_PREMDISC_P_BC", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_PP = new Measure(22,"UNAMORTIZED_PREMDISC_PP", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_PP_BC = new Measure(23,"UNAMORTIZED_PREMDISC_PP_BC", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_D = new Measure(24,"UNAMORTIZED_PREMDISC_D", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_D_BC = new Measure(25,"UNAMORTIZED_PREMDISC_D_BC", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_DD = new Measure(26,"UNAMORTIZED_PREMDISC_DD", "POSITION");
	public static final Measure UNAMORTIZED_PREMDISC_DD_BC = new Measure(27,"UNAMORTIZED_PREMDISC_DD_BC", "POSITION");
	
	public static final Measure MARKET_PRICE_PORTION = new Measure(28,"MARKET_PRICE_PORTION", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_BC = new Measure(29,"MARKET_PRICE_PORTION_BC", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_P = new Measure(30,"MARKET_PRICE_PORTION_P", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_P_BC = new Measure(31,"MARKET_PRICE_PORTION_P_BC", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_PP = new Measure(32,"MARKET_PRICE_PORTION_PP", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_PP_BC = new Measure(33,"MARKET_PRICE_PORTION_PP_BC", "POSITION");	
	public static final Measure MARKET_PRICE_PORTION_D = new Measure(34,"MARKET_PRICE_PORTION_D", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_D_BC = new Measure(35,"MARKET_PRICE_PORTION_D_BC", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_DD = new Measure(36,"MARKET_PRICE_PORTION_DD", "POSITION");
	public static final Measure MARKET_PRICE_PORTION_DD_BC = new Measure(37,"MARKET_PRICE_PORTION_DD_BC", "POSITION");
	
	public static final Measure CREDIT_SPREAD_PORTION = new Measure(38,"CREDIT_SPREAD_PORTION", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_BC = new Measure(39,"CREDIT_SPREAD_PORTION_BC", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_P = new Measure(40,"CREDIT_SPREAD_PORTION_P", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_P_BC = new Measure(41,"CREDIT_SPREAD_PORTION_P_BC", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_PP = new Measure(42,"CREDIT_SPREAD_PORTION_PP", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_PP_BC = new Measure(43,"CREDIT_SPREAD_PORTION_PP_BC", "POSITION");	
	public static final Measure CREDIT_SPREAD_PORTION_D = new Measure(44,"CREDIT_SPREAD_PORTION_D", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_D_BC = new Measure(45,"CREDIT_SPREAD_PORTION_D_BC", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_DD = new Measure(46,"CREDIT_SPREAD_PORTION_DD", "POSITION");
	public static final Measure CREDIT_SPREAD_PORTION_DD_BC = new Measure(47,"CREDIT_SPREAD_PORTION_DD_BC", "POSITION");
	
	/**
	 * LATEST_DISC_SPREAD and AVG_HST_DISC_SPREAD have only base, _P and _PP variants, three each.
	 * Together they end POSITION at 53.
	 */
	public static final Measure LATEST_DISC_SPREAD = new Measure(48,"LATEST_DISC_SPREAD", "POSITION");
	public static final Measure LATEST_DISC_SPREAD_P = new Measure(49,"LATEST_DISC_SPREAD_P", "POSITION");
	public static final Measure LATEST_DISC_SPREAD_PP = new Measure(50,"LATEST_DISC_SPREAD_PP", "POSITION");	
	public static final Measure AVG_HST_DISC_SPREAD = new Measure(51,"AVG_HST_DISC_SPREAD", "POSITION");
	public static final Measure AVG_HST_DISC_SPREAD_P = new Measure(52,"AVG_HST_DISC_SPREAD_P", "POSITION");
	public static final Measure AVG_HST_DISC_SPREAD_PP = new Measure(53,"AVG_HST_DISC_SPREAD_PP", "POSITION");	

	/**
	 * Private, so the constants above are the only instances. It does no checking. A null name
	 * would make findByName throw NullPointerException when it reaches that constant, and a null
	 * category would make compareTo throw.
	 */
	private Measure(int i, String s1, String s2) {
		// The cast keeps the low 16 bits of the int, so an argument above 32767 would wrap to a
		// negative value. The result is then autoboxed into the Short field.
		index=(short) i;
		name=s1;
		category=s2;
	}	

	@Override
	public boolean equals(Object o) {
		// Returns false for null instead of throwing, as the equals contract requires.
		if (o == null) {
			return false;
		}
		// Uses an exact class match rather than instanceof, so an object of any other class,
		// including a subclass, is never equal to a Measure.
		if (this.getClass() != o.getClass()) {
			return false;
		}
		Measure m = (Measure) o;
		// Only the name is compared; index and category are ignored. Two measures with the same
		// name would be equal even if their categories differed. The test is null-safe on both
		// sides, so two null names count as equal.
		if (this.name == null ? m.name != null : !this.name.equals(m.name)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Derived from the name only, to stay consistent with equals. The value is 59 * 7 = 413
		// plus the name's String hash, wrapping on int overflow, so equal names always give equal
		// hashes. A null name gives exactly 413.
		int hash = 7;
		hash = 59 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}

	// looks up a predefined measure by name (case-insensitive) via reflection
	public static Measure findByName(String n)throws Exception {
		// Null or empty input returns null rather than throwing. Callers must therefore handle
		// both a null result and the exception thrown for an unknown name.
		if (n == null || n.length()<=0)return null;

		// getDeclaredFields also returns the instance fields index, name and category, but the
		// type test below skips them because none has type Measure. The order of the returned
		// array is unspecified. Since all names differ even ignoring case, at most one field can
		// match, so the order does not change the result.
		Field[] flds = Measure.class.getDeclaredFields();
		int j = flds.length;
		for (int i = 0; i < j; ++i) {
			if (flds[i].getType().equals(Measure.class)) {
				// Every field with type Measure here is static, so Field.get ignores its object
				// argument and reads the class-level value. Passing Measure.class instead of null
				// has no effect.
				Measure mm = (Measure) flds[i].get(Measure.class);
				// The comparison ignores case, so "nominal_balance" or "Nominal_Balance" both
				// resolve to NOMINAL_BALANCE.
				if (mm.name.equalsIgnoreCase(n)) {
					return mm;
				}
			}

		}
		// Reached only when no constant's name matches. It is a checked plain Exception, so every
		// caller must catch it or declare it.
		throw new Exception("Measure "+n+" not found in predefined measures!");
	}

	@Override
	public int compareTo(Object o) {
		Measure m = (Measure) o;	
		// Category is the primary key. String.compareTo returns 0 only for identical strings, so
		// measures in different categories never reach the index comparison.
		if (this.category.compareTo(m.category)==0){
			// Two measures that share a category and an index, such as PREMDISC_P and
			// UNAMORTIZED_PREMDISC (both POSITION, 18), are ordered by name, as equals tells them
			// apart by name.
			int order = this.index.compareTo(m.index);
			// For that pair, "PREMDISC_P" sorts before "UNAMORTIZED_PREMDISC" because 'P' precedes
			// 'U', so calling this on PREMDISC_P returns a negative value. The result is 0 only
			// when category, index and name all match. Among the shown constants, whose names are
			// unique, that happens only when a measure is compared with itself, which keeps
			// compareTo consistent with equals.
			return order != 0 ? order : this.name.compareTo(m.name);
		}else{
			return this.category.compareTo(m.category);
		}
	}
}
