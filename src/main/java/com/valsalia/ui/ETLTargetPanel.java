package com.valsalia.ui;

import com.valsalia.etl.ElementBinding;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base panel containing the minimal api to show the properties of a target in a
 * panel.
 *
 */
public abstract class ETLTargetPanel extends JPanel {

    /**
     * Border layout with 6 pixel gaps, not double buffered.
     */
    public ETLTargetPanel() {
        super(new BorderLayout(6, 6), false);
    }

    /**
     * Subclasses return the target binding built from their fields.
     */
    public abstract ElementBinding getContent();

    public abstract void setContent(ElementBinding target);
}
