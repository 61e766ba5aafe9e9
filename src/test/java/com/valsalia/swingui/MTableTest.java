/*
 * Checks the two ways MTable.setData fills the table. One takes the array
 * ETLConnection.getResultSetData returns, column names first and rows second. The other takes a
 * name array with a list of row arrays.
 */
package com.valsalia.swingui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.valsalia.etl.database.ETLConnection;

class MTableTest {

    @Test
    void setDataShowsAQueryResultReadOnlyWithTheFormattedRenderer() {
        ETLConnection connection = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:mtable", "sa", "");
        MTable table = new MTable();
        table.setData(connection.getResultSetData("select 1 as ID, 'x' as NAME union all select 2, 'y'"));

        assertEquals(2, table.getColumnCount());
        assertEquals(2, table.getRowCount());
        assertEquals("NAME", table.getColumnName(1));
        assertEquals("y", table.getValueAt(1, 1));
        // Data from a query is read-only, and its cells use FormattedCellRenderer.
        assertFalse(table.isCellEditable(0, 0));
        assertTrue(table.getCellRenderer(0, 0) instanceof FormattedCellRenderer);
    }

    @Test
    void setDataTakesColumnNamesAndARowList() {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"CONCAT", "1"});
        rows.add(new Object[]{"FETCHSIZE", "100"});
        rows.add(new Object[]{"THREADS", "4"});
        MTable table = new MTable();
        table.setData(new String[]{"key", "value"}, rows);

        assertEquals("value", table.getColumnName(1));
        assertEquals(3, table.getRowCount());
        // Row 1, column 1 holds the value of the FETCHSIZE row.
        assertEquals("100", table.getValueAt(1, 1));
    }
}
