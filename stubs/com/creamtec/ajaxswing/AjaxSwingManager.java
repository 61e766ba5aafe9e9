/* Stand-in for AjaxSwing's AjaxSwingManager (a commercial web host for Swing programs, outside code
 * that can't be had here): the program always runs as a plain desktop application. */
package com.creamtec.ajaxswing;

/**
 * Tells whether the program runs inside the AjaxSwing web host; here it never does.
 */
public final class AjaxSwingManager {

    private AjaxSwingManager() {
    }

    /**
     * Returns false: no web host is running.
     */
    public static boolean isAjaxSwingRunning() {
        return false;
    }
}
