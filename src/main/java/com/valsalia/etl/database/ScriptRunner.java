/*
 * Runs a SQL script from a Reader over one JDBC connection, splitting it into statements at lines
 * that end in the delimiter and executing each in turn. runScript sets the connection's
 * auto-commit to the runner's setting for the run and restores the earlier value afterwards.
 * runCommand reads the lines, skips comments, and executes and commits the statements. With the
 * constructor defaults, each statement commits as it runs and the first failing statement ends the
 * script.
 */
package com.valsalia.etl.database;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tool to run database scripts
 */
public class ScriptRunner{

    private static final Logger LOG = Logger.getLogger(ScriptRunner.class.getName());

    
    
    private Connection conn;

    /**
     * When true, the first SQLException ends the script; when false, it is logged and the next
     * statement runs.
     */
    private boolean stopOnError;
    /**
     * Auto-commit mode wanted for the run; when true, runCommand also commits after each statement
     * if the connection still reports auto-commit off.
     */
    private boolean autoCommit;


    private String delimiter = ";";

    public ScriptRunner(Connection connection) {
        this.conn = connection;
        this.autoCommit = true;
        this.stopOnError = true;
    }



    /**
     * Runs an SQL script (read in using the Reader parameter)
     *
     * @param reader - the source of the script
     */
    public final void runScript(Reader reader) {
        try {
            try {
                // Saved so that the finally block returns the connection in the mode it arrived
                // in, even when a statement fails.
                boolean originalAutoCommit = conn.getAutoCommit();
                try {
                    if (originalAutoCommit != this.autoCommit) {
                        conn.setAutoCommit(this.autoCommit);
                    }
                    runCommand(conn, reader, this.stopOnError, this.delimiter, this.autoCommit);
                } finally {
                    conn.setAutoCommit(originalAutoCommit);
                }
            } catch (IOException e) {
                // IOException and SQLException pass through unchanged; any other exception is
                // wrapped in a RuntimeException that keeps the cause.
                throw e;
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Error running script.  Cause: " + e, e);
            }
        } catch (Throwable t) {
            // Lets the checked exceptions reach the caller even though runScript declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs an SQL commands using the supplied connection
     *
     * @param reader - the source of the script
     */
    private static void runCommand(
        Connection conn,
        Reader reader,
        boolean stopOnError,
        String delimiter,
        boolean autocommit
    ) throws IOException, SQLException {
        
        Statement currentStatement = null;
        // Null means no statement is being collected; the next line read starts a new buffer.
        StringBuffer command = null;
        int execCount = 0;
        try {
            LineNumberReader lineReader = new LineNumberReader(reader);
            String originalLine = null;
            boolean inBlockComment = false;
            while ((originalLine = lineReader.readLine()) != null) {
                if (command == null) {
                    command = new StringBuffer();
                }
                String trimmedLine = originalLine.trim();
                    // A line is dropped whole only when it starts with -- or // after trimming; a
                    // -- comment that follows code is handled in the last branch.
                    if(trimmedLine.startsWith("--")){
                        // Do nothing
                    }else if(trimmedLine.length() < 1 || trimmedLine.startsWith("//")){
                        // Do nothing
                    }else if(trimmedLine.length() < 1 || trimmedLine.startsWith("--")){
                        // Do nothing
                    }else if(!inBlockComment && trimmedLine.startsWith("/*")) {
                        // a block comment closed on the same line does not stay open
                    	inBlockComment = !trimmedLine.substring(2).endsWith("*/");
                    }else if(inBlockComment) {
                        if(trimmedLine.endsWith("*/"))
                            inBlockComment = false;
                    }else if (trimmedLine.endsWith(delimiter) && !inBlockComment) {
                        // The last delimiter and any text after it are cut off, so with ";" the
                        // line "DROP TABLE x;" adds "DROP TABLE x" to the collected lines.
                        command.append(originalLine.substring(0, originalLine.lastIndexOf(delimiter)));
                        command.append("\n");
                        // Each command gets its own Statement, which is closed after it runs.
                        currentStatement = conn.createStatement();
                        LOG.finest("parsed command: " + command);
                        if (stopOnError) {
                            currentStatement.execute(command.toString());
                            execCount++;
                        } else {
                            try {
                                currentStatement.execute(command.toString());
                                execCount++;
                            } catch (SQLException e) {
                                LOG.log(Level.SEVERE, "error when executing command: " + command, e);
                            }
                        }
                        // Commits only when auto-commit was asked for but the connection reports
                        // it off.
                        if (autocommit && !conn.getAutoCommit()) {
                            conn.commit();
                        }
                        // Resetting to null makes the next line start a new command.
                        command = null;
                        try {
                            currentStatement.close();
                        } catch (Exception e) {
                            // closing failures are ignored
                        }
                        Thread.yield();
                    } else {
                        // A line without the delimiter is added to the command, with everything
                        // from its first -- onward removed.
                        int idx = originalLine.indexOf("--");
                        command.append(idx >= 0 ? originalLine.substring(0, idx) : originalLine);
                        command.append("\n");
                    }
            }
            // With auto-commit off, every statement of the script commits together once all lines
            // are read; collected lines after the last delimiter are never executed.
            if (!autocommit) {
                conn.commit();
            }
        } finally {
            // rollback is not allowed while the connection commits automatically
            if (!conn.getAutoCommit()) {
                // Also runs after a successful commit, when nothing is pending; after an error it
                // discards the work that was not committed.
                conn.rollback();
            }
        }
        // Reached only when no exception escaped; the count covers statements that ran without
        // error, so failures skipped when stopOnError is false are not counted.
        LOG.log(Level.INFO, "{0} statements executed from file.", execCount);
        
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
