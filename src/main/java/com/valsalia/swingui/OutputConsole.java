package com.valsalia.swingui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 *
 * A read-only text area showing what is written to its out and err streams; the text is appended
 * on the event thread, so any thread may write.
 *
 */
public class OutputConsole extends JTextArea {

    /**
     * Both streams feed the same area, so out and err text interleave in write order.
     */
    private final PrintStream out = new PrintStream(new ConsoleStream(), true, StandardCharsets.UTF_8);
    private final PrintStream err = new PrintStream(new ConsoleStream(), true, StandardCharsets.UTF_8);

    public OutputConsole() {
        setEditable(false);
    }

    public PrintStream getOut() {
        return out;
    }

    public PrintStream getErr() {
        return err;
    }

    /**
     * Hands every written chunk to the event thread to be appended.
     */
    private class ConsoleStream extends ByteArrayOutputStream {

        /**
         * Synchronized with flush, so a concurrent write cannot land between copying and reset.
         */
        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            // Every chunk is passed on at once instead of waiting for a flush call.
            flush();
        }

        @Override
        public synchronized void flush() {
            final String text = toString(StandardCharsets.UTF_8);
            // Cleared after copying so the same bytes are never appended twice.
            reset();
            if (!text.isEmpty()) {
                // Only the event thread touches the text area; any other thread just queues the
                // text.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        append(text);
                    }
                });
            }
        }
    }
}
