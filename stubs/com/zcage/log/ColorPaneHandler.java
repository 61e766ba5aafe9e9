/* Stand-in for com.zcage.log.ColorPaneHandler (outside code that can't be had here): a logging
 * handler that appends each record to the ColorPane set last, in a colour by level. */
package com.zcage.log;

import java.awt.Color;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Logging handler writing every loggable record to the pane given to setColorPane: SEVERE in red,
 * WARNING in orange, INFO in black and finer levels in grey.
 */
public class ColorPaneHandler extends Handler {

    private static volatile ColorPane colorPane;

    /**
     * Creates a handler that formats records with a SimpleFormatter.
     */
    public ColorPaneHandler() {
        setFormatter(new SimpleFormatter());
    }

    /**
     * Sets the pane that all handlers of this class write to.
     */
    public static void setColorPane(ColorPane pane) {
        colorPane = pane;
    }

    @Override
    public void publish(LogRecord record) {
        final ColorPane pane = colorPane;
        if (pane == null || !isLoggable(record)) {
            return;
        }
        final String text = getFormatter().format(record);
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        int level = record.getLevel().intValue();
        StyleConstants.setForeground(attributes, level >= Level.SEVERE.intValue() ? Color.RED
                : level >= Level.WARNING.intValue() ? new Color(255, 140, 0)
                : level >= Level.INFO.intValue() ? Color.BLACK : Color.GRAY);
        // Records come from any thread; the pane is only changed on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Document document = pane.getDocument();
                try {
                    document.insertString(document.getLength(), text, attributes);
                    pane.setCaretPosition(document.getLength());
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
