/*
 * Generates one SQL*Loader control file per table or view that matches the catalog, schema and
 * table name pattern. writeLdrFiles lists the matching objects through DatabaseMetaData and runs
 * SELECT * on each only to read its column metadata. It lays the columns out as contiguous
 * fixed-width fields, with POSITION and NULLIF ranges and a type clause chosen from the JDBC type.
 * Each script is written into dir as <schema>.<table>.ldr. An SQLException ends the whole run and
 * reaches the caller unchecked through sneakyThrow.
 */
package com.valsalia.etl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
A utility class which uses DatabaseMetaData to generate SQLLDR script files for each selected table
*/
public class LdrScriptWriter
{
    private static Logger logger = Logger.getLogger (LdrScriptWriter.class.getName ());

    /**
     * dir may be null or empty, meaning the temp directory, a plain path, or a file: URI. infile
     * is inserted verbatim as the line after LOAD DATA.
     */
    public static void writeLdrFiles (Connection conn, String dir, String catalog, String schema, String tablename, String infile)
    {
        if (dir == null || dir.length () <= 0)
        {
            dir = System.getProperty ("java.io.tmpdir");
        }
        // The separator is appended so the table name can be concatenated directly.
        if (!dir.endsWith (File.separator))
        {
            dir += File.separator;
        }
        ArrayList<String> tables = new ArrayList<> ();
        try
        {
            // catalog, schema and tablename follow the getTables rules, so null does not narrow
            // the search and tablename may contain % and _ patterns.
            String[] types = { "FOREIGN TABLE", "TABLE", "TEMPORARY TABLE", "TEMPORARY VIEW", "VIEW" };
            ResultSet res = conn.getMetaData ().getTables (catalog, schema, tablename, types);
            while (res.next ())
            {
                String sh = res.getString ("TABLE_SCHEM");
                String tn = res.getString ("TABLE_NAME");
                // The name is schema-qualified when the driver reports a schema, e.g.
                // "sales.orders". That form is used in the SELECT, in the INTO TABLE clause and in
                // the file name.
                tables.add (sh != null ? sh.concat (".").concat (tn) : tn);
            }
            res.close ();

            int pos;
            int col_cnt;
            String name;
            Statement clnStmt = conn.createStatement ();
            // The query is run only for its metadata, so a fetch size of 1 asks the driver for as
            // few rows as possible. The one statement is reused for every table.
            clnStmt.setFetchSize (1);
            for (String t : tables)
            {
                try
                {
                    StringBuilder b;
                    String sql = new StringBuilder ("SELECT * FROM ").append (t).toString ();
                    b = new StringBuilder ();
                    b
                            .append ("LOAD DATA\n")
                            .append (infile)
                            .append ("\n").append ("INTO TABLE ").append (t).append ("\n").append ("WHEN (1) != '#' (\n");
                    // Positions are 1-based and contiguous. Each column takes width characters
                    // starting where the previous column ended.
                    pos = 1;
                    ResultSetMetaData md = clnStmt.executeQuery (sql).getMetaData ();
                    col_cnt = md.getColumnCount ();
                    for (int i = 1; i <= col_cnt; i++)
                    {
                        name = md.getColumnName (i);

                        int columnType = md.getColumnType (i);
                        switch (columnType)
                        {
                            // columns of these types are not written to the script
                            case Types.BLOB:
                            case Types.BINARY:
                            case Types.CLOB:
                            case Types.JAVA_OBJECT:
                            case Types.SQLXML:
                            case Types.VARBINARY:
                            case Types.LONGNVARCHAR:
                            case Types.LONGVARBINARY:
                                logger.log (Level.INFO, "Skip column {0}: type={1}",
                                        new Object[] { name, md.getColumnClassName (i) });
                                // continue leaves out the column before pos grows, so the next
                                // column starts where this one would have.
                                continue; // skip
                        }
                        // DATE gets 8 and TIMESTAMP 14, matching the masks written below; other
                        // types use the driver's precision. A DATE at pos 1 gets POSITION (1:8),
                        // and a VARCHAR of precision 20 after it gets (9:28).
                        int width = (columnType == Types.DATE) ? 8 : // "YYYYMMDD"
                                // "YYYYMMDDHH24MISS"
                                (columnType == Types.TIMESTAMP ? 14 : md.getPrecision (i));
                        b.append ("\t").append (name).append ("\t\t\tPOSITION (").append (pos).append (":")
                                .append (pos + width - 1).append (") \t ");
                        switch (columnType)
                        {
                            case Types.DATE:
                                b.append ("DATE 'YYYYMMDD'");
                                break;
                            case Types.TIMESTAMP:
                                b.append ("DATE 'YYYYMMDDHH24MISS'");
                                break;
                            case Types.INTEGER:
                                b.append ("INTEGER EXTERNAL");
                                break;
                            case Types.FLOAT:
                                b.append ("FLOAT EXTERNAL");
                                break;
                            case Types.DECIMAL:
                                b.append ("DECIMAL EXTERNAL");
                                break;
                            case Types.BLOB:
                                b.append ("RAW");
                                break;
                            case Types.ARRAY:
                            case Types.BINARY:
                            case Types.BIT:
                            case Types.BOOLEAN:
                            case Types.CHAR:
                            case Types.DATALINK:
                            case Types.DISTINCT:
                            case Types.JAVA_OBJECT:
                            case Types.LONGNVARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.NCHAR:
                            case Types.NCLOB:
                            case Types.NVARCHAR:
                            case Types.NULL:
                            case Types.ROWID:
                            case Types.SMALLINT:
                            case Types.SQLXML:
                            case Types.STRUCT:
                            case Types.TINYINT:
                            case Types.VARCHAR:
                            // Every type not matched above is written as CHAR.
                            default:
                                b.append ("CHAR ");
                                break;
                        }
                        // The NULLIF range repeats the POSITION range, so a field holding only
                        // blanks loads as NULL.
                        b.append ("\n\t\t\tNULLIF (").append (pos).append (":").append (pos + width - 1).append (")  = BLANKS,\n");
                        pos += width;
                    }
                    // Each column entry ends with ",\n", so length - 2 is the last comma, and the
                    // newline stays before the closing parenthesis.
                    b.deleteCharAt (b.length () - 2); // cut the trailing comma
                    b.append (")");
                    File ldr;
                    // dir is a file: URI such as "file:/tmp/" or a plain path such as the
                    // default temp dir. A URI that does not parse is logged and only that table
                    // is skipped.
                    ldr = dir.startsWith ("file:") ? new File (new URI (dir.concat (t).concat (".ldr"))) : new File (dir.concat (t).concat (".ldr"));
                    try
                    {
                        // Overwrites any existing file of the same name.
                        FileUtils.write (ldr, b);
                        Logger.getLogger (LdrScriptWriter.class.getName ()).info (ldr.getCanonicalPath () + " written.");
                    }
                    catch (IOException ex)
                    {
                        Logger.getLogger (LdrScriptWriter.class.getName ()).log (Level.SEVERE, null, ex);
                    }
                }
                catch (URISyntaxException ex)
                {
                    Logger.getLogger (LdrScriptWriter.class.getName ()).log (Level.SEVERE, null, ex);
                }
            }
        }
        catch (SQLException ex)
        {
            // The SQLException is rethrown unchanged, although the method declares no checked
            // exception.
            throw sneakyThrow (ex);
        }
    }

    /** rethrows the given exception without declaring it */
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so any Throwable passes through. The RuntimeException
        // return type lets callers write throw sneakyThrow(ex), which the compiler accepts as the
        // end of the method.
        throw (T) thrown;
    }
}
