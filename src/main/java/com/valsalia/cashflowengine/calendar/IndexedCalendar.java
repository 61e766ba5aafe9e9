/*
 * Builds and queries a dense day-by-day business calendar covering about 127 years from a base
 * year. The constructors set the locale, base year and weekend flags, collect holiday dates, and
 * (except the single-argument one) call build. build walks every day once and records, as list
 * indexes, each day's next business day, previous business day and month end. It also fills
 * indexMap so a date can be found in constant time. Date lookup, the add* arithmetic,
 * getDaysBetween and getYearFraction read only those stored days, so setter changes reach them
 * only after build runs.
 */
package com.valsalia.cashflowengine.calendar;

import com.valsalia.cashflowengine.calendar.holiday.Holiday;
import com.valsalia.cashflowengine.configuration.DayCountConvention;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A dense day-by-day calendar: element i is the IndexedDate with index i, and indexMap maps (year
 * offset, month, day) back to that index plus one so lookups by date are constant time.
 */
public class IndexedCalendar extends ArrayList<IndexedDate> {

    /**
     * Locale for every Calendar instance created here and for the short date format.
     */
    protected Locale locale;

    public String id;
    /**
     * Sorted so build can cut it with tailSet. Membership is by exact Date instant, so a holiday
     * matches a day only when it equals the midnight that build's cleared Calendar produces;
     * DateFormat.parse of a short date also yields midnight.
     */
    public TreeSet<Date> holidays = new TreeSet<Date>();
    public boolean fridayIsHoliday;
    public boolean saturdayIsHoliday;
    public boolean sundayIsHoliday;
    /**
     * Holds the base year given to the constructor; setYearOffset overwrites it with the
     * yearOffset that was in effect before.
     */
    public int initialYearOffset;
    /**
     * Base for every byte year stored in IndexedDate and used as the first index of indexMap;
     * build may lower it by a year.
     */
    private int yearOffset;
    /**
     * build keeps adding days while the calendar year is below this, so the last complete year is
     * maxYear - 1.
     */
    private int maxYear;
    private static final Logger logger = Logger.getLogger(IndexedCalendar.class.getName());

    /**
     * Parses holiday strings and getDate(String) input in the locale's SHORT style.
     */
    private DateFormat dateFormat;
    /**
     * Indexed as [year - yearOffset][month 1-12][day 1-31] and holding list index plus one, so 0
     * means no day was built there; 128 year slots match byte offsets 0 to 127.
     */
    private int[][][] indexMap;

    /**
     * Uses the US locale, base year 1970, and Saturday and Sunday as weekend holidays with no
     * dated holidays, but does not call build, so the list stays empty until build is called.
     */
    public IndexedCalendar(String id) {

        this.id = id;
        this.locale = Locale.US;

        this.initialYearOffset = 1970;
        this.yearOffset = 1970;
        this.maxYear = yearOffset + 127;

        this.fridayIsHoliday = false;
        this.saturdayIsHoliday = true;
        this.sundayIsHoliday = true;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);

