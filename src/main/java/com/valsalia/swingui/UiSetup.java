package com.valsalia.swingui;

import java.awt.Window;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 *
 * Gives the Swing components the house font, SwingAppFrame.SMALL_VALSALIA_FONT. Both steps may run
 * any number of times.
 *
 */
public class UiSetup {

    /**
     * Shared by all calls and never cleared, so keys collected under an earlier look and feel stay
     * in it.
     */
    private static final Map<Object, Object> defaults = new HashMap<>();

    /**
     * Collects the font keys of the current look and feel with the house font as their value.
     */
    public static void prepare() {
        // The keys are read from the current look and feel, so prepare must run after it has been
        // installed.
        for (Object key : Collections.list(UIManager.getLookAndFeelDefaults().keys())) {
            if (UIManager.getLookAndFeelDefaults().get(key) instanceof FontUIResource) {
                // A FontUIResource marks the value as a default, so updateComponentTreeUI replaces
                // it while fonts set on a component stay.
                defaults.put(key, new FontUIResource(SwingAppFrame.SMALL_VALSALIA_FONT));
            }
        }
    }

    /**
     * Puts the collected fonts into the UI defaults and, once the caller has finished building,
     * refreshes the open windows with them.
     */
    public static void apply() {
        for (Map.Entry<Object, Object> entry : defaults.entrySet()) {
            // Entries put here take precedence over the look and feel defaults.
            UIManager.put(entry.getKey(), entry.getValue());
        }
        // Queued so the refresh runs after the current event, when the caller's windows exist.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (Window window : Window.getWindows()) {
                    SwingUtilities.updateComponentTreeUI(window);
                }
            }
        });
    }
}
