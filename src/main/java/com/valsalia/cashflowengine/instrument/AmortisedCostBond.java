/*
 * Values a bond position at amortised cost from its booked trades and dated fair value marks,
 * filling measures for the valuation date, the previous valuation date and the previous year end,
 * and optionally generating postings. addTrade and addFairValueMark fill a sorted trade set and a
 * date-keyed mark map, which process then reads. process visits valuation points in ascending
 * order. At each point it rebuilds the contract (type 0) and settlement (type 2) cash flows with
 * buildCashFlows, which derives each trade's missing price fields once, and carries yields and
 * amortised fees from calcAmortization into the next point. Fair value comes from an exact-date
 * mark, from a spread solved on a fitted discount curve, or else from amortised cost.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurveFitCache;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.FrequencyCodeRegistry;
import com.valsalia.pricing.YieldCalculator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Processes a single asset using the amortised cost (AC) method.
 */
public final class AmortisedCostBond extends Instrument {

	/** Trade transactions */
	private TreeSet<CashflowEvent> transactions = new TreeSet<>();
	/** Fair value marks by date */
	private TreeMap<Date, DatedAmount> fairValueMarks = new TreeMap<>();
	
	/**
	 * Passes every argument to Instrument. The trade set and the mark map start empty and are
	 * filled through addTrade and addFairValueMark before process is called.
	 */
	public AmortisedCostBond(IndexedCalendar calendar, String idParentInstrument, String idInstrument, String idInstrumentType, Date startDate,
			Date endDate, String currency, String businessDayConvention) {
		
		super(calendar, idParentInstrument, idInstrument, idInstrumentType, startDate, endDate, currency, businessDayConvention);
	}
	
	/**
	 * Add a trade event.
	 * @return itself
	 */
	private AmortisedCostBond addTransaction(String label, Date date, int index, int valIndex, BigDecimal amount, 
			BigDecimal charge, BigDecimal payment, BigDecimal total, BigDecimal balance) {
		
		// The event goes into a TreeSet, so CashflowEvent's natural ordering decides the order in
		// which process and buildCashFlows walk the trades. An event that compares equal to one
		// already held is not added, and the call still returns this.
		CashflowEvent eventToAdd = new CashflowEvent(label, date, index, valIndex, amount, charge, payment, total, balance);
		transactions.add(eventToAdd);
		
		return this;
	}
		
	/**
	 * Add trade information to the event list
	 * @param label - business ID
	 * @param tradeDate - trade date for the event
	 * @param settleDate - settlement date or null, if it is derived from the trade date
	 * @param tradeNominal - the amount to trade; <0: sell
	 * @param cleanPrice - price of the trade
	 * @param priceMark - price mark of the trade
	 * @param traded - selects how the prices are booked
	 * @return itself
	 */
	public final AmortisedCostBond addTrade(
			String label, Date tradeDate, Date settleDate, BigDecimal tradeNominal, 
			BigDecimal cleanPrice, BigDecimal priceMark, boolean traded) {
		
		// Resolves the trade date to its calendar index. When traded is true, the clean price is
		// stored as the event's charge and the mark as its total, and buildCashFlows later derives
		// payment and balance from that total. Otherwise the clean price is stored as the payment
		// and the mark as the balance, and buildCashFlows derives charge and total instead.
		int ti = calendar.getDate(tradeDate).index;
		// find/assume settlement index (valIndex)
		int valIndex;
		// Without an explicit settlement date the trade index is used. It is passed through the
		// business day convention's adjust only when that index is a holiday, so a trade on a
		// business day settles at its own index.
		if (settleDate != null)
			valIndex = calendar.getDate(settleDate).index;
		else 
			valIndex = calendar.isHoliday(ti) ? businessDayConvention.adjust(calendar, ti) : ti;
		
		// book the traded amount
		if (traded)
			return addTransaction(label, tradeDate, ti, valIndex, tradeNominal, cleanPrice, null, priceMark, null);
		else
			return addTransaction(label, tradeDate, ti, valIndex, tradeNominal, null, cleanPrice, null, priceMark);
	}
	
	/**
	 * Adds a fair value mark used for mark-to-market/model.
	 * @return itself
	 */
	public final AmortisedCostBond addFairValueMark(DatedAmount mark) {
		
		// Marks are keyed by their exact Date, so a second mark with the same Date replaces the
		// first. process looks marks up with floorEntry, which takes the latest mark at or before
		// a point. buildCashFlows also writes into this map.
		fairValueMarks.put(mark.date, mark);
		return this;
	}
	
