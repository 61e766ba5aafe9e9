/*
 * Abstract base for a Swing application window. The constructor creates the menu bar, the toolbar
 * placed at the west and a popup-menu hook. It then lets the subclass fill the centre through
 * initUIPane, and initUI attaches the content pane to the frame, shows it and centres it on
 * screen. The instance is both the frame's WindowListener and the ActionListener for its controls.
 * actionPerformed routes each action command by reflection to a zero-argument method named after
 * the command, on every registered dispatch object, which initially is only the frame itself.
 * fullscreen and normalscreen replace the JFrame and reattach the same content pane. Other helpers
 * switch the look and feel, open a browser or mail client, and show a classpath text resource in a
 * dialog.
 */
package com.valsalia.swingui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 *
 * Basic elements of a swing application with menu and toolbar.
 *
 */
public abstract class SwingAppFrame implements ActionListener, WindowListener {

    // Color by default
    public static final Color VALSALIA_DARK_BLUE = new Color(3, 1, 70);
    /**
     * These colours and fonts are public constants. FormattedCellRenderer uses dark blue as its
     * text colour, orange for negative numbers and light grey for even rows.
     */
    public static final Color VALSALIA_LIGHT_BLUE = new Color(211, 210, 227);
    /**
     * Same colour as VALSALIA_LIGHT_BLUE with alpha 200 out of 255, so it is partly see-through.
     */
    public static final Color VALSALIA_LIGHT_BLUE_TRANSPARENT
            = new Color(211, 210, 227, 200);
    public static final Color VALSALIA_ORANGE = new Color(255, 66, 14);
    public static final Color VALSALIA_LIGHT_GREY = new Color(230, 230, 230);
    public static final Color VALSALIA_DARK_GREY = new Color(179, 179, 179);

    // Font
    public static final Font SMALL_VALSALIA_FONT = new Font("VL PGothic",
            Font.PLAIN, 12);
    /**
     * If the "VL PGothic" family is not installed, AWT falls back to a logical font of the same
     * style and size.
     */
    public static final Font SMALL_VALSALIA_FONT_BOLD = new Font("VL PGothic",
            Font.BOLD, 12);
    public static final Font MEDIUM_VALSALIA_FONT = new Font("VL PGothic",
            Font.PLAIN, 16);
    public static final Font BIG_VALSALIA_FONT = new Font("VL PGothic",
            Font.PLAIN, 22);

    // Logging ----------------------------------------------------------------
    public static final Logger logger
            = Logger.getLogger(SwingAppFrame.class.getName());
    /**
     * Objects searched by dispatchActionCommand for a method that matches an action command.
     */
    private List<Object> dispatchedObjects = new ArrayList<Object>();

    /**
     * Built by initMenuBar and initToolBar, each given this frame. They are created in the
     * constructor before the content pane, because the toolbar is added to that pane right after.
     * popupMenu stays null unless an initPopupMenu override sets it.
     */
    public MenuBar menuBar;
    public ToolBar toolBar;
    public JPopupMenu popupMenu;

    // Ui management ----------------------------------------------------------
    private JPanel contentPane;
    private JFrame frame = new JFrame();
    /**
     * An initUIPane override sets this; if it is left null, the BorderLayout centre stays empty.
     */
    protected Component centerComponent = null;

    public SwingAppFrame(String title, int width, int height) {
        // These ask Swing for LCD subpixel and antialiased text. They are set here, before any
        // component of this frame is built.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");
        frame.setTitle(title);
        frame.setSize(width, height);

        // Menu and toolbar
        initMenuBar();
        initToolBar();
        initPopupMenu();

        // Content pane
        this.contentPane = new JPanel(new BorderLayout());
        // Toolbar sits at the west
        contentPane.add(this.toolBar, BorderLayout.WEST);

        // Runs from the superclass constructor, so an override executes before the subclass's own
        // field initializers and constructor body. It must not rely on them.
        initUIPane();
        if (this.centerComponent != null) {
            this.contentPane.add(this.centerComponent, BorderLayout.CENTER);
        }
        initUI(this.contentPane);
        frame.setVisible(true);

        // `this` is not a List, so the varargs overload is chosen. The dispatch list becomes a
        // fresh list holding only this frame.
        this.setDispatchedObjects(this);
    }

