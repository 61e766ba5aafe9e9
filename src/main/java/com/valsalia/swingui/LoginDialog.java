package com.valsalia.swingui;

import java.awt.Frame;
import java.util.concurrent.CancellationException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 *
 * Asks for a user name and a password.
 *
 */
public class LoginDialog {

    /**
     * Shows a modal login dialog and returns {user, password}; throws a CancellationException when
     * the user cancels.
     */
    public static String[] getCredentials(Frame owner, String message) {
        JTextField userField = new JTextField(16);
        JPasswordField passwordField = new JPasswordField(16);
        GridBagPane pane = new GridBagPane();
        pane.add(userField, "label=User:, fill=HORIZONTAL, weightx=1");
        pane.add(passwordField, "nl, label=Password:, fill=HORIZONTAL, weightx=1");
        // The message is shown above the fields in the dialog body.
        int answer = JOptionPane.showConfirmDialog(owner, new Object[]{message, pane}, "Login",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Closing the window returns CLOSED_OPTION, so it also counts as a cancel.
        if (answer != JOptionPane.OK_OPTION) {
            throw new CancellationException("Login cancelled");
        }
        // An empty field comes back as "", not null.
        return new String[]{userField.getText(), new String(passwordField.getPassword())};
    }
}
