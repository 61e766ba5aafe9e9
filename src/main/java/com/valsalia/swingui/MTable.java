package com.valsalia.swingui;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 *
 * A read-only result table whose cells are drawn by the FormattedCellRenderer.
 *
 */
public class MTable extends JTable {

    public MTable() {
        setDefaultRenderer(Object.class, new FormattedCellRenderer());
    }

    /**
     * Shows a result as ETLConnection.getResultSetData returns it: data[0] holds the column labels
     * and data[1] the rows.
     */
    public void setData(Object[][] data) {
        // data[1] must itself be an Object[][] of rows or the cast fails; data[0] supplies the
        // column identifiers, one per column.
        setModel(new DefaultTableModel((Object[][]) data[1], data[0]) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell is ever editable, which keeps the table read-only.
                return false;
            }
        });
    }

    /**
     * Shows the rows under the given column names.
     */
    public void setData(String[] columns, List<Object[]> rows) {
        // The list becomes the row array that the other setData expects at index 1.
        setData(new Object[][]{columns, rows.toArray(new Object[0][])});
    }
}
