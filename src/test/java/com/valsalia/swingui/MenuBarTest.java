/*
 * Checks that MenuBar builds one menu per title, with items from the matching row of command
 * names, and that clicking an item hands its command to the listener. A "--" entry becomes a
 * separator and a null row becomes an empty menu. Frame runs the same check through SwingAppFrame,
 * where a command reaches the method named do plus the command.
 */
package com.valsalia.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MenuBarTest {

    @Test
    void menusKeepTheirOrderAndItemsCarryTheirNames() {
        // the menus of ETLApplicationUI, with the "Recent" row left null
        List<String> commands = new ArrayList<>();
        MenuBar bar = new MenuBar(e -> commands.add(e.getActionCommand()),
                new String[]{"File", "Process", "Record", "Database", "Recent", "Look and Feel", "Help"},
                new String[][]{
                    {"new", "open", "save", "delete", "export", "--", "preferences", "exit"},
                    {"exec", "stop"},
                    {"import", "refresh", "remove", "redo", "format", "passwordhash"},
                    {"db_config", "db_browse", "db_query"},
                    null,
                    {"fullscreen", "normalscreen", "--", "laf_system", "laf_gtk", "laf_windows", "laf_motif", "laf_nimbus"},
                    {"about", "changelog"}
                });

        assertEquals(7, bar.getMenuCount());
        JMenu recent = bar.getMenu(4);
        assertEquals("Recent", recent.getText());
        assertEquals(0, recent.getMenuComponentCount());
        assertEquals("Look and Feel", bar.getMenu(5).getText());

        JMenu file = bar.getMenu(0);
        // The separator counts as a menu component, so exit, the eighth entry, is item 7.
        assertTrue(file.getMenuComponent(5) instanceof JSeparator);
        file.getItem(7).doClick();
        // Item 5 of the Record menu is passwordhash; the listener must have seen both commands in
        // click order.
        bar.getMenu(2).getItem(5).doClick();
        assertEquals(List.of("exit", "passwordhash"), commands);
    }

    /** A frame with one handler, as IFRSApplicationUI and ETLApplicationUI add theirs. */
    static class Frame extends SwingAppFrame {
        /**
         * Counts the calls of doopen.
         */
        int opened;

        Frame() {
            super("test", 200, 100);
        }

        @Override
        public void initUIPane() {
        }

        @Override
        public void initMenuBar() {
            // The frame passes itself as listener, so its own command handling receives each
            // click.
            menuBar = new MenuBar(this, new String[]{"File"}, new String[][]{{"open", "exit"}});
        }

        public void doopen() {
            opened++;
        }
    }

    @Test
    void aMenuCommandReachesItsDoHandler() throws Exception {
        Frame[] frame = new Frame[1];
        // The frame is built on the event thread and waited for, so it is complete before its menu
        // is used.
        SwingUtilities.invokeAndWait(() -> frame[0] = new Frame());
        try {
            SwingUtilities.invokeAndWait(() -> frame[0].menuBar.getMenu(0).getItem(0).doClick());
            assertEquals(1, frame[0].opened);
            // The frame shows once built, and exit hides it.
            assertTrue(frame[0].getFrame().isVisible());
            SwingUtilities.invokeAndWait(() -> frame[0].menuBar.getMenu(0).getItem(1).doClick());
            assertTrue(!frame[0].getFrame().isVisible());
        } finally {
            // Disposed in finally so that a failed check leaves no window behind.
            frame[0].getFrame().dispose();
        }
    }
}
