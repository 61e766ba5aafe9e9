/* Stand-in for eu.kostia.gtkjfilechooser.ui.GtkFileChooserUI (outside code that can't be had here): the
 * file chooser look that ETLApplicationUI.laf_gtk installs with the GTK look and feel; this one draws
 * the chooser with Swing's own Metal file chooser UI. */
package eu.kostia.gtkjfilechooser.ui;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * File chooser UI used under the GTK look and feel.
 */
public class GtkFileChooserUI extends MetalFileChooserUI {

    /**
     * Creates the UI of the given chooser.
     */
    public GtkFileChooserUI(JFileChooser chooser) {
        super(chooser);
    }

    /**
     * Creates the UI of a file chooser; the UIManager calls this for the class named in its
     * defaults.
     */
    public static ComponentUI createUI(JComponent c) {
        return new GtkFileChooserUI((JFileChooser) c);
    }
}
