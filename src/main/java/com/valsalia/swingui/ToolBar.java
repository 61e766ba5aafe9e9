package com.valsalia.swingui;

import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 *
 * A vertical tool bar with one button per command name; the button shows the icon
 * /com/valsalia/swingui/icons/&lt;name&gt;.png (the name when there is none) and has the name as
 * action command and tooltip.
 *
 */
public class ToolBar extends JToolBar {

    /**
     * The default tool bar, with an exit button.
     */
    public ToolBar(ActionListener listener) {
        this(new String[]{"exit"}, listener);
    }

    /**
     * One button per name; a name "--" is a separator.
     */
    public ToolBar(String[] names, ActionListener listener) {
        // Buttons stack top to bottom.
        super(JToolBar.VERTICAL);
        for (String name : names) {
            if ("--".equals(name)) {
                addSeparator();
                continue;
            }
            // getResource returns null for a missing icon, and the button then shows the name
            // instead.
            URL icon = ToolBar.class.getResource("/com/valsalia/swingui/icons/" + name + ".png");
            JButton button = icon != null ? new JButton(new ImageIcon(icon)) : new JButton(name);
            // Set explicitly because an icon-only button has no text to serve as its action
            // command.
            button.setActionCommand(name);
            // The tooltip is the only visible name of an icon button.
            button.setToolTipText(name);
            button.addActionListener(listener);
            add(button);
        }
    }
}
