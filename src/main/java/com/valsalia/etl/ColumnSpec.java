/*
 * Describes one output field of a record: the inclusive byte range start..end it fills, a source
 * column with an alternative and a default to fall back on, and a type code that selects plain,
 * date or compound handling. The date formatter for types 1 and 2 is built once in the constructor
 * and read later through getFormatter, and specs sort by start position through compareTo.
 */
package com.valsalia.etl;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class ColumnSpec implements Comparable {

      public String name;
      private int start;
      private int end;
      public String column;
      public String altColumn;
      // 0: plain, 1: date, 2: compound (string followed by date)
      private int type;
      private String format;
      public String defaultValue;
      /**
       * Stays null unless the constructor saw type 1 or 2; setType and setFormat do not rebuild
       * it, so changing type or format later leaves getFormatter returning what the constructor
       * built, and any type code other than 1 or 2 is handled as plain text by LoaderThread.
       */
      private DateTimeFormatter formatter = null;

      public ColumnSpec( String name, int start, int end, String column, String alt, int type, String format, String defaultValue ) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.column = ( column != null ? column : "" );
            this.altColumn = ( alt != null ? alt : "" );
            this.type = type;
            this.format = ( format != null ? format : "" );
            this.defaultValue = (defaultValue != null ? defaultValue : "");

            if ( this.type == 1 || this.type == 2 ) {
                  this.formatter = DateTimeFormat.forPattern( format );
            }

      }

      /**
       * Package-private empty spec: blank strings, plain type, zero range and no formatter.
       */
      ColumnSpec() {
            name = "";
            start = 0;
            end = 0;
            column = "";
            altColumn = "";
            type = 0;
            format = "";
            defaultValue="";
      }

      @Override
      public final String toString() {
            // Width counts both ends of the inclusive range, e.g. start 10 and end 14 on a date
            // spec named ID with format yyyyMMdd give "ID (5 , yyyyMMdd)".
            return name + " ("
                    + ( end - start + 1 ) + ( type != 0 ? " , " + format : "" )
                    + ")";
      }

      public final String getName() {
            return name;
      }

      public final void setName( String name ) {
            this.name = name;
      }

      public final int getStart() {
            return start;
      }

      public final void setStart( int start ) {
            this.start = start;
      }

      public final int getEnd() {
            return end;
      }

      public final void setEnd( int end ) {
            this.end = end;
      }

      public final String getColumn() {
            return column;
      }

      public final void setColumn( String column ) {
            this.column = column;
      }

      public final String getAltColumn() {
            return altColumn;
      }

      public final void setAltColumn( String alt_column ) {
            this.altColumn = alt_column;
      }

      public final int getType() {
            return type;
      }

      public final void setType( int type ) {
            this.type = type;
      }

      public final String getFormat() {
            return format;
      }

      public final void setFormat( String format ) {
            this.format = format;
      }

      public final String getDefaultValue() {
            return defaultValue;
      }

      public final void setDefaultValue( String defaultValue ) {
            this.defaultValue = defaultValue;
      }

      public final DateTimeFormatter getFormatter() {
            return formatter;
      }

      @Override
      public final int compareTo( Object t ) {
            // Orders by start only, so two specs at the same start compare as equal; an argument
            // that is not a ColumnSpec throws ClassCastException.
            ColumnSpec op = (ColumnSpec) t;
            return Integer.valueOf( start ).compareTo( op.start );
      }
}
