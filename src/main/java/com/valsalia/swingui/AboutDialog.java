/*
 * Builds the about window in its constructor: the logo at the top, an HTML label in the centre
 * with the product name, an optional build version line and the running Java version, and a close
 * button at the bottom.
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

/**
 *
 * The modal about window: logo, product name, version and Java version.
 *
 */
public class AboutDialog extends JDialog {

    /**
     * Builds and shows the window; returns when it is closed.
     */
    public AboutDialog(Frame owner, String product) {
        // The true argument makes the dialog modal, so the setVisible(true) call at the end blocks
        // until dispose runs.
        super(owner, "About " + product, true);
        setLayout(new BorderLayout(2, 2));
        add(new JLabel(new ImageIcon(AboutDialog.class.getResource("/com/valsalia/swingui/logo.png"))), BorderLayout.NORTH);

        // When the build.version.tag system property is not set, the version line is left out
        // entirely.
        String version = System.getProperty("build.version.tag");
        JLabel text = new JLabel("<html><b>" + product + "</b><br>"
                + (version == null ? "" : "Version " + version + "<br>")
                + "Java " + System.getProperty("java.version") + "</html>");
        text.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        add(text, BorderLayout.CENTER);

        JButton closeButton = new JButton("close");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 24, 6));
        buttonPane.add(closeButton);
        add(buttonPane, BorderLayout.SOUTH);

        // The window is packed before it is centred, because centring needs its final size;
        // showing it comes last since a modal show blocks.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