	/** 
	 * Returns list of cash flows and their settlements for valuation
	 * 
	 * @param flowType - 0-> contract, 1-> expectation, 2-> settlement
	 * @param valIndex - valuation date index
	 * @param transactions - transactions to book
	 * @param price - latest transaction to include, if any
	 * @return cash flow list object
	 * @throws Exception
	 */
	private CashFlowList buildCashFlows(int flowType, int valIndex, List<CashflowEvent> transactions, 
			CashflowEvent price) throws Exception {
		
		// returnFlows receives only the schedule records and the trade flows chosen below.
		// allCashFlows is the full inherited schedule rolled out to valIndex, and each of its
		// records is passed on together with the running nominal.
		CashFlowList returnFlows = new CashFlowList(this, flowType, valIndex);
		CashFlowList allCashFlows = super.rollOutCashFlowSchedule(flowType, valIndex);
		// iterator(s) 
		Iterator<CashflowEvent> tx = transactions.iterator();
		// A single cursor merges the transactions into the schedule, so the list must already be
		// in ascending order of the order field. Each trade is consumed before the first schedule
		// record whose startIndex exceeds its order.
		CashflowEvent tx$ = tx.hasNext() ? tx.next() : null;
		
		// nominal of the booked transactions
		BigDecimal nominalActive = BigDecimal.ZERO;
		// iterate the schedule cash flows
		for (CashFlowRecord cashFlow : allCashFlows) {
			// trades
			while (tx$ != null && cashFlow.startIndex > tx$.order) {
				
				// schedule rolled out to the trade date
				CashFlowList transactionFlows = rollOutCashFlowSchedule(0, tx$.order);
				
				// The schedule rolled out to the trade's order supplies a nominal value and an
				// accrued interest value. Both are multiplied by the traded nominal below, so they
				// act as per-unit factors for this trade.
				BigDecimal transactionAccrual = transactionFlows.nominalValue;
				BigDecimal transactionReserve = transactionFlows.accruedInterestValue;
				// Amounts are rounded to the currency's displayScale and unit prices such as
				// balance and total to its scale, both with its roundingMode.
				Currency currency = this.currency;
				
				// Derivation runs only while the event is inactive. process calls buildCashFlows
				// many times over the same events, and a second derivation would overwrite
				// residual and adjustment, which process sets on sells after their first build.
				if (!tx$.active) {
					// book the latest transaction
					if (tx$.amount != null && tx$.total != null) {
						
						// derive charge, payment and balance from the total
						tx$.charge = transactionAccrual.multiply(tx$.amount).multiply(tx$.total)
								.setScale(currency.displayScale, currency.roundingMode);
						// Traced with accrual factor 1, amount 100, total 0.98 and reserve factor
						// 0.01: charge is 98, payment is 98 + 1 = 99, balance is 99 / 100 = 0.99,
						// residual is -(1 - 0.98) × 1 × 100 = -2, accrual is 100 and reserve is
						// -1.
						tx$.payment = tx$.charge.add(
								transactionReserve.multiply(tx$.amount)
									.setScale(currency.displayScale, currency.roundingMode));
						// The balance divides by the traded nominal, so a zero amount makes
						// BigDecimal.divide throw an ArithmeticException.
						tx$.balance = tx$.payment.divide(tx$.amount, currency.roundingMode)
								.setScale(currency.scale, currency.roundingMode);
						
						// residual
						tx$.residual = BigDecimal.ONE.subtract(tx$.total).multiply(transactionAccrual).multiply(tx$.amount)
								.negate().setScale(currency.displayScale, currency.roundingMode);
						
						BigDecimal.ONE.subtract(tx$.total).negate()
								.setScale(currency.scale, currency.roundingMode);
						// affects the asset cost
						tx$.accrual = transactionAccrual.multiply(tx$.amount)
								.setScale(currency.displayScale, currency.roundingMode);
						// The reserve carries the opposite sign of the accrued interest factor
						// times the nominal, so a buy of 100 at a factor of 0.01 books -1.
						tx$.reserve = transactionReserve.multiply(tx$.amount).negate()
								.setScale(currency.displayScale, currency.roundingMode);
					} else if (tx$.amount != null && tx$.balance != null) {
						
						// derive payment, charge and total from the balance: the payment less the
						// accrued interest bought (of the opposite sign) is the charge, and the charge
						// over the nominal bought is the clean price
						tx$.payment = transactionAccrual.multiply(tx$.amount).multiply(tx$.balance)
								.setScale(currency.displayScale, currency.roundingMode);
						tx$.charge = tx$.payment.add(
								transactionReserve.multiply(tx$.amount)
									.setScale(currency.displayScale, currency.roundingMode));
						// Traced with accrual factor 1, amount 100, balance 0.99 and reserve
						// factor 0.01: payment is 99, charge is 99 + 1 = 100, and total is 100 /
						// (1 × 100) = 1. Residual, accrual and reserve then follow the same
						// formulas as in the branch above. A zero accrual factor or a zero nominal
						// makes this division throw.
						tx$.total = tx$.charge.divide(transactionAccrual.multiply(tx$.amount), currency.scale, currency.roundingMode)
								.setScale(currency.scale, currency.roundingMode);
						
						// residual
						tx$.residual = BigDecimal.ONE.subtract(tx$.total).multiply(transactionAccrual).multiply(tx$.amount)
								.negate().setScale(currency.displayScale, currency.roundingMode);
						
						BigDecimal.ONE.subtract(tx$.total).negate()
								.setScale(currency.scale, currency.roundingMode);
						// affects the asset cost
						tx$.accrual = transactionAccrual.multiply(tx$.amount)
								.setScale(currency.displayScale, currency.roundingMode);
						tx$.reserve = transactionReserve.multiply(tx$.amount).negate()
								.setScale(currency.displayScale, currency.roundingMode);
					} else {
						// If the amount is missing, or neither a total nor a balance is set, this
						// exception ends the build and with it the whole process call.
						throw new Exception("Transaction " + tx$.name + ": Not all required values are set.");
					}
					// The event is flagged before its fair value mark is written just below. From
					// then on, every pass over this trade writes a mark labelled C with its total
					// at its date, replacing any mark held for that exact Date.
					tx$.active = true;
				}
				
				// populate fair value marks
				fairValueMarks.put(tx$.date, new DatedAmount(tx$.date, tx$.total, "C"));
				
				// transactions up to the given one, or all of them for settlement flows
				if (price != null && tx$.compareByDate(price) <= 0 || flowType == 2) {
					
					// Java's && binds tighter than ||, so a settlement build (flowType 2) includes
					// every merged trade. A contract build includes only trades dated no later
					// than price, and none when price is null. Each included trade adds its
					// nominal to nominalActive and books three flows: principal (disbursement code
					// for buys, unexpected repayment code for sells), its interest reserve, and
					// its residual as a PREMDISC fee running from its order to the instrument end.
					// A sell also books its adjustment under the zero code.
					nominalActive = nominalActive.add(tx$.amount);
					// negative amounts -> sell
					returnFlows.addPrincipal(tx$.amount.signum() > 0 ? FrequencyCodeRegistry.disbursementCode : FrequencyCodeRegistry.unexpectedRepaymentCode, 
							tx$.order, tx$.sequence, tx$.accrual, this.currency);
					returnFlows.addInterest(FrequencyCodeRegistry.interestCode, null, 
							tx$.order, tx$.sequence, tx$.reserve, this.currency, 
							null, this.startDateIndex);
					returnFlows.addFeeCashFlow(FrequencyCodeRegistry.feeCode, FeeTypeMap.PREMDISC, 
							tx$.order, tx$.sequence, tx$.residual, null, 
							this.currency, tx$.order, this.endDateIndex);
					
					// negative amounts -> amortization correction
					if(tx$.amount.signum() < 0)
						returnFlows.addFeeCashFlow(FrequencyCodeRegistry.zeroCode, FeeTypeMap.PREMDISC, 
								tx$.order, tx$.sequence, tx$.adjustment, null, 
								this.currency, tx$.order, this.endDateIndex);
				}
				
				// Advances to the next trade. The while loop may consume several trades before the
				// same schedule record.
				tx$ = tx.hasNext() ? tx.next() : null;
			}
			
			// book the normal cash flow
			returnFlows.addCashFlow(cashFlow, nominalActive);
		}

		// accrued interest on live transactions
		returnFlows.accruedInterestValue = allCashFlows.accruedInterestValue.multiply(nominalActive);
		
		// The accrued interest set above is the schedule's value at valIndex scaled by the
		// included nominal, for example 0.01 × 100 = 1. Trades the merge never reached add nothing
		// to nominalActive.
		return returnFlows;
	}
	
