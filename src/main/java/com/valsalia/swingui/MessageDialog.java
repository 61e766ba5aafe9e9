/*
 * Keeps one lazily created, non-modal message window for all callers; getInstance makes it on
 * first use, and the title-and-header overload reconfigures it. The show and showClean methods set
 * whether the header is visible, then display puts in the text, repacks, centres on screen and
 * shows the window. Because the instance is shared, each call replaces the title, header and
 * message left by the previous caller.
 */
package com.valsalia.swingui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *
 * The shared message window: the logo, a header in bold and the message, with a close button.
 * It does not block the caller.
 *
 */
public class MessageDialog extends JDialog {

    /**
     * Created by the first getInstance call and reused afterwards; both getInstance methods are
     * synchronized, so only one instance is ever made.
     */
    private static MessageDialog instance = null;

    private final JLabel headerLabel = new JLabel();
    private final JTextArea messageArea = new JTextArea();

    private MessageDialog() {
        // A null owner ties the window to no frame; this constructor makes the dialog non-modal,
        // so setVisible returns at once.
        super((Frame) null);
        setLayout(new BorderLayout(2, 2));
        add(new JLabel(new ImageIcon(MessageDialog.class.getResource("/com/valsalia/swingui/logo.png"))), BorderLayout.NORTH);

        headerLabel.setFont(SwingAppFrame.SMALL_VALSALIA_FONT_BOLD);
        headerLabel.setForeground(SwingAppFrame.VALSALIA_DARK_BLUE);
        // The read-only, non-opaque text area lets the panel background show through while still
        // holding multi-line messages.
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        JPanel textPane = new JPanel(new BorderLayout(6, 6));
        textPane.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        textPane.add(headerLabel, BorderLayout.NORTH);
        textPane.add(messageArea, BorderLayout.CENTER);
        add(textPane, BorderLayout.CENTER);

        JButton closeButton = new JButton("close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides rather than disposes, so the shared instance keeps its components and can
                // be shown again.
                setVisible(false);
            }
        });
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 24, 6));
        buttonPane.add(closeButton);
        add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Returns the shared message window with the given title and header.
     */
    public static synchronized MessageDialog getInstance(String title, String header) {
        // Title and header overwrite whatever an earlier caller set on the shared window.
        MessageDialog dialog = getInstance();
        dialog.setTitle(title);
        dialog.headerLabel.setText(header);
        return dialog;
    }

    /**
     * Returns the shared message window.
     */
    public static synchronized MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }

    /**
     * Shows the message under the header.
     */
    public void show(String message) {
        headerLabel.setVisible(true);
        display(message);
    }

    /**
     * Shows the message alone, without the header.
     */
    public void showClean(String message) {
        // Only hides the header label; its text stays for a later show call.
        headerLabel.setVisible(false);
        display(message);
    }

    private void display(String message) {
        messageArea.setText(message);
        // Packs after setting the text so the window fits the new message, then centres it on the
        // screen because the owner is null.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
