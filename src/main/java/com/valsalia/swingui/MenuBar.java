package com.valsalia.swingui;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *
 * A menu bar built from menu and item names. Each item shows its name, which is also its action
 * command, so SwingAppFrame dispatches it to the handler do&lt;name&gt; or &lt;name&gt;.
 *
 */
public class MenuBar extends JMenuBar {

    /**
     * The default menus, covering the handlers of SwingAppFrame.
     */
    public MenuBar(ActionListener listener) {
        this(listener, new String[]{"File", "Look and Feel", "Help"}, new String[][]{
            {"exit"},
            {"fullscreen", "normalscreen", "--", "laf_system", "laf_gtk", "laf_windows", "laf_motif", "laf_nimbus"},
            {"changelog"}
        });
    }

    /**
     * One menu per name, in order, even for a null row of items; an item named "--" is a separator.
     */
    public MenuBar(ActionListener listener, String[] menuNames, String[][] itemNames) {
        // itemNames needs at least as many rows as menuNames has names, since both are read at
        // index i.
        for (int i = 0; i < menuNames.length; i++) {
            JMenu menu = add(new JMenu(menuNames[i]));
            // A null row still adds its menu, only empty.
            if (itemNames[i] != null) {
                for (String name : itemNames[i]) {
                    if ("--".equals(name)) {
                        menu.addSeparator();
                    } else {
                        // The item has no explicit action command, so its text, the name, is what
                        // the listener receives.
                        menu.add(new JMenuItem(name)).addActionListener(listener);
                    }
                }
            }
        }
    }
}
