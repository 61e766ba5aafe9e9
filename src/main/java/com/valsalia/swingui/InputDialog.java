package com.valsalia.swingui;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 *
 * Asks the user for one line of text in a modal dialog shown by the constructor.
 *
 */
public class InputDialog {

    private final String text;

    public InputDialog(Frame owner, String prompt) {
        String input = JOptionPane.showInputDialog(owner, prompt);
        // Cancel returns null from showInputDialog. Mapping it to "" makes a cancel look like an
        // empty entry.
        this.text = input == null ? "" : input;
    }

    /**
     * The text entered, "" when the dialog was cancelled.
     */
    public String getText() {
        return text;
    }
}
