package com.valsalia.ui;

import com.valsalia.etl.CsvTarget;
import com.valsalia.etl.ElementBinding;

public class CSVTargetPanel extends ETLTargetPanel{

    @Override
    public void setContent(ElementBinding binding) {
        // There is currently nothing we need to set
    }

    @Override
    public ElementBinding getContent() {
        // The binding is built fresh and carries no settings taken from the panel, so every call
        // returns a new, independent target.
        return new CsvTarget();
    }

}
