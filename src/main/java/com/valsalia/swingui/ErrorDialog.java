package com.valsalia.swingui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * Shows an exception to the user.
 *
 */
public class ErrorDialog {

    /**
     * Shows a modal error box with the exception's message and those of its causes; called from
     * another thread, it shows the box on the event thread.
     */
    public static void show(final Component parent, Exception e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            // One line per exception in the cause chain, outermost first. A null message appears
            // as "null".
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getLocalizedMessage()).append("\n");
        }
        final String message = sb.toString();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            // invokeLater returns at once, so a caller on another thread is not blocked until the
            // box is closed.
            SwingUtilities.invokeLater(runnable);
        }
    }
}