    /**
     * Stores the caller's list itself, so later changes to it by either side affect dispatching.
     */
    public void setDispatchedObjects(List<Object> objs) {
        this.dispatchedObjects = objs;
    }

    /**
     * Appends to the current list, so the frame stays a target unless a setter replaced it.
     */
    public void addDispatchedObjects(Object... objs) {
        this.dispatchedObjects.addAll(Arrays.asList(objs));
    }

    public void setDispatchedObjects(Object... objs) {
        this.dispatchedObjects = new ArrayList<>();
        this.dispatchedObjects.addAll(Arrays.asList(objs));
    }

    abstract public void initUIPane();

    public JPanel getUIPane() {
        return this.contentPane;
    }

    /**
     * Called by the constructor and again after fullscreen or normalscreen create a new JFrame.
     * The mainPane argument is not read; the field contentPane is what gets attached.
     */
    public void initUI(JPanel mainPane) {
        // Setup the UI things
        UiSetup.prepare();
        UiSetup.apply();

        // Init and show the frame
        this.frame.add(contentPane);
        this.frame.addWindowListener(this);
        // Closing only hides the window; exit does the same, and nothing here disposes the frame.
        this.frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        this.frame.setFocusTraversalKeysEnabled(true);
        this.frame.setJMenuBar(menuBar);
        this.frame.setVisible(true);
        this.contentPane.validate();

        // Place the frame in the center of the screen
        Toolkit kit = Toolkit.getDefaultToolkit();
        // Centres using the current frame size, e.g. an 800x600 frame on a 1920x1080 screen goes
        // to (560, 240).
        frame.setLocation(
                (kit.getScreenSize().width - frame.getWidth()) / 2,
                (kit.getScreenSize().height - frame.getHeight()) / 2);
    }

    public void initMenuBar() {
        this.menuBar = new MenuBar(this);
    }

    public void initToolBar() {
        this.toolBar = new ToolBar(this);
    }

    public void exit() {
        this.frame.setVisible(false);
    }

