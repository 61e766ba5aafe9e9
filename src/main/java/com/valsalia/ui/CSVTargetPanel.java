package com.valsalia.ui;

import com.valsalia.etl.CsvTarget;
import com.valsalia.etl.ElementBinding;

public class CSVTargetPanel extends ETLTargetPanel{

    private ElementBinding binding = new CsvTarget();

    @Override
    public void setContent(ElementBinding binding) {
        // The panel shows no settings; the target is kept with its file name.
        this.binding = binding;
    }

    @Override
    public ElementBinding getContent() {
        return binding;
    }

}
