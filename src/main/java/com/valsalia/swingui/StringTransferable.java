package com.valsalia.swingui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 *
 * A text for the clipboard, offered under one data flavor.
 *
 */
public class StringTransferable implements Transferable {

    private final String text;
    private final DataFlavor flavor;

    /**
     * The text under the given flavor; null means the plain string flavor.
     */
    public StringTransferable(String text, DataFlavor flavor) {
        this.text = text;
        // A null flavor defaults to the plain string flavor.
        this.flavor = flavor == null ? DataFlavor.stringFlavor : flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A new array on each call, so callers cannot change the offered flavor.
        return new DataFlavor[]{flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        // Exactly one flavor is supported; any other is rejected.
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f)) {
            // Required by the Transferable contract for a flavor not offered.
            throw new UnsupportedFlavorException(f);
        }
        return text;
    }
}
