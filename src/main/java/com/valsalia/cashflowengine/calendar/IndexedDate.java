/*
 * Represents one day of an IndexedCalendar. It holds the day's list index, its day, month and
 * relative year, and the indexes of its next and previous business days and month end that build
 * computes. compareTo, isBefore and isAfter order by index, while equals and hashCode use year,
 * month and day. Business-day and holiday tests read only the stored nextBusinessDay.
 */
package com.valsalia.cashflowengine.calendar;

public class IndexedDate implements Comparable<IndexedDate> {

   public int index = 0;
   /**
    * year is an offset from the owning calendar's yearOffset, so equal fields can name different
    * real dates in calendars with different bases.
    */
   public byte day, month, year;
   private byte dayOfWeek;
   protected int dayOfYear;
   /**
    * These are list indexes into the owning calendar, not day numbers.
    */
   protected int nextEndOfMonthDay;
   private int nextBusinessDay;
   private int previousBusinessDay;
   /**
    * Set by build's second pass after every day exists.
    */
   protected boolean nextBusinessDayDiffMonth, previousBusinessDayDiffMonth;

   public IndexedDate(int index,
                      byte day, byte month, byte year,
                      byte dayOfWeek,
                      int dayOfYear,
                      int nextEndOfMonthDay,
                      int nextBusinessDay, int previousBusinessDay) {

      this.index = index;
      this.day = day;
      this.month = month;
      this.year = year;
      this.dayOfWeek = dayOfWeek;
      this.dayOfYear = dayOfYear;

      this.nextEndOfMonthDay = nextEndOfMonthDay;
      this.nextBusinessDay = nextBusinessDay;
      this.previousBusinessDay = previousBusinessDay;
   }

   @Override
   public int compareTo(IndexedDate o) {
      
      if (this.index < o.index) {
         return -1;
      }
      if (this.index > o.index) {
         return 1;
      }
      return 0;
   }

   /**
    * Returns false for null; isAfter does the same.
    */
   public boolean isBefore(IndexedDate o) {

      if ((o != null) && (this.compareTo(o) < 0)) {
         return true;
      }
      return false;
   }
   
   public boolean isAfter(IndexedDate o) {

      if ((o != null) && (this.compareTo(o) > 0)) {
         return true;
      }
      return false;
   }

   @Override
   public boolean equals(Object obj) {

      boolean present = false;
      if (obj instanceof IndexedDate) {
         IndexedDate d = (IndexedDate) obj;
         present = ((d.year == this.year) && (d.month == this.month) && (d.day == this.day));
      }
      return present;
   }

   public boolean equals(byte day, byte month, byte year) {
      if ((this.year == year) && (this.month == month) && (this.day == day)) {
         return true;
      }
      return false;
   }

   @Override
   public int hashCode() {

      int hash = 7;
      hash = 29 * hash + this.year;
      hash = 29 * hash + this.month;
      hash = 29 * hash + this.day;
      return hash;
   }


   public boolean isBusinessDay() {

      // A business day is its own next business day.
      if (this.index == this.nextBusinessDay) {
         return true;
      }
      return false;
   }

   public boolean isHoliday() {

      // On a holiday, build points nextBusinessDay at a later index.
      if (this.index < this.nextBusinessDay) {
         return true;
      }
      return false;
   }


   public int getIndex() {
      return index;
   }

   public byte getDay() {
      return day;
   }

   public byte getMonth() {
      return month;
   }

   public byte getYear() {
      return year;
   }

   public byte getDayOfWeek() {
      return dayOfWeek;
   }

   public int getDayOfYear() {
      return dayOfYear;
   }

   public int getNextEndOfMonthDay() {
      return nextEndOfMonthDay;
   }

   public int getNextBusinessDay() {
      return nextBusinessDay;
   }

   public int getPreviousBusinessDay() {
      return previousBusinessDay;


   }
   public boolean isNextBusinessDayDiffMonth() {
      return nextBusinessDayDiffMonth;
   }

   public boolean isPreviousBusinessDayDiffMonth() {

      return previousBusinessDayDiffMonth;
   }
   
   @Override
   public String toString() {
      // Prints the relative year, for example 5-3-7, not the absolute year.
      return (this.year + "-" + this.month + "-" + this.day);
   }

}