	/**
	 * Differences of the fee present values of contract and settlement cash flows after the given date.
	 * Entries stay null when the first yield is not a finite number.
	 */
	private BigDecimal[] calcUnamortisedFees(int date, Double[] yield, FeeType[] expandedFees) {
		
		// There is one slot per expanded fee type, and a slot stays null when yield[0] is NaN or
		// infinite. The method reads the contractCfs and settlementCfs fields, so process must
		// rebuild them for the current point before calling it.
		int feeTypeCount = expandedFees.length;
		BigDecimal[] feePVs = new BigDecimal[feeTypeCount];
		// contract until maturity
		ArrayList<CashFlowRecord> contractCapitalCFs = new ArrayList<>();
		// Only records ending after date still have value left to discount.
		for (CashFlowRecord cf : contractCfs)
			if (cf.endIndex > date)
				contractCapitalCFs.add(cf);
		// settlement until maturity
		ArrayList<CashFlowRecord> settlementCapitalCFs = new ArrayList<>();
		for (CashFlowRecord cf : settlementCfs)
			if (cf.endIndex > date)
				settlementCapitalCFs.add(cf);
		// reduce PVs in every expandedFeeType 
		BigDecimal[] feeStartPVs = new BigDecimal[feeTypeCount];
		BigDecimal[] feeEndPVs = new BigDecimal[feeTypeCount];
		for (int feeIndex = 0; feeIndex < feeTypeCount; feeIndex++) {
			// yield[0] must be non-null because it gates every slot, while the discounting itself
			// uses each slot's own yield.
			if(!yield[0].isNaN() && !yield[0].isInfinite()) {
				// contract start value
				feeStartPVs[feeIndex] = toBigDecimal(Integer.valueOf(0));
				// The records that appliesToFee assigns to this slot are discounted from their
				// endIndex back to date at the negated slot yield and summed.
				for (CashFlowRecord feeScheduleCF : contractCapitalCFs) {
					if (appliesToFee(feeScheduleCF, expandedFees, feeIndex))
						feeStartPVs[feeIndex] = feeStartPVs[feeIndex].add(feeScheduleCF.amount.multiply(
								new BigDecimal(YieldCalculator.discountFactor(-yield[feeIndex].doubleValue(), feeScheduleCF.endIndex, date))));
				}
				// settlement start value
				feeEndPVs[feeIndex] = toBigDecimal(Integer.valueOf(0));
				for (CashFlowRecord feeScheduleCF : settlementCapitalCFs) {
					if (appliesToFee(feeScheduleCF, expandedFees, feeIndex))
						feeEndPVs[feeIndex] = feeEndPVs[feeIndex].add(feeScheduleCF.amount.multiply(
								new BigDecimal(YieldCalculator.discountFactor(-yield[feeIndex].doubleValue(), feeScheduleCF.endIndex, date))));
				}
				
				// Slot 0 is filled on the first pass and reused by every later pass, and its own
				// result is zero. For example, contract sums of 100 and 97 with settlement sums of
				// 60 and 59 give (100 - 97) - (60 - 59) = 2.
				feePVs[feeIndex] = feeStartPVs[0].subtract(feeStartPVs[feeIndex]).subtract(feeEndPVs[0].subtract(feeEndPVs[feeIndex]));
			}
		}
		// completed
		return feePVs;
	}
	
