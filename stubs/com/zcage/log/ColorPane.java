/* Stand-in for com.zcage.log.ColorPane (outside code that can't be had here): a read-only text pane
 * that ColorPaneHandler fills with log records, each in the colour of its level. */
package com.zcage.log;

import javax.swing.JTextPane;

/**
 * Read-only text pane showing log records in colour; ColorPaneHandler appends to it.
 */
public class ColorPane extends JTextPane {

    /**
     * Creates an empty, read-only pane.
     */
    public ColorPane() {
        setEditable(false);
    }
}
