/*
 * Loads data files into database tables by running the external sqlldr tool once for every pairing
 * of a control file (*.ldr) in the settings folder with a data file in the temp folder whose name
 * begins with that control file's base name. push clears old FSETL log and bad files, starts one
 * ThreadWithSemaphore per pairing in a ThreadListWithSemaphore sized by iPorts, calls join on that
 * list, then reports FSETL bad files left behind. The three static filters pick out control files
 * and the FSETL log and bad files.
 */
package com.valsalia.etl;

import com.valsalia.util.ThreadListWithSemaphore;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlatFileLoader {

      /**
       * Matches the extension without regard to case, so "SALES.LDR" is also a control file.
       */
      private static FilenameFilter ldrFilter = new FilenameFilter() {
            @Override
            public final boolean accept( File dir, String name ) {
                  return name.toLowerCase().endsWith( ".ldr" );
            }
      };
      private static FilenameFilter fsetlLogFilter = new FilenameFilter() {
            @Override
            public final boolean accept( File dir, String name ) {
                  // The FSETL. prefix is case-sensitive while the .log ending is not, e.g.
                  // "FSETL.run.LOG" matches but "fsetl.run.log" does not.
                  if ( name.startsWith( "FSETL." ) && name.toLowerCase().endsWith( ".log" ) ) {
                        return true;
                  }
                  return false;
            }
      };
      private static FilenameFilter fsetlBadFilter = new FilenameFilter() {
            @Override
            public final boolean accept( File dir, String name ) {
                  if ( name.startsWith( "FSETL." ) && name.toLowerCase().endsWith( ".bad" ) ) {
                        return true;
                  }
                  return false;
            }
      };

      /**
       * Push Flat Files into target tables
       */
      public static void push( String strSettingsPath, String strTempPath, int iPorts ) {
            // Shorthand for a conventional-path load logged to an anonymous logger.
            push( strSettingsPath, strTempPath, iPorts, false, null );
      }

      public static void push( String strSettingsPath, String strTempPath, int iPorts, boolean direct, Logger log ) {

            final Logger logger = ( log != null ? log : Logger.getAnonymousLogger() );

            logger.log( Level.INFO, "append ASCII files from {0} files to tables in FSETL", strTempPath );

            // list of running loader threads
            ThreadListWithSemaphore loaders = new ThreadListWithSemaphore( iPorts );

            File pickerFldr = new File( strTempPath );
            // The dataset list is taken before the cleanup below, so it can still name log and bad
            // files deleted next; the loop skips names ending in lowercase .log or .bad.
            File[] listOfDatasetFiles = pickerFldr.listFiles();

            pickerFldr = new File( strTempPath );
            // listFiles returns null when the path is not a readable directory, so the temp and
            // settings folders must exist for these loops to run.
            File[] fCleanUpfiles = pickerFldr.listFiles( fsetlLogFilter );
            for ( File f : fCleanUpfiles ) {
                  f.delete();
            }

            pickerFldr = new File( strTempPath );
            fCleanUpfiles = pickerFldr.listFiles( fsetlBadFilter );
            for ( File f : fCleanUpfiles ) {
                  f.delete();
            }

            pickerFldr = new File( strSettingsPath );
            File[] listOfSettingsFiles = pickerFldr.listFiles( ldrFilter );

            for ( File fSettingsFile : listOfSettingsFiles ) {

                  // Drops the four-character extension: "SALES.ldr" gives base "SALES", which
                  // matches "SALES.dat" and also "SALES_EU.txt" or "SALESX.dat", since only the
                  // prefix is compared.
                  String baseName = fSettingsFile.getName().substring( 0, fSettingsFile.getName().length() - 4 );
                  for ( File datasetFile : listOfDatasetFiles ) {
                        if ( !datasetFile.getName().startsWith( baseName ) ) {
                              continue;
                        }
                        // Skips the loader output of earlier runs, which is named after the data
                        // file plus .log or .bad.
                        if ( datasetFile.getName().endsWith( ".log" ) || datasetFile.getName().endsWith( ".bad" ) ) {
                              continue;
                        }

                        final String dataPath = datasetFile.getAbsolutePath();
                        final String fctrlPath = fSettingsFile.getAbsolutePath();

                        String[] loadParams = null;
                        // Direct mode adds direct-path and parallel options to the same second
                        // argument; both forms pass data, control, log and bad settings as one
                        // comma-joined string.
                        if ( direct ) {
                              loadParams = new String[] {
                                    "sqlldr",
                                    "data=" + dataPath + ",control=" + fctrlPath
                                    + ",log=" + dataPath + ".log"
                                    + ",bad=" + dataPath + ".bad"
                                    + ",DIRECT=TRUE,PARALLEL=true,SKIP_INDEX_MAINTENANCE=TRUE,MULTITHREADING=TRUE"
                              };
                        } else {
                              loadParams = new String[] {
                                    "sqlldr",
                                    "data=" + dataPath + ",control=" + fctrlPath
                                    + ",log=" + dataPath + ".log"
                                    + ",bad=" + dataPath + ".bad",};
                        }
                        // Copied into a final local so the anonymous thread class below can
                        // capture it.
                        final String[] command = loadParams;
                        // run loader thread
                        loaders.add( new ThreadWithSemaphore() {
                              @Override
                              public final void run() {
                                    // Each loader thread takes the semaphore before starting
                                    // sqlldr and gives it back after the process has exited.
                                    acquireSemaphore();

                                    try {
                                          Logger.getAnonymousLogger().log( Level.FINE, "{0} started.", baseName );

                                          // Execute SQLLDR and wait for it to finish
                                          Process extractProcess =
                                                new ProcessBuilder( command )
                                                .redirectOutput( ProcessBuilder.Redirect.DISCARD )
                                                .redirectError( ProcessBuilder.Redirect.DISCARD )
                                                .start();

                                          // close the process output streams without reading them
                                          InputStream inStream = extractProcess.getInputStream();
                                          InputStream errorStream = extractProcess.getErrorStream();
                                          // The child's output goes to the null device, so it
                                          // neither fills a pipe buffer that nobody drains nor
                                          // breaks on a closed pipe; these streams are empty.
                                          inStream.close();
                                          errorStream.close();
                                          // sqlldr asks for the connect string on stdin when the
                                          // command line has none, so process listings do not
                                          // show it.
                                          OutputStream userid = extractProcess.getOutputStream();
                                          userid.write( "user/password@database\n".getBytes() );
                                          userid.close();
                                          // Waiting here makes the exit code below valid and keeps
                                          // the semaphore held for the whole sqlldr run.
                                          extractProcess.waitFor();

                                          // A non-zero exit is only logged; the thread finishes
                                          // normally and other loads go on.
                                          if ( extractProcess.exitValue() != 0 ) {
                                                logger.log( Level.WARNING, "loader failed on: {0}", baseName );
                                          } else {
                                                logger.log( Level.INFO, "{0} processed.", baseName );
                                          }
                                    } catch ( InterruptedException ex ) {
                                          // Failures go to the "Push" logger instead of the
                                          // caller's logger, and the semaphore is still released
                                          // below.
                                          Logger.getLogger( "Push" ).log( Level.SEVERE, null, ex );
                                    } catch ( IOException ex ) {
                                          Logger.getLogger( "Push" ).log( Level.SEVERE, null, ex );
                                    }
                                    releaseSemaphore();
                              }
                        } );
                  }
            }
            loaders.join();

            // Only bad files named FSETL.*.bad are reported here; per-dataset bad files take the
            // data file's name, so they are listed only when that name starts with FSETL.
            File[] fCorruptFlatFiles = ( new File( strTempPath ) ).listFiles( fsetlBadFilter );
            for ( File f : fCorruptFlatFiles ) {
                  logger.log( Level.WARNING, "found a BAD file: {0}", f.getAbsolutePath() );
            }
            logger.log( Level.INFO, "{0} threads finally processed.", loaders.size() );


      }
}
