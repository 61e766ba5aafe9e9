package com.valsalia.swingui;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 *
 * A scrolling text editor. The mode names the kind of text (e.g. "groovy", "pl-sql", "text"):
 * plain "text" wraps its lines, code does not.
 *
 */
public class TextArea extends JScrollPane {

    private final JTextArea textArea = new JTextArea(24, 80);

    public TextArea(String mode) {
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        setViewportView(textArea);
        // Applied here as well, so wrapping is right before the first setMode call.
        setMode(mode);
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
        // Puts the caret at the start so a long text opens scrolled to the top.
        textArea.setCaretPosition(0);
    }

    /**
     * Sets the kind of text edited; only "text" wraps its lines.
     */
    public void setMode(String mode) {
        // Only the exact string "text" wraps; null or any other mode leaves lines unwrapped.
        textArea.setLineWrap("text".equals(mode));
        // This only has an effect while line wrap is on, breaking lines between words.
        textArea.setWrapStyleWord(true);
    }

    /**
     * The text component holding the edited text.
     */
    public JTextArea getBuffer() {
        return textArea;
    }
}
