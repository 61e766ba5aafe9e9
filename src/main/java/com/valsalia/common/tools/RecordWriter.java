package com.valsalia.common.tools;

import com.opencsv.CSVWriter;
import com.opencsv.ResultSetHelperService;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes a result set as comma-separated records: a header line of column labels, then one line
 * per row, NULL as an empty field and dates in the formats CSVImport reads by default.
 */
public class RecordWriter {

    private final CSVWriter writer;

    public RecordWriter(Writer out) {
        this.writer = new CSVWriter(out);
        ResultSetHelperService helper = new ResultSetHelperService();
        // Day-first formats that CSVImport reads by default. Change both sides together.
        helper.setDateFormat("dd-MM-yyyy");
        helper.setDateTimeFormat("dd-MM-yyyy HH:mm:ss.SSS");
        this.writer.setResultService(helper);
    }

    /**
     * Writes the header line and all rows, returning the number of rows written.
     */
    public long writeAll(ResultSet rs) throws IOException, SQLException {
        // The count includes the header line, so 1 is subtracted. With trim and quote-all off,
        // only fields that need quotes get them.
        return writer.writeAll(rs, true, false, false) - 1;
    }

    /**
     * Flushes the written records to the underlying writer.
     */
    public void finish() throws IOException {
        writer.flush();
    }

    /**
     * Flushes the records; the underlying writer stays open, as its owner closes it.
     */
    public void close() throws IOException {
        // Only flushes. Closing the CSVWriter would also close the wrapped writer.
        writer.flush();
    }
}
