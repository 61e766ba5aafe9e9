package com.valsalia.internal.impairment;

import com.valsalia.etl.ColumnSpec;
import com.valsalia.etl.LdrParser;
import com.valsalia.etl.ProcessModel;

/**
 * Registers a model's record layout from the LDR file named by its "program" option.
 */
public final class LdrLayoutRegistrar {

    private LdrLayoutRegistrar() {
    }

    /**
     * Sets the model's recordSize and adds the fields of its LDR file, keyed by start position.
     */
    public static void register(ProcessModel model) {
        String program = model.options.get("program");
        int recordSize = LdrParser.getRecordWidth(program);
        // A width of 0 or less leaves any recordSize option already set unchanged.
        if (recordSize > 0) {
            model.options.put("recordSize", String.valueOf(recordSize));
        }
        for (ColumnSpec spec : LdrParser.parseLdrColumns(program)) {
            model.fields.put(spec.getStart(), spec);
        }
    }
}
