/* Stand-in for AjaxSwing's ClientAgent (a commercial web host for Swing programs, outside code that
 * can't be had here): without a browser client every call does nothing. */
package com.creamtec.ajaxswing.core;

import java.awt.Component;

/**
 * The browser client of the web host; with no host running there is nothing to update.
 */
public final class ClientAgent {

    private static final ClientAgent INSTANCE = new ClientAgent();
    private final HTMLPage page = new HTMLPage();

    private ClientAgent() {
    }

    /**
     * Returns the client of the current session.
     */
    public static ClientAgent getCurrentInstance() {
        return INSTANCE;
    }

    /**
     * Sets how often, in seconds, the browser polls for changes.
     */
    public void setUpdateBrowserInterval(int seconds) {
    }

    /**
     * Asks the browser to fetch the page again.
     */
    public void setUpdateBrowser(boolean update) {
    }

    /**
     * Returns the page shown in the browser.
     */
    public HTMLPage getHTMLPage() {
        return page;
    }

    /**
     * The page shown in the browser.
     */
    public static final class HTMLPage {

        /**
         * Marks a component as changed so the browser redraws it.
         */
        public void setComponentDirty(Component component, boolean dirty) {
        }
    }
}
