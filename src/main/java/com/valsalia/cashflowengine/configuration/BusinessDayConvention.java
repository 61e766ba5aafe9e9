package com.valsalia.cashflowengine.configuration;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedDate;

public class BusinessDayConvention {

    public String id;

    private int direction;
    private boolean sameDay;
    private boolean crossMonth;

    /**
     * direction is -1 for preceding, 1 for following and 0 for unchanged. crossMonth flips the
     * direction when the adjusted day would leave the month. sameDay is only exposed through
     * isSameDay, not used in adjust.
     */
    public BusinessDayConvention(String code, int direction, boolean sameDay, boolean crossMonth) {
        this.id = code;
        this.direction = direction;
        this.sameDay = sameDay;
        this.crossMonth = crossMonth;
    }

    /**
     * Returns the next/previous (depending on variable direction) business day
     * indexDate to which date is moved according to the Business Day Convention
     *
     * @param cal
     * @param start
     * @return
     */
    public final int adjust(IndexedCalendar cal, int start) {
        // Any direction other than -1, 0 or 1 leaves this at -1, which is not a valid index.
        int end = -1;
        IndexedDate date = cal.get(start);

        if (direction == -1) {
            //previous business day, unless it falls into another month
            if (crossMonth && date.isPreviousBusinessDayDiffMonth()) {
                // Modified preceding: if the previous business day falls in another month, the
                // date moves forward instead.
                end = date.getNextBusinessDay();
            } else {
                end = date.getPreviousBusinessDay();
            }
        } else if (direction == 1) {
            if (crossMonth && date.isNextBusinessDayDiffMonth()) {
                // Modified following: if the next business day falls in another month, the date
                // moves back instead.
                end = date.getPreviousBusinessDay();
            } else {
                end = date.getNextBusinessDay();
            }
        } else if (direction == 0) {
            end = start;
        }
        return end;
    }

    public final boolean isSameDay() {
        return sameDay;
    }

}
