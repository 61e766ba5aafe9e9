package com.valsalia.swingui;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table cells with number and date formatting, negative numbers in orange and alternating
 * row backgrounds; a new label is built for every cell.
 */
public final class FormattedCellRenderer implements TableCellRenderer {

    /**
     * These formats are static and shared by every renderer instance.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    private static DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();

    private static DecimalFormat integerFormat = (DecimalFormat) DecimalFormat.getIntegerInstance();

    static {
        decimalFormat.setGroupingUsed(true);
        // Decimals show two to five fraction digits, so 3.1 renders as "3.10" and 1.234567 is
        // rounded to five digits; grouping separators follow the default locale.
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(5);
        integerFormat.setGroupingUsed(true);
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table,
            final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {
        JLabel renderer = new JLabel();

        //set foreground
        renderer.setForeground(SwingAppFrame.VALSALIA_DARK_BLUE);

        //set placing
        renderer.setBorder(new EmptyBorder(2, 6, 2, 2));

        //logic here
        if (value instanceof Date) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the date
            renderer.setText(dateFormat.format((Date) value));
        } else //decimal
        if (value instanceof Long) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(integerFormat.format(value));
            //if negative, change foreground of the renderer
            if ((Long) value < 0) {
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof Integer) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(integerFormat.format(value));
            //if negative, change foreground of the renderer
            if ((Integer) value < 0) {
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof Short) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(integerFormat.format(value));
            //if negative, change foreground of the renderer
            if ((Short) value < 0) {
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof Double) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(decimalFormat.format(value));
            //if negative, change foreground of the renderer
            if ((Double) value < 0) {
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof Float) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(decimalFormat.format(value));
            //if negative, change foreground of the renderer
            if ((Float) value < 0) {
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof BigDecimal) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(decimalFormat.format(value));
            //if negative, change foreground of the renderer
            if (((BigDecimal) value).doubleValue() < 0) { // @TODO compare long values
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else if (value instanceof Number) {
            //set right placing
            renderer.setHorizontalAlignment(SwingConstants.TRAILING);
            //format the number
            renderer.setText(decimalFormat.format(value));
            //if negative, change foreground of the renderer
            if (((Number) value).doubleValue() < 0) { // @TODO compare long values
                renderer.setForeground(SwingAppFrame.VALSALIA_ORANGE);
            }
        } else {
            //else, just format a string
            renderer.setText(value != null ? value.toString() : "");
        }

        //set table font size
        renderer.setFont(table.getFont());

        //end logic
        renderer.setOpaque(true);
        //set background depending on row selected
        if (isSelected) {
            // Selection colours are set after the type branches, so a selected negative value
            // loses its orange foreground.
            renderer.setBackground(table.getSelectionBackground());
            renderer.setForeground(table.getSelectionForeground());
        } else {
            // Unselected rows alternate: even rows light grey, odd rows white.
            if (row % 2 == 0) {
                renderer.setBackground(SwingAppFrame.VALSALIA_LIGHT_GREY);
            } else {
                renderer.setBackground(Color.WHITE);
            }
        }

        return renderer;
    }
}
