package com.valsalia.cashflowengine.configuration;

public final class FrequencyCode implements Comparable {
    
    public char symbol;
    private int rank;

    /**
     * Gets the symbol of the frequency code and a numerical rank that defines
     * which frequency codes precede, or follow others.
     *
     * @param symbol
     * @param rank
     */
    public FrequencyCode(char symbol, int rank) {
        this.symbol = symbol;
        this.rank = rank;
    }

    /**
     * Compare two frequency codes by rank, and then by symbol character code if
     * rank ties.
     *
     * @param c
     * @return -1, 0 or 1 depending on comparison result
     */
    public final int compareRank(FrequencyCode c) {
        // Ordering is by rank first, then by the char value of symbol, so codes with equal rank
        // still sort in a fixed order.
        if (this.rank < c.rank) {
            return -1;
        } else if (this.rank > c.rank) {
            return 1;
        } else {
            if (this.symbol < c.symbol) {
                return -1;
            } else if (this.symbol > c.symbol) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public final int compareTo(Object arg0) {
        // Comparing with anything that is not a FrequencyCode throws ClassCastException.
        return compareRank((FrequencyCode) arg0);
    }
}