    @Override
    public void windowActivated(WindowEvent windowEvent) {
    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {
        this.exit();
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // windowClosed is reached only when a frame is disposed while this listener is still
        // attached.
        this.exit();
    }

    @Override
    public void windowDeactivated(WindowEvent windowEvent) {
    }

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {
    }

    @Override
    public void windowIconified(WindowEvent windowEvent) {
    }

    @Override
    public void windowOpened(WindowEvent windowEvent) {
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // For example a command "Fullscreen" calls fullscreen(), and "Exit" calls exit() or
        // doExit() if present.
        String command = ae.getActionCommand();
        this.dispatchActionCommand(command);
    }

    /**
     * The result has the runtime component type of first. ["a","b"] with ["c"] gives
     * ["a","b","c"].
     */
    public static <T> T[]concat(T[]first, T[]second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public boolean dispatchActionCommand(String command) {
        boolean success = false;
        for (Object obj : this.dispatchedObjects) {
            // The union of getMethods (public, including inherited) and getDeclaredMethods (all of
            // the object's own class, including private). The HashSet drops methods that appear in
            // both.
            HashSet<Method> methods = new HashSet<>();
            methods.addAll(Arrays.asList(obj.getClass().getMethods()));
            methods.addAll(Arrays.asList(obj.getClass().getDeclaredMethods()));

            for (Method method : methods) {
                // Allows private or protected methods declared on the object's own class to be
                // invoked.
                method.setAccessible(true);
                // Case-insensitive, with or without a "do" prefix. If both forms exist, HashSet
                // order decides which one runs.
                if (method.getName().equalsIgnoreCase("do" + command)
                        || method.getName().equalsIgnoreCase(command)) {
                    // One annotation array exists per parameter, so a length of 0 means the method
                    // takes no arguments. Methods with parameters are skipped.
                    if (method.getParameterAnnotations().length == 0) {
                        try {
                            method.invoke(obj);
                            success = true;
                            // This leaves only the method loop. The remaining objects are still
                            // searched, so one command can run on several objects.
                            break;
                        } catch (IllegalAccessException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } catch (IllegalArgumentException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        } catch (InvocationTargetException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }

        }
        // True if at least one invocation completed. False when nothing matched or every matching
        // call threw.
        return success;
    }

    // <editor-fold defaultstate="collapsed" desc="Screens">

    public void fullscreen() {
        JPanel mainPane = this.getUIPane();
        // Disposing fires a closed event. Removing the listener first keeps windowClosed from
        // calling exit, which would hide the replacement frame stored in this.frame.
        this.frame.removeWindowListener(this);
        this.frame.dispose();
        this.frame = new JFrame();
        // Must be set before the frame becomes displayable, which initUI causes, so it precedes
        // that call.
        this.frame.setUndecorated(true);

        this.initUI(mainPane);

        // Full screen
        this.frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    public void normalscreen() {
        JPanel mainPane = this.getUIPane();
        this.frame.removeWindowListener(this);
        this.frame.dispose();
        this.frame = new JFrame();

        this.initUI(mainPane);
        // Applied after initUI, so the centring there used the new frame's size before this
        // resize.
        this.frame.setSize(800, 600);

        // Normal screen
        this.frame.setExtendedState(JFrame.NORMAL);
    }

    public JFrame getFrame() {
        return this.frame;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Follow the LAF">
    public void initLookAndFeel(String lafClass) {
        try {
            UIManager.setLookAndFeel(lafClass);
            // Refreshes the frame's existing components so the new look and feel shows without
            // rebuilding them.
            SwingUtilities.updateComponentTreeUI(this.frame);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SwingAppFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(SwingAppFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SwingAppFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(SwingAppFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void laf_system() {
        // These laf_ methods take no arguments, so commands such as "laf_nimbus" reach them
        // through dispatchActionCommand. An unavailable class is only logged.
        this.initLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    public void laf_gtk() {
        this.initLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
    }

    public void laf_windows() {
        this.initLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    }

    public void laf_motif() {
        this.initLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
    }

    public void laf_nimbus() {
        this.initLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
    }

    //</editor-fold>

    public Component getSouthComponent() {
        return null;
    }

    // <editor-fold defaultstate="collapsed" desc="Popup menu">
    public void initPopupMenu() {
    }

    //</editor-fold>

    public void showInBrowser(String what) {
        // getDesktop is called only where isDesktopSupported, as it throws elsewhere.
        final Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        // The isDesktopSupported check short-circuits first, so desktop is non-null when
        // isSupported is called.
        if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(new URI(what));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } else {
            logger.log(Level.WARNING, "Desktop is not supported, "
                    + "please open: {0}", what);
        }
    }

    public void showResource(String resource, String description) {
        JDialog dialog = new JDialog(this.getFrame());
        dialog.setLocationByPlatform(true);
        dialog.setLocationRelativeTo(this.getFrame());
        // If reading fails, the error is logged and the dialog is still shown without the resource
        // text.
        TextArea textArea = new TextArea(description);
        try {
            // Resolved through FileUtil's class, so a path starting with "/" is taken from the
            // classpath root.
            String text = FileUtil.readResource(resource);
            textArea.setText(text);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        dialog.add(textArea);
        dialog.pack();
        dialog.setVisible(true);
    }

    public void sendEmail(String email) {
        final Desktop desktop = Desktop.getDesktop();
        if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.MAIL)) {
            try {
                // This three-argument URI constructor quotes illegal characters in the address and
                // builds "mailto:" plus the address.
                desktop.mail(new URI("mailto", email, null));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } else {
            logger.log(Level.WARNING,
                    "Email is not supported, please send e-mail to: {0}", email);
        }
    }

    public void changeLog() {
        // The leading "/" makes this a classpath-root resource named Changelog.
        showResource("/Changelog", "text");
    }

}