        indexMap = new int[maxYear - yearOffset + 1][13][32];

    }

    /**
     * The strings are parsed through loadHolidays, which also runs build.
     */
    public IndexedCalendar(String id, Collection<String> holidays) {

        this.id = id;
        this.locale = Locale.US;

        this.initialYearOffset = 1970;
        this.yearOffset = 1970;
        this.maxYear = yearOffset + 127;

        this.fridayIsHoliday = false;
        this.saturdayIsHoliday = true;
        this.sundayIsHoliday = true;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);

        indexMap = new int[maxYear - yearOffset + 1][13][32];

        loadHolidays(holidays);

    }

    public IndexedCalendar(String id, List<Holiday> holidays) {

        this.id = id;
        this.locale = Locale.US;

        this.initialYearOffset = 1970;
        this.yearOffset = 1970;
        this.maxYear = yearOffset + 127;

        this.fridayIsHoliday = false;
        this.saturdayIsHoliday = true;
        this.sundayIsHoliday = true;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);

        indexMap = new int[maxYear - yearOffset + 1][13][32];

        // Each Holiday supplies its dates for years yearOffset to maxYear, and all of them go into
        // the sorted set before build.
        for (Holiday hday : holidays) {
            Iterator it = hday.get(yearOffset, maxYear).iterator();
            while (it.hasNext()) {
                this.holidays.add((Date) it.next());
            }
        }

        build();

    }

    public IndexedCalendar(String id, Collection<String> holidays,
            Locale locale,
            int baseYear,
            boolean fridayIsHoliday,
            boolean saturdayIsHoliday,
            boolean sundayIsHoliday) {

        this.id = id;
        this.locale = locale;

        this.initialYearOffset = baseYear;
        this.yearOffset = baseYear;
        this.maxYear = baseYear + 127;

        this.fridayIsHoliday = fridayIsHoliday;
        this.saturdayIsHoliday = saturdayIsHoliday;
        this.sundayIsHoliday = sundayIsHoliday;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);

        indexMap = new int[maxYear - baseYear + 1][13][32];

        loadHolidays(holidays);

    }

    public IndexedCalendar(String id, List<Holiday> holidays,
            Locale locale,
            int baseYear,
            boolean fridayIsHoliday,
            boolean saturdayIsHoliday,
            boolean sundayIsHoliday) {

        this.id = id;
        this.locale = locale;

        this.initialYearOffset = baseYear;
        this.yearOffset = baseYear;
        this.maxYear = baseYear + 127;

        this.fridayIsHoliday = fridayIsHoliday;
        this.saturdayIsHoliday = saturdayIsHoliday;
        this.sundayIsHoliday = sundayIsHoliday;

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, this.locale);

        indexMap = new int[maxYear - baseYear + 1][13][32];

        for (Holiday hday : holidays) {
            Iterator it = hday.get(baseYear, maxYear).iterator();
            while (it.hasNext()) {

                this.holidays.add((Date) it.next());

            }
        }

        build();

    }

    /**
     * Only swaps the stored base years; indexMap and the built days are unchanged until build
     * runs, and build then caps maxYear at the new base plus 127.
     */
    public IndexedCalendar setYearOffset(int baseYear) {

        this.initialYearOffset = this.yearOffset;
        this.yearOffset = baseYear;

        return this;
    }

    public IndexedCalendar setFridayIsHoliday(boolean h) {
        this.fridayIsHoliday = h;
        return this;
    }

    public IndexedCalendar setSaturdayIsHoliday(boolean h) {
        this.saturdayIsHoliday = h;
        return this;
    }

    public IndexedCalendar setSundayIsHoliday(boolean h) {
        this.sundayIsHoliday = h;
        return this;
    }

    /**
     * Copies the list into a sorted set, so duplicate dates collapse; nothing is rebuilt here.
     */
    public IndexedCalendar setHolidays(List<Date> holidays) {

        this.holidays = new TreeSet<Date>(holidays);
        return this;
    }

    public IndexedCalendar build() {

        byte day, month, year, dayOfWeek;
        int index = 0;
        // Both indexes start at 0 and neither recomputation block runs at index 0, so day 0 keeps
        // 0 for both.
        int dayOfYear, nextBusinessDay = 0, nextEndOfMonth = 0;
        int previousBusinessDay = 0;
        Calendar cal = Calendar.getInstance(this.locale);
        cal.clear();

        //set calendar base to first day of first year
        cal.set(this.yearOffset, 0, 1, 0, 0, 0);

        //step back while the year starts with a holiday
        while (isHoliday(cal.getTime())) {
            // Stepping back makes day 0 a business day, which index 0 needs because it keeps
            // nextBusinessDay 0. For example, with base 2022 and default flags, Saturday Jan 1
            // 2022 steps back to Friday Dec 31 2021, making yearOffset 2021.
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        // yearOffset may move back a year here if January 1 is a holiday, so every stored year
        // byte is relative to this adjusted value, not to the base year passed in; maxYear moves
        // back with it, so that the last year offset still fits in the byte and in indexMap.
        this.yearOffset = cal.get(Calendar.YEAR);
        // Continuing the example, maxYear becomes min(2149, 2148) = 2148.
        this.maxYear = Math.min(this.maxYear, this.yearOffset + 127);

        //drop all holidays before the start date
        holidays = new TreeSet<Date>(holidays.tailSet(cal.getTime()));

        // Runs through the last day before maxYear, then continues until the list holds the
        // next-business-day and month-end indexes already handed out, so the second pass can get
        // them. If the last built day is a holiday, the loop enters maxYear; the month-end step
        // then fires on Jan 1 and keeps it running through that January.
        while ((cal.get(Calendar.YEAR) < this.maxYear) || (this.size() <= nextEndOfMonth) || (this.size() <= nextBusinessDay)) {

            //compute next business day
            if (index > nextBusinessDay) {
                if (isHoliday(cal.getTime())) {
                    //get next business day:
                    Calendar cal2 = (Calendar) cal.clone();
                    nextBusinessDay = index;
                    do {
                        cal2.add(Calendar.DAY_OF_YEAR, 1);
                        nextBusinessDay++;
                    } while (isHoliday(cal2.getTime()));
                } else //is business day
                {
                    nextBusinessDay = index;
                }
            }

            // Holidays skip this, so they keep the index of the last business day before them.
            if (index == nextBusinessDay) {
                previousBusinessDay = index;
            }

            //compute end of month
            if (index > nextEndOfMonth) {
                Calendar cal2 = (Calendar) cal.clone();
                nextEndOfMonth = index - 1;
                do {
                    cal2.add(Calendar.DAY_OF_YEAR, 1);
                    nextEndOfMonth++;
                } while (cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH));
            }

            day = (byte) (cal.get(Calendar.DAY_OF_MONTH));
            month = (byte) (cal.get(Calendar.MONTH) + 1);
            // The offset from the adjusted yearOffset stays within 0 to 127, so it fits in a
            // signed byte and in indexMap.
            year = (byte) (cal.get(Calendar.YEAR) - this.yearOffset);
            dayOfWeek = (byte) cal.get(Calendar.DAY_OF_WEEK);
            dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

            // Storing index + 1 leaves 0 free to mean that no day exists in this slot.
            indexMap[year][month][day] = index + 1;

            add(new IndexedDate(index, day, month, year, dayOfWeek, dayOfYear, nextEndOfMonth, nextBusinessDay, previousBusinessDay));

            //increment date
            cal.add(Calendar.DAY_OF_YEAR, 1);
            index++;
        }

        // Post loading logic
        int nxt, pr;
        // Needs a second pass because pr and nxt may point at days added later. Each flag is set
        // only on a non-business day whose neighbouring business day has a different month number.
        for (IndexedDate itr : this) {

            // previousBusinessDay diffMonth flag: 
            itr.previousBusinessDayDiffMonth = (itr.getIndex() > (pr = itr.getPreviousBusinessDay())
                    && (itr.getMonth() != this.get(pr).getMonth()));

            // nextBusinessDay diffMonth flag: 
            itr.nextBusinessDayDiffMonth = (itr.getIndex() < (nxt = itr.getNextBusinessDay())
                    && (itr.getMonth() != this.get(nxt).getMonth()));
        }
        return this;
    }

    /**
     * Replaces the holiday set; strings that fail to parse are logged and skipped, then build
     * runs.
     */
    private void loadHolidays(Collection<String> holidays) {

        this.holidays.clear();
        if (holidays != null) {
            for (String hday : holidays) {
                try {
                    Date hdate = dateFormat.parse(hday);
                    this.holidays.add(hdate);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Could not parse as date: " + hday, ex);
                }
            }
        }

        build();
    }

    /**
     * year is relative to yearOffset. The key orders dates as (year, month, day) because month is
     * below 13 and day below 32; for example, year 5, March 10 gives (65 + 3) * 32 + 10 = 2186.
     * Dates outside the built range resolve to the first or last day.
     */
    public IndexedDate getDate(int day, int month, int year) {
        // a date before the first or after the last built day resolves to that day
        IndexedDate first = this.get(0), last = this.get(this.size() - 1);
        int key = (year * 13 + month) * 32 + day;
        if (key < (first.year * 13 + first.month) * 32 + first.day) {
            return first;
        }
        if (key > (last.year * 13 + last.month) * 32 + last.day) {
            return last;
        }
        return getDate((byte) day, (byte) month, (byte) year);
    }

    public IndexedDate getDate(byte day, byte month, byte year) {

        // entries hold index + 1 and unset ones 0, so step back to the nearest earlier indexed
        // day of the month
        int idx = 0;
        int night = 0;
        // Covers days a month lacks. For example, Feb 30 in a non-leap year finds empty slots 30
        // and 29 and returns Feb 28.
        while (idx == 0) {
            idx = indexMap[year][month][(day - night)];
            night++;
        }

        return this.get(idx - 1);
    }

    /**
     * Null, empty or unparsable input returns day 0.
     */
    public IndexedDate getDate(String date) {

        IndexedDate retDate = this.get(0);

        if ((date != null) && (date.length() > 0)) {
            try {
                Date dt = dateFormat.parse(date);
                Calendar cal = Calendar.getInstance(this.locale);
                cal.setTime(dt);
                retDate = this.getDate(cal);

            } catch (Exception ex) {
                logger.log(Level.WARNING, "Could not parse as date: " + date, ex);
            }
        }
        return retDate;

    }

    public IndexedDate getDate(Calendar cal) {
        // Turns the absolute year into an offset from yearOffset before the range check.
        return this.getDate(cal.get(Calendar.DAY_OF_MONTH),
                            (cal.get(Calendar.MONTH) + 1),
                            (cal.get(Calendar.YEAR) - this.yearOffset));
    }

    public IndexedDate getDate(Date date) {

        // A null date returns day 0.
        IndexedDate retDate = this.get(0);

        if (date != null) {

            Calendar cal = Calendar.getInstance(this.locale);
            cal.setTime(date);
            retDate = this.getDate(cal);
        }
        return retDate;

    }

    public String getDateStr(IndexedDate iDate) {
        // Formats as year-month-day with zero padding; year 5, month 3, day 7 with offset 1970
        // gives 1975-03-07.
        return ("" + (iDate.year + yearOffset)
                + (iDate.month < 10 ? "-0" : "-") + iDate.month
                + (iDate.day < 10 ? "-0" : "-") + iDate.day);
    }

    public String getDateStr(Date date) {
        IndexedDate iDate = this.getDate(date);
        return ("" + (iDate.year + yearOffset)
                + (iDate.month < 10 ? "-0" : "-") + iDate.month
                + (iDate.day < 10 ? "-0" : "-") + iDate.day);
    }

    public String getDateStr(int index) {

        // Index 0 or below gives an empty string.
        if (index > 0) {
            return getDateStr(this.get(index));
        }

        return "";
    }

    public IndexedDate getNextDate(IndexedDate iDate) {
        // Pure index arithmetic; stepping past either end makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return this.get(iDate.getIndex() + 1);

    }

    public IndexedDate getPreviousDate(IndexedDate iDate) {
        return this.get(iDate.getIndex() - 1);

    }

    public IndexedDate addDays(IndexedDate iDate, int numDays) {
        return (this.get((iDate.getIndex() + numDays)));
    }

    public int addDays(int idx, int numDays) {
        return (this.get(idx + numDays)).index;
    }

    /**
     * Carries whole years and wraps months above 12. For example, November plus 14 months adds 1
     * year, reaches month 13, then wraps to January two years later. The day is kept, and getDate
     * moves it back to the month's last day when needed (Jan 31 plus one month gives Feb 28 or
     * 29).
     */
    public IndexedDate addMonths(IndexedDate iDate, int numMonths) {

        int year = iDate.year + (numMonths / 12);
        int month = iDate.month + (numMonths % 12);
        if (month > 12) {
            month -= 12;
            year++;
        }

        return this.getDate(iDate.day, month, year);
    }

    public int addMonths(int idx, int numMonths) {

        IndexedDate iDate = this.get(idx);
        int year = iDate.year + (numMonths / 12);
        int month = iDate.month + (numMonths % 12);
        if (month > 12) {
            month -= 12;
            year++;
        }

        return (this.getDate(iDate.day, month, year)).index;
    }

    /**
     * Feb 29 plus one year resolves to Feb 28 through getDate stepping back.
     */
    public IndexedDate addYears(IndexedDate iDate, int numYears) {
        return this.getDate(iDate.day, iDate.month, iDate.year + numYears);
    }

    public int addYears(int idx, int numYears) {
        IndexedDate iDate = this.get(idx);
        return this.getDate(iDate.day, iDate.month, iDate.year + numYears).index;
    }

    /**
     * Unit codes, case-insensitive: D days, W weeks, M months, Q three months, T four months, S
     * six months, Y years; any other string is treated as days.
     */
    public IndexedDate addPeriod(IndexedDate iDate, int multiple, String unit) {

        if (unit.equalsIgnoreCase("D")) {
            return addDays(iDate, multiple);
        } else if (unit.equalsIgnoreCase("W")) {
            return addDays(iDate, multiple * 7);
        } else if (unit.equalsIgnoreCase("M")) {
            return addMonths(iDate, multiple);
        } else if (unit.equalsIgnoreCase("Q")) {
            return addMonths(iDate, 3 * multiple);
        } else if (unit.equalsIgnoreCase("T")) {
            return addMonths(iDate, 4 * multiple);
        } else if (unit.equalsIgnoreCase("S")) {
            return addMonths(iDate, 6 * multiple);
        } else if (unit.equalsIgnoreCase("Y")) {
            return addYears(iDate, multiple);
        }
        return addDays(iDate, multiple);

    }

    public int getNextEndOfMonth(int idx) {

        IndexedDate iDate = this.get(idx);
        // Index of the last day of idx's month as stored by build.
        return iDate.nextEndOfMonthDay;

    }

    public Date getDateTime(IndexedDate iDate) {
        Calendar cal = Calendar.getInstance(this.locale);
        cal.clear();
        // Sets the time to 23:59:59 on that day.
        cal.set(iDate.year + this.yearOffset, iDate.month - 1, iDate.day, 23, 59, 59);
        return cal.getTime();
    }

    public Date getDateTime(int index) {
        // Index 0 or below returns null.
        if (index > 0) {
            return this.getDateTime(this.get(index));
        }
        return null;
    }

    public void printCalendar() {

        Formatter out = new Formatter(System.out);

        for (IndexedDate itr : this) {
            // Prints, for each day, its date-time, previous and next business days, month end and
            // both month-change flags.
            out.format("%1$10s %2$10s %3$10s %4$10s %5$4b %6$4b \n",
                    this.getDateTime(itr), this.getDateTime(itr.getPreviousBusinessDay()), this.getDateTime(itr.getNextBusinessDay()), this.getDateTime(itr.getNextEndOfMonthDay()), itr.isPreviousBusinessDayDiffMonth(), itr.isNextBusinessDayDiffMonth());

        }

    }

    /**
     * build calls this for every day, so the flags and holiday set in effect at build time decide
     * the stored business days.
     */
    public boolean isHoliday(Date date) {

        Calendar cal = Calendar.getInstance(this.locale);
        cal.setTime(date);

        if (((cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) && fridayIsHoliday)
                || ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) && saturdayIsHoliday)
                || ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) && sundayIsHoliday)
                || holidays.contains(date)) {

            return true;
        }

        return false;
    }

    public boolean isHoliday(String strdate) {
        Date date = null;
        try {
            // Uses the locale's SHORT date style.
            date = dateFormat.parse(strdate);
        } catch (ParseException ex) {
            Logger.getLogger(IndexedCalendar.class.getName()).log(Level.SEVERE, "could not parse date " + strdate, ex);
        }
        return isHoliday(date);

    }

    /**
     * With month and February basis both zero this is the actual day count; otherwise a
     * 30/360-style count with daysPerMonth days per month, e.g. Jan 15 to Mar 10 at 30: 15 +
     * 30 + 10 = 55.
     */
    public int getDaysBetween(int startIndex, int endIndex, DayCountConvention convention) {

        int days;

        //use simple day diff when the convention sets no month or february basis
        if ((convention.daysPerMonth == 0) && (convention.februaryBasis == 0)) {
            // One list entry per day, so the index difference is the actual day count.
            days = endIndex - startIndex;
        } else {

            IndexedDate d1 = this.get(startIndex);
            IndexedDate d2 = this.get(endIndex);

            int day = convention.daysPerMonth;
            if (d1.month == 2) {
                // The February basis is 28 when februaryBasis is 28, otherwise 29 in a leap year
                // and 28 in other years.
                day = (convention.februaryBasis == 28) ? 28 : (this.isLeapYear(d1.year)) ? 29 : 28;
            }
            // Days left in the start month, or zero when the start day is at or past the basis;
            // Jan 31 at 30 gives 0.
            int dpreA = (day > d1.day) ? day - d1.day : 0;
            // Counts the whole months strictly between the two months, each at daysPerMonth.
            int dpreM = ((12 * (d2.year - d1.year)) + (d2.month - d1.month) - 1) * convention.daysPerMonth;

            day = convention.daysPerMonth;
            if (d2.month == 2) {
                day = (convention.februaryBasis == 28) ? 28 : (this.isLeapYear(d2.year)) ? 29 : 28;
            }
            // The end day is capped at the basis, so Jan 31 to Mar 31 at 30 gives 0 + 30 + 30 =
            // 60.
            int dpos = (day > d2.day) ? d2.day : day;

            days = dpreA + dpreM + dpos;
        }

        return days;
    }

    /**
     * Returns the year fraction: days over daysPerYear when set, else actual days over 365 or
     * 366, split per calendar year when the range crosses years.
     */
    public double getYearFraction(int startIndex, int endIndex, DayCountConvention convention) {

        double df = 0;
        double days = this.getDaysBetween(startIndex, endIndex, convention);

        if (convention.daysPerYear > 0) {
            df = days / convention.daysPerYear;
        } else {

            if (this.get(startIndex).year == this.get(endIndex).year) {
                df = days / (this.isLeapYear(this.get(startIndex).year) ? 366 : 365);
            } else {
                IndexedDate refDate = this.get(startIndex);
                while (refDate.year != this.get(endIndex).year) {
                    // Counts days from refDate through Dec 31 inclusive over that year's length;
                    // Dec 31 1999 has dayOfYear 365 and adds 1/365. Years before the last always
                    // use actual days.
                    df += (this.isLeapYear(refDate.year)) ? (367 - refDate.dayOfYear) / 366d : (366 - refDate.dayOfYear) / 365d;
                    refDate = this.getDate(1, 1, refDate.year + 1);
                }

                // Only the final year goes through getDaysBetween with the convention. For
                // example, Dec 31 1999 to Jan 11 2000 gives 1/365 + 10/366.
                if (refDate.index <= endIndex) {
                    df += (this.isLeapYear(refDate.year)) ? this.getDaysBetween(refDate.index, endIndex, convention) / 366d : this.getDaysBetween(refDate.index, endIndex, convention) / 365d;
                } else {
                    df += (this.isLeapYear(refDate.year)) ? this.get(endIndex).dayOfYear / 366d : this.get(endIndex).dayOfYear / 365d;
                }

            }
        }

        return df;
    }

    public boolean isLeapYear(byte year) {
        // Adds yearOffset because the byte is a stored relative year.
        return (this.isLeapYear(this.yearOffset + year));
    }

    public boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0));
    }

    public boolean isHoliday(int index) {
        // Reads the stored nextBusinessDay rather than rechecking flags or the holiday set.
        return this.get(index).isHoliday();
    }
}
