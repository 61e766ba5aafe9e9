/*
 * Checks how GridBagPane.add reads its constraint string, a comma-separated list of keys and
 * key=value pairs, by reading back through cell the constraints the layout holds for each
 * component. A label key adds its own JLabel in the cell before the component, and nl starts a new
 * row. Other keys set fill, weights, size, insets and tooltip.
 */
package com.valsalia.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class GridBagPaneTest {

    /** Cell of a component as the layout holds it: {gridx, gridy, gridwidth}. */
    private static int[] cell(GridBagPane pane, Component c) {
        GridBagConstraints gc = ((GridBagLayout) pane.getLayout()).getConstraints(c);
        return new int[]{gc.gridx, gc.gridy, gc.gridwidth};
    }

    @Test
    void labelsTakeACellAndNlStartsARow() {
        // the QuickStartUI "Basic" tab
        GridBagPane pane = new GridBagPane();
        JTextField file = new JTextField();
        JButton select = new JButton();
        JTextField process = new JTextField();
        JPanel start = new JPanel();
        // The label becomes component 0 of the pane at gridx 0, which pushes the field to gridx 1.
        pane.add(file, "label=Configuration file:, fill=BOTH, weightx=1, weighty=0");
        // Without nl the button stays in row 0 at gridx 2, and size sets its preferred size to 18
        // by 18.
        pane.add(select, "fill=NONE, weightx=0, weighty=0, size=18 18");
        // nl moves to row 1 and back to the first column, where the label takes gridx 0 and the
        // field takes gridx 1.
        pane.add(process, "nl, label=Process:, fill=BOTH, weightx=1, weighty=0");
        // With no label the panel starts at gridx 0 in row 2 and spans two cells.
        pane.add(start, "nl, gridwidth=2, fill=BOTH, weightx=1, weighty=0");

        JLabel label = (JLabel) pane.getComponent(0);
        assertEquals("Configuration file:", label.getText());
        assertEquals(0, cell(pane, label)[0]);
        assertEquals(1, cell(pane, file)[0]);
        assertEquals(2, cell(pane, select)[0]);
        assertEquals(new Dimension(18, 18), select.getPreferredSize());
        assertEquals(1, cell(pane, process)[1]);
        assertEquals(1, cell(pane, process)[0]);
        assertTrue(java.util.Arrays.equals(new int[]{0, 2, 2}, cell(pane, start)));
        assertEquals(GridBagConstraints.BOTH, ((GridBagLayout) pane.getLayout()).getConstraints(start).fill);
    }

    @Test
    void leadingNlUnknownKeysAndFloatWeightsAreAccepted() {
        GridBagPane pane = new GridBagPane();
        JTextField first = new JTextField();
        JButton button = new JButton();
        // A leading nl on an empty pane starts no empty row, and a weight with a float suffix such
        // as 0.3f is read as 0.3. A space before a comma is allowed, and tooltip text may hold
        // parentheses and a period.
        pane.add(first, "nl, label=List URL, weightx=0.3f, weighty=0.1, fill=BOTH , tooltip=The list (URL).");
        // The unknown key preferedSize is accepted, and insets takes four numbers.
        pane.add(button, "fill=NONE, preferedSize=24 24, size=24 24, insets=0 0 0 0");

        GridBagConstraints gc = ((GridBagLayout) pane.getLayout()).getConstraints(first);
        assertEquals(0, gc.gridy);
        assertEquals(0.3, gc.weightx, 1e-6);
        assertEquals("The list (URL).", first.getToolTipText());
        assertEquals(2, cell(pane, button)[0]);
        assertEquals(0, ((GridBagLayout) pane.getLayout()).getConstraints(button).insets.left);
    }
}
