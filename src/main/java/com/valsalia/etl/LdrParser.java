/*
 * Reads SQL*Loader control files, given as a file: URL or as a resource name under
 * /com/example/ldr/, and extracts their field layout. parseLdrColumns turns every line containing
 * POSITION into a ColumnSpec with a name, 0-based start and end, a type and a Java date format.
 * getRecordWidth instead sums the field widths through sumFieldWidths. Both methods cut each line
 * into tokens of identifier characters and count them from 1; the token's number, matched against
 * the constants FieldName to Format, decides what it means.
 */
package com.valsalia.etl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * open ldr files layout and return table description
 */
@SuppressWarnings ("nls")
public class LdrParser
{
    /**
     * parse Column Names and Types which are described as Oracle SQLLDR files.
     * 
     * @param file
     *            file URL or the name of an ldr resource
     * @return the described columns
     */
    public static synchronized ArrayList<ColumnSpec> parseLdrColumns (String file)
    {
        ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec> ();
        // Number of the current token on the line, counted from 1 and reset for each line.
        int toProcess = 0;
        // 1 while inside a token, 0 between tokens.
        int hit = 0;
        ColumnSpec eCol;
        List<String> lines;
        try
        {
            URL url;
            if (file.startsWith ("file:/"))
            {
                url = new URL (file);
                lines = IOUtils.readLines (url.openStream ());
            }
            else
            {
                // Names that do not start with "file:/" are loaded from the classpath as
                // /com/example/ldr/<name>.ldr; a missing one is reported like an unreadable file.
                InputStream in = LdrParser.class.getResourceAsStream ("/com/example/ldr/".concat (file).concat (".ldr"));
                if (in == null)
                {
                    throw new FileNotFoundException (file);
                }
                lines = IOUtils.readLines (in);
            }
            for (String string : lines)
            {
                // Only lines containing POSITION describe a column; lines such as "LOAD DATA" or
                // the NULLIF lines written by LdrScriptWriter are passed over.
                if (string.contains ("POSITION"))
                {
                    // parse
                    StringBuilder x = new StringBuilder ();
                    eCol = new ColumnSpec ();
                    final int length = string.length ();
                    char ch;
                    toProcess = 0;
                    hit = 0;
                    try
                    {
                        for (int i = 0; i < length; i++)
                        {
                            ch = string.charAt (i);
                            // Identifier characters such as letters, digits and underscore build a
                            // token. Quotes, spaces, colons and parentheses do not, so a quoted
                            // mask 'YYYYMMDD' yields the bare token YYYYMMDD.
                            if (Character.isUnicodeIdentifierPart (ch) & ((ch != ':') & (ch != '(') // combinations for
                                                                                                   // "2:3" and "(2"
                                    & (ch != ')'))) // combinations for ")"
                            {
                                if (hit == 0)
                                {
                                    // a new token starts
                                    toProcess += 1;
                                    x = new StringBuilder ();
                                }
                                hit |= 1;
                                x.append (ch);
                            }
                            else if (hit != 0 && (Character.isWhitespace (ch) || ch == ':' || ch == '(' || ch == ')' || i == length - 1))
                            {
                                // Trace for "\tNAME\t\t\tPOSITION (1:10) \t CHAR": token 1 NAME
                                // becomes the name, token 2 POSITION is ignored here, tokens 3 and
                                // 4 give start 0 and end 9, and token 5 CHAR gives type 0.
                                switch (toProcess)
                                {
                                case FieldName:
                                    eCol.setName (x.toString ());
                                    break;
                                case Start:
                                    // SQLLDR positions are 1-based. Subtracting 1 stores 0-based
                                    // offsets with both ends inclusive, so (1:10) covers offsets 0
                                    // to 9.
                                    eCol.setStart (Integer.parseInt (x.toString ()) - 1);
                                    break;
                                case End:
                                    eCol.setEnd (Integer.parseInt (x.toString ()) - 1);
                                    break;
                                case Type:
                                    // Only DATE gives type 1; every other type word, INTEGER or
                                    // DECIMAL included, becomes type 0.
                                    if (x.toString ().equalsIgnoreCase ("DATE"))
                                    {
                                        eCol.setType (1);
                                    }
                                    else
                                    {// CHAR
                                        eCol.setType (0);
                                    }
                                    break;
                                case Format:
                                    // A sixth token is kept as a format only for date types and is
                                    // dropped for type 0.
                                    switch (eCol.getType ())
                                    {
                                    case 1:
                                    case 2:
                                        // Turns an SQLLDR date mask into a Java pattern:
                                        // 'YYYYMMDD' becomes yyyyMMdd and HH24MISS becomes HHmmss.
                                        eCol.setFormat (x.toString ().replaceAll ("YY", "yy").replaceAll ("DD", "dd").replaceAll ("(HH24MISS)", "HHmmss"));
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                                }

                                hit = 0; // token finished
                            }
                        }
                        // Reached only when the whole line parsed. If parseInt throws, the catch
                        // below skips the add and the column is left out of the result.
                        columns.add (eCol);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger (LdrParser.class.getName ()).log (Level.SEVERE, null, ex);
        }
        // After an IOException, the columns parsed so far are returned, an empty list if the file
        // could not be opened.
        return columns;
    } // parseLdrColumns

    // Token numbers within a POSITION line. Number 2 is the control word itself, which
    // sumFieldWidths matches as a literal.
    private final static int //
    FieldName = 1,
            Start = 3,
            End = 4,
            Type = 5,
            Format = 6;

    /**
     * read LDR Info from an ldr filename.ldr which is located in file system or in the jar-resources
     * com/example/ldr/filename.ldr
     * 
     * @param file
     *            filename.ldr
     * @param counter
     *            initial value of the sum
     * @return all length throughout all columns
     */
    private static int sumFieldWidths (final String file, int counter)
    {
        // width is the result for one line and is reset for each line; ctrlFunc holds that line's
        // second token.
        int toProcess, width;
        String ctrlFunc;
        List<String> lines;
        try
        {
            URL url;
            if (file.startsWith ("file:/"))
            {
                url = new URL (file);
                lines = IOUtils.readLines (url.openStream ());
            }
            else
            {
                InputStream in = LdrParser.class.getResourceAsStream ("/com/example/ldr/".concat (file).concat (".ldr"));
                if (in == null)
                {
                    throw new FileNotFoundException (file);
                }
                lines = IOUtils.readLines (in);
            }
            for (String string : lines)
            {
                // CONSTANT lines are read too, but only a POSITION control word sets a width, so
                // they add 0.
                if (string.contains ("POSITION") || string.contains ("CONSTANT"))
                {
                    StringBuilder x = new StringBuilder ();
                    ctrlFunc = "";
                    width = 0;
                    final int length = string.length ();
                    char ch;
                    toProcess = 0;
                    int hit = 0;
                    for (int i = 0; i < length; i++)
                    {
                        ch = string.charAt (i);
                        if (Character.isUnicodeIdentifierPart (ch) & ((ch != ':') & (ch != '(') // combinations for
                                                                                               // "2:3" and "(2"
                                & (ch != ')'))) // combinations for ")"
                        {
                            if (hit == 0)
                            {
                                // a new token starts
                                toProcess += 1;
                                x = new StringBuilder ();
                            }
                            hit |= 1;
                            x.append (ch);
                        }
                        else if (hit != 0 && (Character.isWhitespace (ch) || ch == ':' || ch == '(' || ch == ')' || i == length - 1))
                        {
                            switch (toProcess)
                            {
                            // The second token is the control word, e.g. POSITION or CONSTANT.
                            case 2:
                                ctrlFunc = x.toString ();
                                break;
                            case Start:
                                // start position, turned into the width at the end position
                                if (ctrlFunc.equalsIgnoreCase ("POSITION"))
                                {
                                    // Storing start s as s - 1 makes the end step compute end - (s
                                    // - 1), the inclusive width: POSITION (11:18) gives 18 - 10 =
                                    // 8.
                                    width = Integer.parseInt (x.toString ()) - 1;
                                }
                                break;
                            case End:
                                if (ctrlFunc.equalsIgnoreCase ("POSITION"))
                                {
                                    try
                                    {
                                        width = Integer.parseInt (x.toString ()) - width;
                                    }
                                    catch (Exception ec)
                                    {
                                        System.out.println ("could not parse LDR");
                                        // An end position that does not parse counts as width 1.
                                        width = 1;
                                    }
                                }
                                break;
                            default:
                                break;
                            }

                            hit = 0; // token finished
                        }
                    }
                    // Added once per matching line, so (1:10) and (11:18) give a record width of
                    // 10 + 8 = 18.
                    counter += width;
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger (LdrParser.class.getName ()).log (Level.SEVERE, null, ex);
        }
        // After an IOException, the sum so far is returned, which is counter unchanged if the file
        // could not be opened.
        return counter;
    } // sumFieldWidths

    /**
     * calculate the record length from the field positions of an ldr file
     * 
     * @param file
     *            file URL or the name of an ldr resource
     * @return the sum of all field widths
     */
    public static int getRecordWidth (final String file)
    {
        return sumFieldWidths (file, 0);
    }
} // class LdrParser
