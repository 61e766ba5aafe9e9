package com.valsalia.swingui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * A panel on a GridBagLayout that places each component from a constraint string such as
 * "nl, label=Name:, fill=BOTH, weightx=1, weighty=0, size=96 18, tooltip=The name".
 *
 */
public class GridBagPane extends JPanel {

    private int gridx = 0;
    private int gridy = 0;

    public GridBagPane() {
        super(new GridBagLayout());
    }

    /**
     * Adds the component in the next cell of the current row. The comma separated keys are nl (start
     * a new row), label= (a label in its own cell before the component), fill=, weightx=, weighty=,
     * gridwidth=, size=W H, insets=T L B R and tooltip=; other keys are ignored.
     */
    public void add(Component component, String constraints) {
        GridBagConstraints c = new GridBagConstraints();
        // No key sets the anchor, so cells always align left.
        c.anchor = GridBagConstraints.WEST;
        // By default 2 pixels on every side; insets= replaces all four.
        c.insets = new Insets(2, 2, 2, 2);
        String label = null;
        String tooltip = null;
        // Tokens are split on commas only, so a label or tooltip value cannot contain a comma.
        for (String token : constraints.split(",")) {
            token = token.trim();
            int i = token.indexOf('=');
            // A token without '=' is a bare key such as nl, with the value "".
            String key = i < 0 ? token : token.substring(0, i).trim();
            String value = i < 0 ? "" : token.substring(i + 1).trim();
            switch (key) {
                case "nl":
                    // a leading nl on an empty row does not leave an empty row
                    if (gridx > 0) {
                        gridx = 0;
                        gridy++;
                    }
                    break;
                case "label":
                    label = value;
                    break;
                case "tooltip":
                    tooltip = value;
                    break;
                case "fill":
                    // Any other value, a misspelling included, means NONE.
                    c.fill = "BOTH".equals(value) ? GridBagConstraints.BOTH
                            : "HORIZONTAL".equals(value) ? GridBagConstraints.HORIZONTAL
                            : "VERTICAL".equals(value) ? GridBagConstraints.VERTICAL
                            : GridBagConstraints.NONE;
                    break;
                case "weightx":
                    // A malformed number throws NumberFormatException before anything is added.
                    c.weightx = Double.parseDouble(value);
                    break;
                case "weighty":
                    c.weighty = Double.parseDouble(value);
                    break;
                case "gridwidth":
                    c.gridwidth = Integer.parseInt(value);
                    break;
                case "size":
                    // size needs two whitespace-separated numbers; fewer throw
                    // ArrayIndexOutOfBoundsException.
                    String[] size = value.split("\\s+");
                    Dimension dimension = new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                    component.setPreferredSize(dimension);
                    component.setMinimumSize(dimension);
                    break;
                case "insets":
                    String[] insets = value.split("\\s+");
                    c.insets = new Insets(Integer.parseInt(insets[0]), Integer.parseInt(insets[1]),
                            Integer.parseInt(insets[2]), Integer.parseInt(insets[3]));
                    break;
                default:
                    break;
            }
        }

        // Set after all tokens are read, so nl takes effect wherever it appears in the string.
        c.gridy = gridy;
        if (label != null) {
            JLabel jLabel = new JLabel(label);
            jLabel.setToolTipText(tooltip);
            GridBagConstraints lc = new GridBagConstraints();
            // The label takes one cell and moves the component one column right.
            lc.gridx = gridx++;
            lc.gridy = gridy;
            lc.anchor = GridBagConstraints.WEST;
            // The label shares the component's insets but keeps fill NONE and zero weights.
            lc.insets = c.insets;
            super.add(jLabel, lc);
        }
        // With label= set, the label and the component both get the tooltip.
        if (tooltip != null && component instanceof JComponent) {
            ((JComponent) component).setToolTipText(tooltip);
        }
        c.gridx = gridx;
        // Example: a label and then gridwidth=2 starting at gridx 0 leave gridx at 3.
        gridx += c.gridwidth;
        super.add(component, c);
    }
}
