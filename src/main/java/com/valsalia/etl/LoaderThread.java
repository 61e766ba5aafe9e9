/*
 * Runs one ProcessModel job on its own thread: it executes the job's SQL on the source connection
 * and delivers the rows as CSV text, as fixed-width records, or as batched inserts into a target
 * table. run holds the semaphore for the whole job, picks the mode from the OUTPUT-FORMAT setting
 * and from whether a target connection was given, retries failed attempts and exits the JVM when
 * all fail. The CSV and fixed-width paths buffer rows in a temp file and copy them to the shared
 * output stream at the end, while a timer task reads rowCount to report progress.
 */
package com.valsalia.etl;

import com.valsalia.common.tools.RecordWriter;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LoaderThread extends ThreadWithSemaphore {

      /**
       * Both bytes pre-fill each fixed-width record: spaces for padding and a trailing newline.
       */
      private static byte newlineByte = (byte) "\n".charAt( 0 );
      private static byte spaceByte = (byte) " ".charAt( 0 );
      /**
       * Static and reassigned by every constructor, so all instances, including running ones, log
       * to the logger passed to the most recently built thread.
       */
      public static Logger log;

      private ETLConnection sourceConnection;
      private ETLConnection targetConnection;
      private ProcessModel job;
      /**
       * Target for the CSV and fixed-width modes; left null by the constructor that takes a target
       * connection.
       */
      private OutputStream output;

      /**
       * Updated only by the fixed-width export and read by the progress task on the timer thread,
       * so it stays 0 in the other modes.
       */
      private long rowCount = 0;
      /**
       * Logs the job id with the latest rowCount from the timer's thread; run schedules it and
       * stops it by cancelling the timer.
       */
      private final TimerTask progressTask = new TimerTask() {
            @Override
            public final void run() {
                  log.log( Level.INFO, "{0}: processing in progress, {1} rows done", new Object[]{
                              job.modelId, rowCount
                        } );
            }
      };

      /**
       * Constructor for stream output; targetConnection stays null, which sends run to exportGzip
       * unless OUTPUT-FORMAT is csv. A "priority" option must parse as an integer within Thread's
       * priority range, or the constructor throws.
       */
      protected LoaderThread( ETLConnection dbc, ProcessModel m, OutputStream out, Logger lg ) {
            sourceConnection = dbc;
            job = m;
            output = out;
            log = ( lg != null ? lg : Logger.getLogger( LoaderThread.class.getName() ) );
            if ( m.options.containsKey( "priority" ) ) {
                  setPriority( Integer.valueOf( m.options.get( "priority" ) ) );
            }
      }

      /**
       * Constructor for table loads: a non-null target sends run to loadIntoTable unless
       * OUTPUT-FORMAT is csv.
       */
      protected LoaderThread( ETLConnection dbc, ProcessModel m, ETLConnection target, Logger lg ) {
            sourceConnection = dbc;
            targetConnection = target;
            job = m;
            log = ( lg != null ? lg : Logger.getLogger( LoaderThread.class.getName() ) );
            if ( m.options.containsKey( "priority" ) ) {
                  setPriority( Integer.valueOf( m.options.get( "priority" ) ) );
            }
      }

      /**
       * Resolves a "$NAME" reference through GlobalVars: with REGION set to "EU", "$REGION" gives
       * "EU"; an unset name gives "" plus a warning; a value not starting with "$" comes back
       * unchanged.
       */
      private static String resolveSetting( String strSetting ) {
            String strVar;

            // supress strSetting that contains a reference variable (like: $GE) if it wasn't configured by user
            if ( strSetting.startsWith( "$" ) ) {
                  strVar = strSetting.substring( 1 );
                  if ( !GlobalVars.hasKey( strVar ) ) {
                        log.log( Level.WARNING, "{0} was not set in Settings", strVar );
                        strSetting = "";
                  } else {
                        strSetting = GlobalVars.getValue( strVar );
                  }
            }
            return strSetting;
      }

      @Override
      public void run() {

            // The semaphore is held across all attempts and released only after the timer is
            // cancelled; the first progress report comes after five minutes and then one every
            // five minutes.
            acquireSemaphore();

            boolean success = false;
            int iAttempts = 0;
            int iAttemptsMax = 0;

            // progress report on the running job
            Timer progressTimer = new Timer();
            // report every 5 minutes
            progressTimer.scheduleAtFixedRate( progressTask, 300000, 300000 );

            // RETRY caps the number of attempts, not retries: RETRY=3 gives at most three runs,
            // with a 10-second pause before the second and third, while RETRY=0 runs nothing and
            // ends in the give-up branch.
            iAttemptsMax = Integer.parseInt( GlobalVars.getValue( "RETRY" ) );

            while ( !success && iAttempts < iAttemptsMax ) {
                  try {
                        // There is no pause before the first attempt.
                        if ( iAttempts > 0 ) {
                              log.log(
                                    Level.INFO, "start another try on {0} with {1} < {2} in 10 seconds ", new Object[]{
                                    job.modelId, iAttempts, iAttemptsMax
                              } );
                              // wait before retrying
                              Thread.sleep( 10000 );
                        }
                        iAttempts++;

                        // CSV output wins over everything else; otherwise the presence of a target
                        // connection decides between table load and fixed-width export.
                        if ( GlobalVars.hasKey( "OUTPUT-FORMAT" ) && GlobalVars.getValue( "OUTPUT-FORMAT" ).equalsIgnoreCase( "csv" ) ) {
                              exportCsv();
                        } else if ( targetConnection == null ) {
                              exportGzip();
                        } else {
                              loadIntoTable();
                        }

                        // Reached only when the chosen export returns without throwing; any
                        // exception leaves success false and loops to the next attempt.
                        success = true;

                  } catch ( Exception e ) {
                        // Each failure is logged three times: the full stack trace at SEVERE to an
                        // anonymous logger, at FINEST to the shared logger, and as a one-line
                        // WARNING with the job id.
                        Logger.getAnonymousLogger().log( Level.SEVERE, "error", e );
                        log.log( Level.FINEST, "error when running import thread", e );
                        log.log( Level.WARNING, "error on thread {0}: {1}", new Object[]{
                                    job.modelId, e.getMessage()
                              } );


                  }
            }

            if ( !success ) {
                  log.log(
                        Level.SEVERE, "--------------------------------------------------------------\n"
                        + " finally gave up after trying {0} for {1} times \n"
                        + "--------------------------------------------------------------", new Object[]{
                        job.modelId, iAttemptsMax
                  } );
                  // Ends the whole JVM, so other loader threads and the caller stop too; the timer
                  // and semaphore are not released on this path.
                  System.exit( 1 );
            }

            progressTimer.cancel();
            releaseSemaphore();
      }

      private void exportCsv() throws IOException, SQLException {

            // DATAROWS sets the JDBC fetch-size hint for the source query.
            int iFetchSize = Integer.parseInt( GlobalVars.getValue( "DATAROWS" ) );

            String sql_working_copy = job.sql;

            Connection sourceConn = null;
            Statement sourceStmt = null;
            ResultSet sourceRs = null;
            File csvPipe = null;

            try {
                  // A blank SQL statement skips the query and writes nothing; the still-null
                  // connection is then passed to release.
                  if ( sql_working_copy.trim().length() > 0 ) {
                        // establish database connection
                        sourceConn = sourceConnection.getConnection();
                        sourceStmt = sourceConn.createStatement();
                        sourceStmt.setFetchSize( iFetchSize );

                        // Plain text replacement of each "$KEY" with its value, e.g. "region =
                        // '$REGION'" becomes "region = 'EU'" when REGION is EU; references with no
                        // matching key stay in the SQL.
                        for ( Map.Entry<String, String> gl_var : GlobalVars.getAll().entrySet() ) {
                              // resolve global variables
                              sql_working_copy = sql_working_copy.replace( "$" + gl_var.getKey(), gl_var.getValue() );
                        }

                        // run query
                        sourceRs = sourceStmt.executeQuery( sql_working_copy );

                        long iCount = 0;
                        long start = System.currentTimeMillis();

                        // Rows are buffered in a temp file first and copied to the output only
                        // when all are written, so a failed attempt leaves nothing there that the
                        // retry would write again.
                        csvPipe = File.createTempFile( job.modelId + ".csv", ".tmp" );
                        // No charset is given to the writer, so it uses the platform default.
                        OutputStreamWriter osw = new OutputStreamWriter( new FileOutputStream( csvPipe ) );

                        RecordWriter recordWriter = new RecordWriter( osw );

                        // The return value of writeAll is logged below as the record count.
                        iCount = recordWriter.writeAll( sourceRs );

                        recordWriter.finish();

                        // Closing the writer flushes it; the temp file is closed with osw and
                        // copied into the shared output stream, which stays open until EtlRunner
                        // closes it.
                        recordWriter.close();
                        osw.close();
                        FileUtils.copyFile( csvPipe, output );

                        // Elapsed seconds as a float, e.g. 2500 ms gives 2.5.
                        float fElapsed = ( System.currentTimeMillis() - start ) / 1000f;
                        // report on data processed
                        log.log( Level.INFO, "{0}: {1} records fetched and written to ASCII in {2} seconds", new Object[]{
                                    job.modelId, iCount, fElapsed
                              } );
                  }
                  // Release is also called in finally; the connection is forgotten here, so it is
                  // returned to the pool once and not handed out twice.
                  sourceConnection.release( sourceConn );
                  sourceConn = null;
            } finally {
                  if ( sourceRs != null ) {
                        try {
                              sourceRs.close();
                        } catch ( SQLException ex ) {
                              Logger.getLogger( LoaderThread.class.getName() ).log( Level.SEVERE, null, ex );
                        }
                  }

                  if ( sourceStmt != null ) {
                        try {
                              sourceStmt.close();
                        } catch ( SQLException ex ) {
                              Logger.getLogger( LoaderThread.class.getName() ).log( Level.SEVERE, null, ex );
                        }
                  }

                  sourceConnection.release( sourceConn );
                  // The temp file is removed on success and on failure, so a retry starts with a
                  // new one.
                  if ( csvPipe != null ) {
                        csvPipe.delete();
                  }
            }
      }

      private void loadIntoTable() throws SQLException {

            // DATAROWS is both the fetch-size hint and the batch size, and must be positive
            // because it is the divisor of the flush check below.
            int iFetchSize = Integer.parseInt( GlobalVars.getValue( "DATAROWS" ) );

            String sql_working_copy = job.sql;

            Connection sourceConn = null;
            Statement sourceStmt = null;
            ResultSet sourceRs = null;
            Connection targetConn = null;
            PreparedStatement targetPrepStmt = null;

            // The target table comes from the "program" option, which must be present:
            // "/ctl/SALES.ldr" loses its path to give "SALES.ldr", then its last four characters
            // to give "SALES".
            String tableName = job.options.get( "program" );
            tableName = tableName.substring( tableName.lastIndexOf( "/" ) + 1 );
            if ( tableName.toLowerCase().contains( ".ldr" ) ) {
                  tableName = tableName.substring( 0, tableName.length() - 4 );
            }
            StringBuffer sqlInsert = new StringBuffer( "insert into " + tableName + " (" );

            StringBuffer marks = new StringBuffer( " VALUES (" );

            boolean fieldAdded = false;



            // Builds "insert into SALES (A ,B)  VALUES (? ,?) " for fields A and B; the row loop
            // walks the same fields in the same order, so parameter index n matches the n-th
            // column.
            for ( ColumnSpec column : this.job.fields.values() ) {
                  if ( fieldAdded ) {
                        sqlInsert.append( " ," );
                        marks.append( " ," );
                  } else {
                        fieldAdded = true;
                  }
                  sqlInsert.append( column.name );
                  marks.append( "?" );
            }
            sqlInsert.append( ") " ).append( marks ).append( ") " );

            log.log( Level.FINER, "Will use prepared statement: {0}", sqlInsert.toString() );


            try {
                  targetConn = targetConnection.getConnection();
                  // The insert is prepared before the source query runs, so a statement the target
                  // rejects at prepare time fails the attempt before the source is queried.
                  targetPrepStmt = targetConn.prepareStatement( sqlInsert.toString() );
                  if ( sql_working_copy.trim().length() > 0 ) {
                        // establish database connection
                        sourceConn = sourceConnection.getConnection();
                        sourceStmt = sourceConn.createStatement();
                        try {
                              sourceStmt.setFetchSize( iFetchSize );
                        } catch ( SQLException ex ) {
                              // a hint only, which the Excel driver (sqlsheet) refuses
                              log.finer( "The driver does not support this feature: setFetchsize()" );
                        }

                        for ( Map.Entry<String, String> gl_var : GlobalVars.getAll().entrySet() ) {
                              // resolve global variables
                              sql_working_copy = sql_working_copy.replace( "$" + gl_var.getKey(), gl_var.getValue() );
                        }

                        long iCount = 0;
                        long start = System.currentTimeMillis();

                        iCount = 0;
                        // run query
                        sourceRs = sourceStmt.executeQuery( sql_working_copy );

                        while ( sourceRs.next() ) {

                              // start over with parameters index
                              int paramIndex = 1;
                              boolean isEmptyRecord = true; // nothing was loaded

                              // Cleared for each row so no value from the previous row carries
                              // over.
                              targetPrepStmt.clearParameters();

                              for ( ColumnSpec column : this.job.fields.values() ) {

                                    Object paramValue = null;

                                    // Fallback chain per field: primary column, then the
                                    // alternative when the primary is unnamed or returns null,
                                    // then the resolved default; a field with none of these is
                                    // bound as null.
                                    if ( column.column != null && column.column.length() > 0 ) {
                                          // priority to first column
                                          paramValue = sourceRs.getObject( column.column );
                                    }

                                    // use alternative if primary failed
                                    if ( paramValue == null && column.altColumn != null && column.altColumn.length() > 0 ) {
                                          paramValue = sourceRs.getObject( column.altColumn );
                                    }
                                    // use default if both failed
                                    if ( paramValue == null && column.defaultValue != null && column.defaultValue.length() > 0 ) {
                                          // Defaults go through resolveSetting and are bound as
                                          // String, so a "$NAME" default takes the global value.
                                          paramValue = resolveSetting( column.defaultValue );
                                    }

                                    // Binds the value at the next position; isEmptyRecord then
                                    // stays true only while every value bound for this row is
                                    // null, so one non-null field is enough to load the row.
                                    targetPrepStmt.setObject( paramIndex, paramValue );
                                    paramIndex++;
                                    // check if caught at least one value
                                    isEmptyRecord &= ( paramValue == null );
                              }

                              // only load rows with at least one field on it
                              if ( isEmptyRecord ) {
                                    // don't load
                                    targetPrepStmt.clearParameters();
                              } else {
                                    // add it to next batch chunk
                                    targetPrepStmt.addBatch();
                                    // Counts only rows added to the batch, so skipped empty rows
                                    // do not move the flush point.
                                    iCount++;
                              }

                              // flush on enough counts
                              if ( iCount % iFetchSize == 0 ) {
                                    // With DATAROWS=1000 the batch is sent after the 1000th,
                                    // 2000th and later added rows; the call after the loop sends
                                    // the remainder.
                                    targetPrepStmt.executeBatch();
                              }
                        }// next record
                        // wrap up what is left outside the loop
                        targetPrepStmt.executeBatch();

                        float fElapsed = ( System.currentTimeMillis() - start ) / 1000f;
                        // report on data processed
                        log.log( Level.INFO, "{0}: {1} records fetched and written to ASCII in {2} seconds", new Object[]{
                                    job.modelId, iCount, fElapsed
                              } );
                  }
            } finally {
                  if ( sourceRs != null ) {
                        try {
                              sourceRs.close();
                        } catch ( SQLException ex ) {
                              log.log( Level.SEVERE, null, ex );
                        }
                  }

                  if ( sourceStmt != null ) {
                        try {
                              sourceStmt.close();
                        } catch ( SQLException ex ) {
                              log.log( Level.SEVERE, null, ex );
                        }
                  }

                  if ( targetPrepStmt != null ) {
                        try {
                              targetPrepStmt.close();
                        } catch ( SQLException ex ) {
                              log.log( Level.SEVERE, null, ex );
                        }
                  }

                  // Both connections are released whether the load succeeded or threw; sourceConn
                  // is still null when the SQL was blank.
                  sourceConnection.release( sourceConn );
                  targetConnection.release( targetConn );
            }
      }

      // write fixed-width records through a gzipped temp file into the output
      private void exportGzip() throws IOException, SQLException {
            try {
                  int recSize;
                  // "recordSize" is the fixed record length; the buffer has one extra byte for the
                  // newline, so each record takes recSize+1 bytes in the output.
                  recSize = Integer.parseInt( job.options.get( "recordSize" ) );
                  byte[] record = new byte[recSize + 1];

                  log.log( Level.FINER, "start: {0}", job.sql );

                  String sql_working_copy = job.sql;

                  Connection sourceConn = null;
                  Statement sourceStmt = null;
                  ResultSet sourceRs = null;

                  // Records are gzipped into a temp file during the query and only decompressed
                  // into output after the loop, so an attempt that fails during the query adds
                  // nothing to the shared stream.
                  File zippedPipe = File.createTempFile( job.modelId, ".tmp.gz" );
                  FileOutputStream fileZippedDataStream = new FileOutputStream( zippedPipe );
                  GZIPOutputStream zippedDataStream = new GZIPOutputStream( fileZippedDataStream );

                  try {
                        if ( sql_working_copy.trim().length() > 0 ) {
                              // establish database connection
                              sourceConn = sourceConnection.getConnection();
                              sourceStmt = sourceConn.createStatement();
                              // Unlike the table load, a driver that refuses the fetch-size hint
                              // fails this attempt.
                              sourceStmt.setFetchSize( Integer.parseInt( GlobalVars.getValue( "DATAROWS" ) ) );

                              // Same "$KEY" text substitution as the other modes.
                              for ( Map.Entry<String, String> gl_var : GlobalVars.getAll().entrySet() ) {
                                    // resolve global variables
                                    sql_working_copy = sql_working_copy.replace( "$" + gl_var.getKey(), gl_var.getValue() );
                              }

                              long iCount = 0;
                              long start = System.currentTimeMillis();

                              iCount = 0;
                              // run query
                              sourceRs = sourceStmt.executeQuery( sql_working_copy );

                              // An interrupt ends the row loop early; the rows written so far are
                              // still finished, copied to output and counted in the log.
                              while ( sourceRs.next() && !isInterrupted() ) {

                                    // count this as processed
                                    iCount++;

                                    // progress counter for the timer task
                                    rowCount = iCount;

                                    // clean record
                                    for ( int c = 0; c < recSize; c++ ) {
                                          // Each row starts as recSize spaces and a newline, so
                                          // fields that get no value, or values shorter than their
                                          // range, stay space-padded.
                                          record[c] = spaceByte;
                                    }
                                    record[recSize] = newlineByte;
                                    // go over each field and set
                                    for ( Iterator<ColumnSpec> it = this.job.fields.values().iterator(); it.hasNext() && !isInterrupted(); ) {

                                          ColumnSpec sf = it.next();

                                          String val = new String();

                                          // Process empty column and alternative column with zero-length names as empty string
                                          if ( sf.getColumn().length() == 0 && sf.getAltColumn().length() == 0 ) {
                                                // ignore and use empty strings
                                                if ( sf.getDefaultValue().length() > 0 ) {
                                                      // use default if it is supplied
                                                      val = resolveSetting( sf.getDefaultValue() );
                                                } else {
                                                      // or empty string
                                                      val = "";
                                                }
                                          } else {

                                                // Type 1 reads a timestamp, and the alternative is
                                                // read when that read gave SQL NULL; a value found
                                                // is printed with the spec's formatter, otherwise
                                                // the default or an empty string is used.
                                                if ( sf.getType() == 1 ) {
                                                      // get column as date
                                                      Date dVal = null;
                                                      if ( sf.getColumn().length() > 0 ) {
                                                            dVal = sourceRs.getTimestamp( sf.getColumn() );
                                                      }
                                                      if ( sourceRs.wasNull() && sf.getAltColumn().length() > 0 ) {
                                                            // get alternative column if configured and if column one was empty
                                                            dVal = sourceRs.getTimestamp( sf.getAltColumn() );
                                                      }

                                                      if ( !sourceRs.wasNull() && dVal != null ) {
                                                            // parse date value from column
                                                            val = sf.getFormatter().print( dVal.getTime() );
                                                      } else {
                                                            if ( sf.getDefaultValue().length() > 0 ) {
                                                                  // use default if supplied
                                                                  val = resolveSetting( sf.getDefaultValue() );
                                                            } else {
                                                                  val = "";
                                                            }
                                                      }
                                                } else if ( sf.getType() == 2 ) {
                                                      // compound values will try to use first as a string and append the second used as date
                                                      Date dVal = null;
                                                      if ( sf.getColumn().length() > 0 ) {
                                                            dVal = sourceRs.getTimestamp( sf.getAltColumn() );
                                                      }
                                                      if ( !sourceRs.wasNull() && dVal != null ) {
                                                            // parse date value from column
                                                            val = sf.getFormatter().print( dVal.getTime() );
                                                      }
                                                      // append string; a NULL string counts as empty
                                                      val = Objects.toString( sourceRs.getString( sf.getColumn() ), "" ).trim().concat( val );
                                                } else {
                                                      // plain column
                                                      if ( sf.getColumn().length() > 0 ) {
                                                            // get column as string
                                                            val = sourceRs.getString( sf.getColumn() );
                                                      }

                                                      // Plain fallback: a NULL or blank primary tries the
                                                      // alternative, and a NULL or blank result then takes
                                                      // the default; if the alternative is NULL and there
                                                      // is no default, val stays null and the check below
                                                      // skips it.
                                                      if ( ( sourceRs.wasNull() || val.trim().length() == 0 ) && sf.getAltColumn().length() > 0 ) {
                                                            // use alternative if configured
                                                            val = sourceRs.getString( sf.getAltColumn() );
                                                      }

                                                      if ( ( sourceRs.wasNull() || val.trim().length() == 0 ) && sf.getDefaultValue().length() > 0 ) {
                                                            // Use default if supplied
                                                            val = resolveSetting( sf.getDefaultValue() );
                                                      }
                                                }
                                          }

                                          // if we got some value, add it to the record
                                          if ( val != null && val.length() > 0 ) {
                                                // add it to the record, and pad spaces along the way
                                                int pos = sf.getStart();
                                                // Copies into the inclusive range start..end and
                                                // truncates longer values: start 10, end 14 and
                                                // "ABCDEFG" put "ABCDE" into bytes 10 to 14. Each
                                                // char is cast to one byte, keeping only its low
                                                // eight bits, and end must stay below recSize to
                                                // keep the newline in place.
                                                for ( int i = 0; pos <= sf.getEnd() && i < val.length(); i++, pos++ ) {
                                                      record[pos] = (byte) val.charAt( i );

                                                }
                                          }
                                    }

                                    // Writes all recSize+1 bytes of the record, newline included.
                                    zippedDataStream.write( record );
                              }// next record
                              float fElapsed = ( System.currentTimeMillis() - start ) / 1000f;
                              // report on data processed
                              log.log( Level.INFO, "{0}: {1} records fetched and written to ASCII in {2} seconds",
                                    new Object[]{
                                          job.modelId, iCount, fElapsed
                                    } );
                        }

                        // finish completes the gzip trailer before close, so the file can be read
                        // back in full below.
                        zippedDataStream.finish();
                        zippedDataStream.flush();
                        fileZippedDataStream.flush();
                        zippedDataStream.close();
                        fileZippedDataStream.close();

                        // Reads the finished temp file back through a GZIPInputStream so output
                        // receives plain fixed-width text.
                        FileInputStream processedTempZippedDataFile = new FileInputStream( zippedPipe );
                        GZIPInputStream processedZippedStream = new GZIPInputStream( processedTempZippedDataFile );

                        // Copies the decompressed bytes into the shared output without closing it.
                        IOUtils.copyLarge( processedZippedStream, output );

                        processedZippedStream.close();
                        processedTempZippedDataFile.close();

                  } finally {
                        // remove temp file
                        zippedPipe.delete();

                        if ( sourceRs != null ) {
                              try {
                                    sourceRs.close();
                              } catch ( SQLException ex ) {
                                    Logger.getLogger( LoaderThread.class.getName() ).log( Level.SEVERE, null, ex );
                              }
                        }

                        if ( sourceStmt != null ) {
                              try {
                                    sourceStmt.close();
                              } catch ( SQLException ex ) {
                                    Logger.getLogger( LoaderThread.class.getName() ).log( Level.SEVERE, null, ex );
                              }
                        }

                        sourceConnection.release( sourceConn );
                  }
            } catch ( Throwable th ) {
                  // Rethrows unchanged; Java's precise rethrow lets the method still declare only
                  // IOException and SQLException.
                  throw th;
            }
      }
}
