/*
 * Collects the date that the NewYearsDayObserved helper, inherited from Holiday, gives for each
 * year in a range.
 */
package com.valsalia.cashflowengine.calendar.holiday;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewYearsDayObserved extends Holiday {

    @Override
    public List<Date> get(int minYear, int maxYear) {
        List<Date> dateList = new ArrayList();
        // maxYear is excluded, so get(y, y + 3) yields three dates, and minYear >= maxYear yields
        // an empty list.
        for (int y = minYear; y < maxYear; y++) {
            dateList.add(NewYearsDayObserved(y));
        }
        return dateList;
    }
}
