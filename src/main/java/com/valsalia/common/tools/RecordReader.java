package com.valsalia.common.tools;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads comma-separated records with '"' quoting, skipping a number of leading lines; empty
 * fields come back as "".
 */
public class RecordReader {

    private final CSVReader reader;

    public RecordReader(Reader in, int skipLines) {
        // skipLines counts lines, so 1 skips a one-line header.
        this.reader = new CSVReaderBuilder(in).withSkipLines(skipLines).build();
    }

    /**
     * Returns the fields of the next record, or null at the end of the input.
     */
    public String[] readNext() throws IOException {
        try {
            return reader.readNext();
        } catch (CsvValidationException ex) {
            // Wrapped so that callers treat a malformed record like any other read failure.
            throw new IOException(ex);
        }
    }
}