	/**
	 * Values the position on the valuation dates and optionally generates the postings.
	 */
	@Override
	public final String process(Date valDate, Date previousValueDate, Date previousYearEndDate, Date postDate,
			boolean debug, boolean generate) throws Exception {
		
		// The three dates are resolved to calendar indices. Each valuation point visited below is
		// compared to them to decide which measure set it fills.
		int valuationIndex = calendar.getDate(valDate).index;
		int previousValuationIndex = calendar.getDate(previousValueDate).index;
		int previousYearEndIndex = calendar.getDate(previousYearEndDate).index;
		// valuation and schedule dates
		TreeSet<Integer> scheduleIndices = breakpoints(valuationIndex);
		// valuationIndices combines the schedule breakpoints with the three requested indices and
		// is iterated in ascending order.
		SortedSet<Integer> valuationIndices = mergeIndices(scheduleIndices, new int[] {valuationIndex, previousValuationIndex, previousYearEndIndex});
		
		for (CashflowEvent transaction : transactions) {
			// A trade with a positive amount or a positive accrual adds its order as a contract
			// anchor for the floor lookup below and its sequence as a valuation point. Any other
			// trade adds only its sequence.
			if (((transaction.amount != null) && (transaction.amount.signum() > 0)) ||
				((transaction.accrual != null) && (transaction.accrual.signum() > 0))) {
				// trade date and settlement date
				scheduleIndices.add(transaction.order);
				valuationIndices.add(transaction.sequence);
			} else {
				// settlement date only
				valuationIndices.add(transaction.sequence);
			}
		}
		
		for (Date fairValueDate : Arrays.asList(valDate, previousValueDate, previousYearEndDate)) {
			// The latest mark at or before each requested date contributes its own date as a
			// valuation point, so a spread can be solved against that mark there.
			Map.Entry<Date, DatedAmount> fairValueMark = fairValueMarks.floorEntry(fairValueDate);
			if (fairValueMark != null) {
				valuationIndices.add(Integer.valueOf(calendar.getDate(fairValueMark.getValue().date).index));
			}
		}
		// all fees
		FeeType[] expandedFeeTypes = feeTypesWith(new FeeType[] {FeeTypeMap.PREMDISC});
		// simpleYield and amortisedFees start with null entries. calcAmortization replaces them at
		// each point, carrying the amortisation state forward.
		Double[] simpleYield = new Double[expandedFeeTypes.length];
		BigDecimal[] amortisedFees = new BigDecimal[expandedFeeTypes.length];
		// Both survive across valuation points: the last solved spread is reused for mark-to-model
		// values, and the history feeds the average spread.
		Double lastDiscountSpread = null;
		ArrayList<Double> discountSpreadHistory = new ArrayList<>();
		// result measure
		measures = new MeasureTable(expandedFeeTypes);
		// trace initial setting
		if (debug)
			buildTraceHeaders(expandedFeeTypes);
		// begin market valuation controller
		int contractStartIndex = 0;
		// lastExecutedTransaction is the latest buy found on a visited point and drives the
		// rebuilt flows. latestTransaction also advances on sells, and it bounds the contract
		// build in the sell branch.
		CashflowEvent lastExecutedTransaction = null;
		CashflowEvent latestTransaction = null;
		// tailSet is inclusive, so points before the first trade's order are skipped and the
		// measures tied to such a point are never set here. TreeSet.first throws
		// NoSuchElementException when no trade has been added.
		for (Integer settlementIndex : valuationIndices.tailSet(transactions.first().order)) {
			
			// previous contract anchor
			int contractEndIndex = scheduleIndices.floor(settlementIndex);
			// always rebuild contract/settlement cfs.
			ArrayList<CashflowEvent> transactionsToDate = new ArrayList<>();
			for (Iterator<CashflowEvent> tranIter = transactions.iterator(); tranIter.hasNext();) {
				// stop at the first transaction after the settlement index
				CashflowEvent currentTransaction = tranIter.next();
				// Breaking at the first later order keeps transactionsToDate a prefix of the set.
				// This assumes the set's ordering follows the order field.
				if (currentTransaction.order > settlementIndex.intValue())
					break;
				else 
					transactionsToDate.add(currentTransaction);
				
				// a transaction on this date modifies the nominal, the settlement index becomes the next anchor
				if (currentTransaction.order == settlementIndex && 
					((currentTransaction.amount != null && currentTransaction.amount.signum() > 0) ||
					(currentTransaction.accrual != null && currentTransaction.accrual.signum() > 0))) {
					
					// A buy dated on this point closes the current amortisation period. The flows
					// are rebuilt with it, and calcAmortization runs over contract flows with
					// non-zero amounts ending in (contractStartIndex, settlementIndex]. Its yields
					// and amortised fees replace the carried ones before contractStartIndex moves
					// to this point.
					lastExecutedTransaction = currentTransaction;
					latestTransaction = currentTransaction;
					
					// generate contract and settlement cash flows for the latest scenario
					contractCfs = buildCashFlows(0, contractEndIndex, transactionsToDate, 
							lastExecutedTransaction);
					settlementCfs = buildCashFlows(2, settlementIndex, transactionsToDate, 
							lastExecutedTransaction);
					settlementCfs.setSettlementDateMeasures(settlementIndex);
					// valuation controller
					ArrayList<CashFlowRecord> contractCapitalCFs = new ArrayList<>();
					for (CashFlowRecord feeScheduleCF : contractCfs)
						if (feeScheduleCF.endIndex > contractStartIndex && feeScheduleCF.endIndex <= settlementIndex.intValue() && 
								feeScheduleCF.amount.compareTo(BigDecimal.ZERO) != 0)
							contractCapitalCFs.add(feeScheduleCF);
					
					Object[] amortCalcResult = calcAmortization(contractEndIndex, contractStartIndex, settlementIndex, 
					                                            simpleYield, amortisedFees, contractCapitalCFs, 
					                                            expandedFeeTypes, 
					                                            debug);
					simpleYield = (Double[]) amortCalcResult[3];
					amortisedFees = (BigDecimal[]) amortCalcResult[5];
					
					// next period
					contractStartIndex = settlementIndex;
					
				} else if (!currentTransaction.active) {
					// This branch handles a trade not yet derived that is not a buy on this point,
					// such as a sell. The settlement build includes it, with itself as the price
					// bound, which derives its fields. The unamortised fees at this point are then
					// measured with the current yields.
					contractCfs = buildCashFlows(0, settlementIndex, transactionsToDate, 
							latestTransaction);
					settlementCfs = buildCashFlows(2, settlementIndex, transactionsToDate, 
							currentTransaction);
					settlementCfs.setSettlementDateMeasures(settlementIndex);
					// calculate executed amortization in the current active period for remaining capital
					BigDecimal[] unamortisedFees = calcUnamortisedFees(settlementIndex, simpleYield, expandedFeeTypes);
					// flag adjustment
					currentTransaction.adjustment = currentTransaction.residual.add(unamortisedFees[2]);
					// Slot 2 splits the residual. With residual -2 and an unamortised value of
					// 1.5, adjustment becomes -2 + 1.5 = -0.5 and residual becomes -1.5. Because
					// the event is now active, later builds book these values unchanged.
					currentTransaction.residual = unamortisedFees[2].negate();
					
					// From here the contract builds of later sells use this trade as their price
					// bound.
					latestTransaction = currentTransaction;
				}
			}
			
			// generate contract and settlement cash flows for the latest scenario
			contractCfs = buildCashFlows(0, contractEndIndex, transactionsToDate, 
					lastExecutedTransaction);
			settlementCfs = buildCashFlows(2, settlementIndex, transactionsToDate, 
					lastExecutedTransaction);
			settlementCfs.setSettlementDateMeasures(settlementIndex);
			// valuation controller
			ArrayList<CashFlowRecord> contractCapitalCFs = new ArrayList<>();
			for (CashFlowRecord feeScheduleCF : contractCfs)
				if (feeScheduleCF.endIndex > contractStartIndex && feeScheduleCF.endIndex <= settlementIndex.intValue())
					contractCapitalCFs.add(feeScheduleCF);
			
			Object[] amortCalcResult = calcAmortization(contractEndIndex, contractStartIndex, settlementIndex, 
                    simpleYield, amortisedFees, contractCapitalCFs, 
                    expandedFeeTypes, 
                    debug);
			// calcAmortization's result is read by position: 0 interest reserve, 1 contract fee
			// values, 2 settlement fee values, 3 yields, 5 amortised fees. Changing that layout
			// breaks these casts.
			BigDecimal contractInterestReserve = (BigDecimal) amortCalcResult[0];
			BigDecimal[] contractFeePVs = (BigDecimal[]) amortCalcResult[1];
			BigDecimal[] settleFeePVs = (BigDecimal[]) amortCalcResult[2];
			simpleYield = (Double[]) amortCalcResult[3];
			amortisedFees = (BigDecimal[]) amortCalcResult[5];
			
			// Amortised cost adds nominal, accrued interest, the first fee slot's contract value
			// and the interest reserve, for example 100 + 1 + 0.5 + (-0.2) = 101.3. It stands in
			// for FV32 when no price exists, and it is the base of the market price portion.
			BigDecimal amortisedCost = settlementCfs.nominalSettlement.add(settlementCfs.accruedInterestValue)
					.add(contractFeePVs[2]).add(contractInterestReserve);
			BigDecimal dirtyPriceFairValueMark_32 = null, dirtyPriceFairValueMark_39 = null;
			Double averageDiscountSpread = null;
			// prepare mtm dirty price based on specified dirty price "mark"
			DatedAmount dirtyPriceMark = fairValueMarks.floorEntry(calendar.getDateTime(settlementIndex.intValue())).getValue();
			// Only a mark dated exactly on this point counts as a market price. A mark labelled C
			// is clean: with nominal 100, mark 0.99 and accrued interest 1, the dirty value is 100
			// × 0.99 - 1 = 98. Any other label is taken as dirty, giving 99.
			if (calendar.getDate(dirtyPriceMark.date).index == settlementIndex.intValue()) {
				dirtyPriceFairValueMark_32 = dirtyPriceMark.label.equalsIgnoreCase("C") ? 
						settlementCfs.nominalSettlement.multiply(dirtyPriceMark.amount).subtract(settlementCfs.accruedInterestValue) : 
						settlementCfs.nominalSettlement.multiply(dirtyPriceMark.amount);
				
				if (debug)
					trace.append("\n FV32 Dirty Mark-to-Market on " + calendar.getDateStr(settlementIndex.intValue()) + 
							" --> " + dirtyPriceFairValueMark_32.toPlainString() + "\n");
				
				// calculate the discount rate spread if a discount curve is available
				if (CurveFitCache.hasFit(discountRate, settlementIndex)) {
					lastDiscountSpread = YieldCalculator.solveSpread(settlementIndex, dirtyPriceFairValueMark_32, settlementCfs, discountRate);
					discountSpreadHistory.add(lastDiscountSpread);
					
					if (debug)
						trace.append("\n found discount rates on " + calendar.getDateStr(settlementIndex.intValue()) + ", " + 
								"calculated spread: " + lastDiscountSpread + "\n");
				}
			}
			
			// calculate with the last known discount rate spread the dirty portion of the fair value
			if (CurveFitCache.hasFit(discountRate, settlementIndex) && lastDiscountSpread != null) {
				
				// check for mark to market invalidation
				if (dirtyPriceFairValueMark_32 == null) {
					// calculate mark-to-model dirty fair value from present value with the last calculated discount spread
					dirtyPriceFairValueMark_32 = toBigDecimal(Double.valueOf(YieldCalculator.presentValueAtSpread(settlementIndex, settlementCfs, 
							discountRate, lastDiscountSpread.doubleValue()))).negate();
					
					if (debug)
						trace.append("\n FV32 Dirty Mark-to-Model on " + calendar.getDateStr(settlementIndex.intValue()) + 
								" with latest spread: " + lastDiscountSpread + 
								" --> " + dirtyPriceFairValueMark_32.toPlainString() + "\n");
				}
				// calculate with the average of the historical spreads
				if (discountSpreadHistory.size() > 0) {
					// FV39 uses the arithmetic mean of every spread solved so far; for example,
					// spreads of 0.010 and 0.014 average to 0.012. The present value is negated,
					// as it is for FV32.
					for (Double spread : discountSpreadHistory) {
						if (averageDiscountSpread == null)
							averageDiscountSpread = Double.valueOf(0);
						averageDiscountSpread += spread;
					}
					// trivial simple average with arithmetic mean
					averageDiscountSpread /= discountSpreadHistory.size();
					dirtyPriceFairValueMark_39 = toBigDecimal(Double.valueOf(YieldCalculator.presentValueAtSpread(settlementIndex, 
							settlementCfs, discountRate, averageDiscountSpread.doubleValue()))).negate();
					
					if (debug)
						trace.append("\n FV39 Dirty Mark-to-Model on " + calendar.getDateStr(settlementIndex.intValue()) + 
								" with average spread: " + averageDiscountSpread + 
								" --> " + dirtyPriceFairValueMark_39.toPlainString() + "\n");
				}
			}
			
			// if price was not found, ASSUME amortised cost at book value!
			if (dirtyPriceFairValueMark_32 == null) {
				// With neither an exact-date mark nor a usable curve and spread, FV32 equals
				// amortised cost, which makes MARKET_PRICE_PORTION zero.
				dirtyPriceFairValueMark_32 = amortisedCost;
				
				if (debug)
					trace.append("\n WARNING: set FV32 <-- AC on " + calendar.getDateStr(settlementIndex.intValue()) + 
							" when neither price nor yield curve was found. \n");
			}
			// FV39 <-- FV32 when there is no discount curve
			if (dirtyPriceFairValueMark_39 == null) {
				// FV39 then takes FV32, which may itself be the amortised cost.
				// CREDIT_SPREAD_PORTION is formed from these two values.
				dirtyPriceFairValueMark_39 = dirtyPriceFairValueMark_32;
				
				if (debug)
					trace.append("\n WARNING: set FV39 <-- FV32 on " + calendar.getDateStr(settlementIndex.intValue()) + 
							" when no yield curve was found. \n");
			}
			
			// measures at the moment of valuation
			if (settlementIndex.intValue() == valuationIndex) {
				// The _D and _DD differences read the _P and _PP measures, which hold values only
				// when their points came earlier in this ascending walk. When two requested
				// indices coincide, each matching block runs for the same point.
				measures.setMeasure(Measure.NOMINAL_BALANCE, settlementCfs.nominalSettlement);
				measures.setDifference(Measure.NOMINAL_BALANCE_DD, Measure.NOMINAL_BALANCE_P, Measure.NOMINAL_BALANCE_PP);
				measures.setDifference(Measure.NOMINAL_BALANCE_D, Measure.NOMINAL_BALANCE, Measure.NOMINAL_BALANCE_PP);
				// accrued interest is reported negated
				measures.setMeasure(Measure.ACCRUED_INTEREST, settlementCfs.accruedInterestValue.negate());
				measures.setDifference(Measure.ACCRUED_INTEREST_DD, Measure.ACCRUED_INTEREST_P, Measure.ACCRUED_INTEREST_PP);
				measures.setDifference(Measure.ACCRUED_INTEREST_D, Measure.ACCRUED_INTEREST, Measure.ACCRUED_INTEREST_PP);
				// coupons
				measures.setMeasure(Measure.INTEREST, settlementCfs.paidInterestSettlement);
				measures.setDifference(Measure.INTEREST_DD, Measure.INTEREST_P, Measure.INTEREST_PP);
				measures.setDifference(Measure.INTEREST_D, Measure.INTEREST, Measure.INTEREST_PP);
				// The contract interest reserve is reported as interest smoothing.
				// AMORTISED_COST_DIRTY starts from nominal, accrued interest and this reserve, and
				// the fee loop below adds each fee slot's contract and settlement values to it.
				measures.setMeasure(Measure.INTEREST_SMOOTHING, contractInterestReserve);
				measures.setDifference(Measure.INTEREST_SMOOTHING_DD, Measure.INTEREST_SMOOTHING_P, Measure.INTEREST_SMOOTHING_PP);
				measures.setDifference(Measure.INTEREST_SMOOTHING_D, Measure.INTEREST_SMOOTHING, Measure.INTEREST_SMOOTHING_PP);
				// total AC dirty price
				measures.setMeasure(Measure.AMORTISED_COST_DIRTY, 
						settlementCfs.nominalSettlement.add(settlementCfs.accruedInterestValue).add(contractInterestReserve));
				// discount spreads
				if (lastDiscountSpread != null)
					measures.setMeasure(Measure.LATEST_DISC_SPREAD, new BigDecimal(lastDiscountSpread.doubleValue()));
				if (averageDiscountSpread != null)
					measures.setMeasure(Measure.AVG_HST_DISC_SPREAD, new BigDecimal(averageDiscountSpread.doubleValue()));
				// fair values
				measures.setMeasure(Measure.FAIR_VALUE_32_DIRTY, dirtyPriceFairValueMark_32);
				measures.setDifference(Measure.FAIR_VALUE_32_CLEAN, Measure.FAIR_VALUE_32_DIRTY, Measure.ACCRUED_INTEREST);
				measures.setMeasure(Measure.FAIR_VALUE_39_DIRTY, dirtyPriceFairValueMark_39);
				measures.setDifference(Measure.FAIR_VALUE_39_CLEAN, Measure.FAIR_VALUE_39_DIRTY, Measure.ACCRUED_INTEREST);
				// The market price portion is FV32 less the amortised cost computed above.
				measures.setMeasure(Measure.MARKET_PRICE_PORTION, dirtyPriceFairValueMark_32.subtract(amortisedCost));
				measures.setDifference(Measure.MARKET_PRICE_PORTION_DD, Measure.MARKET_PRICE_PORTION_P, Measure.MARKET_PRICE_PORTION_PP);
				measures.setDifference(Measure.MARKET_PRICE_PORTION_D, Measure.MARKET_PRICE_PORTION, Measure.MARKET_PRICE_PORTION_PP);
				measures.setDifference(Measure.CREDIT_SPREAD_PORTION, Measure.FAIR_VALUE_32_DIRTY, Measure.FAIR_VALUE_39_DIRTY);
				measures.setDifference(Measure.CREDIT_SPREAD_PORTION_DD, Measure.CREDIT_SPREAD_PORTION_P, Measure.CREDIT_SPREAD_PORTION_PP);
				measures.setDifference(Measure.CREDIT_SPREAD_PORTION_D, Measure.CREDIT_SPREAD_PORTION, Measure.CREDIT_SPREAD_PORTION_PP);
				// yield
				measures.setMeasure(Measure.YIELD, toBigDecimal(simpleYield[1]));
				// Fee slots start at 2. The PREMDISC slot fills the dedicated premium/discount and
				// trade result measures, every other fee type fills its own per-fee set, and both
				// add their contract and settlement values to AMORTISED_COST_DIRTY.
				for (int feeIndex = 2; feeIndex < expandedFeeTypes.length; feeIndex++) {
					// special case of premium/discount fee
					if (expandedFeeTypes[feeIndex].equals(FeeTypeMap.PREMDISC)) {
						measures.setMeasure(Measure.PREMDISC, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						measures.setDifference(Measure.PREMDISC_DD, Measure.PREMDISC_P, Measure.PREMDISC_PP);
						measures.setDifference(Measure.PREMDISC_D, Measure.PREMDISC, Measure.PREMDISC_PP);
						// PL result
						measures.setMeasure(Measure.TRADE_RESULT, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						measures.setDifference(Measure.TRADE_RESULT_DD, Measure.TRADE_RESULT_P, Measure.TRADE_RESULT_PP);
						measures.setDifference(Measure.TRADE_RESULT_D, Measure.TRADE_RESULT, Measure.TRADE_RESULT_PP);
						measures.setMeasure(Measure.UNAMORTIZED_PREMDISC, contractFeePVs[feeIndex]);
						measures.setDifference(Measure.UNAMORTIZED_PREMDISC_DD, Measure.UNAMORTIZED_PREMDISC_P, Measure.UNAMORTIZED_PREMDISC_PP);
						measures.setDifference(Measure.UNAMORTIZED_PREMDISC_D, Measure.UNAMORTIZED_PREMDISC, Measure.UNAMORTIZED_PREMDISC_PP);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY, settleFeePVs[feeIndex]);
					} else {
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_DD, Measure.FEE_P, Measure.FEE_PP);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_D, Measure.FEE, Measure.FEE_PP);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE, contractFeePVs[feeIndex]);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_DD, Measure.UNAMORTIZED_FEE_P, Measure.UNAMORTIZED_FEE_PP);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_D, Measure.UNAMORTIZED_FEE, Measure.UNAMORTIZED_FEE_PP);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_SL, settlementCfs.getPaidFee_SL(expandedFeeTypes[feeIndex]));
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_SL_DD, Measure.FEE_SL_P, Measure.FEE_SL_PP);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_SL_D, Measure.FEE_SL, Measure.FEE_SL_PP);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_SL, settleFeePVs[feeIndex]);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_SL_DD, Measure.UNAMORTIZED_FEE_SL_P, Measure.UNAMORTIZED_FEE_SL_PP);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_SL_D, Measure.UNAMORTIZED_FEE_SL, Measure.UNAMORTIZED_FEE_SL_PP);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_PL, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_PL_DD, Measure.FEE_PL_P, Measure.FEE_PL_PP);
						measures.setFeeDifference(expandedFeeTypes[feeIndex], Measure.FEE_PL_D, Measure.FEE_PL, Measure.FEE_PL_PP);
						// total amortized cost
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY, settleFeePVs[feeIndex]);
					}
				}
			}
			// measures at the moment of prior valuation(-1)
			if (settlementIndex.intValue() == previousValuationIndex) {
				// The previous valuation point stores the same values under the _P measures,
				// without differences, for the valuation-date block to read later.
				measures.setMeasure(Measure.NOMINAL_BALANCE_P, settlementCfs.nominalSettlement);
				// accrued interest is reported negated
				measures.setMeasure(Measure.ACCRUED_INTEREST_P, settlementCfs.accruedInterestValue.negate());
				// coupons
				measures.setMeasure(Measure.INTEREST_P, settlementCfs.paidInterestSettlement);
				measures.setMeasure(Measure.INTEREST_SMOOTHING_P, contractInterestReserve);
				// total AC dirty price
				measures.setMeasure(Measure.AMORTISED_COST_DIRTY_P, 
						settlementCfs.nominalSettlement.add(settlementCfs.accruedInterestValue).add(contractInterestReserve));
				// discount spreads
				if (lastDiscountSpread != null)
					measures.setMeasure(Measure.LATEST_DISC_SPREAD_P, new BigDecimal(lastDiscountSpread.doubleValue()));
				if (averageDiscountSpread != null)
					measures.setMeasure(Measure.AVG_HST_DISC_SPREAD_P, new BigDecimal(averageDiscountSpread.doubleValue()));
				// fair values
				measures.setMeasure(Measure.FAIR_VALUE_32_DIRTY_P, dirtyPriceFairValueMark_32);
				measures.setDifference(Measure.FAIR_VALUE_32_CLEAN_P, Measure.FAIR_VALUE_32_DIRTY_P, Measure.ACCRUED_INTEREST_P);
				measures.setMeasure(Measure.FAIR_VALUE_39_DIRTY_P, dirtyPriceFairValueMark_39);
				measures.setDifference(Measure.FAIR_VALUE_39_CLEAN_P, Measure.FAIR_VALUE_39_DIRTY_P, Measure.ACCRUED_INTEREST_P);
				measures.setMeasure(Measure.MARKET_PRICE_PORTION_P, dirtyPriceFairValueMark_32.subtract(amortisedCost));
				measures.setDifference(Measure.CREDIT_SPREAD_PORTION_P, Measure.FAIR_VALUE_32_DIRTY_P, Measure.FAIR_VALUE_39_DIRTY_P);
				
				// This fee loop mirrors the valuation-date one but writes only the _P measures.
				for (int feeIndex = 2; feeIndex < expandedFeeTypes.length; feeIndex++) {
					// special case of premium/discount fee
					if (expandedFeeTypes[feeIndex].equals(FeeTypeMap.PREMDISC)) {
						measures.setMeasure(Measure.PREMDISC_P, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						// PL result
						measures.setMeasure(Measure.TRADE_RESULT_P, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						measures.setMeasure(Measure.UNAMORTIZED_PREMDISC_P, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P, settleFeePVs[feeIndex]);
					} else {
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_P, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_P, contractFeePVs[feeIndex]);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_SL_P, settlementCfs.getPaidFee_SL(expandedFeeTypes[feeIndex]));
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_SL_P, settleFeePVs[feeIndex]);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_PL_P, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						// total amortized cost
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_P, settleFeePVs[feeIndex]);
					}
				}
				// yield
				measures.setMeasure(Measure.YIELD_P, toBigDecimal(simpleYield[1]));
			}
			// measures at the moment of prior valuation(-2)
			if (settlementIndex.intValue() == previousYearEndIndex) {
				// The previous year end stores its values under the _PP measures in the same way.
				measures.setMeasure(Measure.NOMINAL_BALANCE_PP, settlementCfs.nominalSettlement);
				// accrued interest is reported negated
				measures.setMeasure(Measure.ACCRUED_INTEREST_PP, settlementCfs.accruedInterestValue.negate());
				// coupons
				measures.setMeasure(Measure.INTEREST_PP, settlementCfs.paidInterestSettlement);
				measures.setMeasure(Measure.INTEREST_SMOOTHING_PP, contractInterestReserve);
				// total AC dirty price
				measures.setMeasure(Measure.AMORTISED_COST_DIRTY_PP, 
						settlementCfs.nominalSettlement.add(settlementCfs.accruedInterestValue).add(contractInterestReserve));
				// discount spreads
				if (lastDiscountSpread != null)
					measures.setMeasure(Measure.LATEST_DISC_SPREAD_PP, new BigDecimal(lastDiscountSpread.doubleValue()));
				if (averageDiscountSpread != null)
					measures.setMeasure(Measure.AVG_HST_DISC_SPREAD_PP, new BigDecimal(averageDiscountSpread.doubleValue()));
				// fair values
				measures.setMeasure(Measure.FAIR_VALUE_32_DIRTY_PP, dirtyPriceFairValueMark_32);
				measures.setDifference(Measure.FAIR_VALUE_32_CLEAN_PP, Measure.FAIR_VALUE_32_DIRTY_PP, Measure.ACCRUED_INTEREST_PP);
				measures.setMeasure(Measure.FAIR_VALUE_39_DIRTY_PP, dirtyPriceFairValueMark_39);
				measures.setDifference(Measure.FAIR_VALUE_39_CLEAN_PP, Measure.FAIR_VALUE_39_DIRTY_PP, Measure.ACCRUED_INTEREST_PP);
				measures.setMeasure(Measure.MARKET_PRICE_PORTION_PP, dirtyPriceFairValueMark_32.subtract(amortisedCost));
				measures.setDifference(Measure.CREDIT_SPREAD_PORTION_PP, Measure.FAIR_VALUE_32_DIRTY_PP, Measure.FAIR_VALUE_39_DIRTY_PP);
				
				for (int feeIndex = 2; feeIndex < expandedFeeTypes.length; feeIndex++) {
					// special case of premium/discount fee
					if (expandedFeeTypes[feeIndex].equals(FeeTypeMap.PREMDISC)) {
						measures.setMeasure(Measure.PREMDISC_PP, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						// PL result
						measures.setMeasure(Measure.TRADE_RESULT_PP, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						measures.setMeasure(Measure.UNAMORTIZED_PREMDISC_PP, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP, settleFeePVs[feeIndex]);
					} else {
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_PP, settlementCfs.getPaidFee(expandedFeeTypes[feeIndex]));
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_PP, contractFeePVs[feeIndex]);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_SL_PP, settlementCfs.getPaidFee_SL(expandedFeeTypes[feeIndex]));
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.UNAMORTIZED_FEE_SL_PP, settleFeePVs[feeIndex]);
						measures.setFeeMeasure(expandedFeeTypes[feeIndex], Measure.FEE_PL_PP, settlementCfs.getPaidFee_PL(expandedFeeTypes[feeIndex]));
						// total amortized cost
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP, contractFeePVs[feeIndex]);
						measures.addMeasure(Measure.AMORTISED_COST_DIRTY_PP, settleFeePVs[feeIndex]);
					}
				}
				// yield
				measures.setMeasure(Measure.YIELD_PP, toBigDecimal(simpleYield[1]));
			}
			// next period
			contractStartIndex = settlementIndex;
		}
		
		// generate the postings
		if (generate)
			generatePostings(valDate, previousValueDate, previousYearEndDate, postDate);
		// The postings above run only after every point has been valued. The trace text is
		// returned when the trace field exists, and null otherwise.
		if (trace != null)
			return this.trace.toString();
		else
			return null;
	} // end of process
	
} // end of class AmortisedCostBond
