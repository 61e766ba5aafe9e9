package com.valsalia.ui;

import com.valsalia.etl.DataSource;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base panel containing the minimal api to show the properties of a datasource
 * in a panel.
 *
 */
public abstract class ETLSourcePanel extends JPanel {

    /**
     * Border layout with 6 pixel gaps, not double buffered.
     */
    public ETLSourcePanel() {
        super(new BorderLayout(6, 6), false);
    }

    /**
     * Subclasses return the data source built from their fields.
     */
    public abstract DataSource getContent();

    public abstract void setContent(DataSource datasource);
}
