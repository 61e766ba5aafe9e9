/*
 * Edits an HTML data source: a list URL with an XPath and a regex applied to that list, an
 * element-page URL, and any number of field rows, each holding a name, XPath, regex, type and
 * page. The add and remove buttons grow or shrink fieldComponentList at its end, and after every
 * change refreshSourceElements rebuilds the grid from that list, so the list alone decides which
 * rows are shown. getContent copies the text fields and every row, in list order, into a new
 * HtmlSource. setContent does the reverse and replaces all rows with those built from the source's
 * fields.
 */
package com.valsalia.ui;

import com.valsalia.etl.DataSource;
import com.valsalia.etl.HtmlSource;
import com.valsalia.swingui.GridBagPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class HTMLSourcePanel extends ETLSourcePanel implements ActionListener {

    private JButton addButton;
    private JButton removeButton;
    private JTextField urlTextField;
    private JTextField xpathTextField;
    private JTextField regexTextField;
    private JTextField pageTextField;
    private GridBagPane sourceElementPanel;
    private ArrayList<SourceFieldRow> fieldComponentList;
    /**
     * A row's type is stored as an index into this array, through getSelectedIndex and
     * setSelectedIndex, so reordering it changes the meaning of saved types; index 0, "String", is
     * the default for new rows.
     */
    public final static String[] typeArr = {
        "String", "Integer", "Float", "Percent",
        "Date", "Time", "Timestamp", "Boolean"
    };

    /**
     * Refresh source element panel.
     */
    private void refreshSourceElements() {
        // Every row is re-added from the list below, so without this clear each refresh would show
        // the old components twice.
        this.sourceElementPanel.removeAll();

        for (SourceFieldRow field : this.fieldComponentList) {
            // Only the name field carries "nl", so each row begins with its name field; the five
            // weightx values add up to 1, and the XPath column gets the widest share at 0.4.
            this.sourceElementPanel.add(field.nameField, "nl, weightx=0.2, weighty=0.1, fill=BOTH ");
            this.sourceElementPanel.add(field.xpathField, "weightx=0.4, weighty=0.1, fill=BOTH ");
            this.sourceElementPanel.add(field.regexField, "weightx=0.2, weighty=0.1, fill=BOTH ");
            this.sourceElementPanel.add(field.typeComboBox, "weightx=0.1, weighty=0.1, fill=BOTH ");
            this.sourceElementPanel.add(field.pageField, "weightx=0.1, weighty=0.1, fill=BOTH ");
        }

        // The component set has changed, so the panel is laid out again before it is repainted.
        this.sourceElementPanel.validate();
        this.sourceElementPanel.repaint();
    }

    /**
     * Instantiates a new HTML source panel.
     */
    public HTMLSourcePanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 2));
        // add buttons
        this.removeButton = new JButton("remove field");
        this.removeButton.setToolTipText("remove the last source field");
        this.removeButton.addActionListener(this);
        buttonPanel.add(this.removeButton);
        // add field button
        this.addButton = new JButton("add field");
        this.addButton.setToolTipText("add another source field");
        this.addButton.addActionListener(this);
        buttonPanel.add(this.addButton);
        this.add(buttonPanel, BorderLayout.SOUTH);

        // add url input row
        GridBagPane listPane = new GridBagPane();
        this.urlTextField = new JTextField("http://www.comdirect.de/inf/indizes/detail/werte/standard.html?ID_NOTATION=193736");
        this.xpathTextField = new JTextField("//html:div[@id='content']/html:div[3]/html:div/html:div/html:div/html:div[1]/html:table/html:tr/html:td[2]/html:a/@href");
        this.regexTextField = new JTextField("");
        this.pageTextField = new JTextField("http://www.comdirect.de${id}");

        listPane.add(this.urlTextField, "label=List URL, weightx=1, weighty=0, fill=BOTH");
        listPane.add(this.xpathTextField, "nl, label=List XPath:,weightx=1, weighty=0, fill=BOTH");
        listPane.add(this.regexTextField, "nl, label=List Regex:,weightx=1, weighty=0, fill=BOTH");
        listPane.add(this.pageTextField, "nl, label=Element Url:,weightx=1, weighty=0, fill=BOTH");
        this.add(listPane, BorderLayout.NORTH);


        // create the container that holds the source field definitions
        this.fieldComponentList = new ArrayList<SourceFieldRow>();

        this.sourceElementPanel = new GridBagPane();
        // fieldComponentList must already exist here, because the refresh iterates it; with the
        // list still empty, this only lays out an empty grid.
        this.refreshSourceElements();
        this.add(new JScrollPane(this.sourceElementPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // add field button
        if (ae.getSource().equals(this.addButton)) {
            // The name comes from the row count: with two rows present, the new row is named
            // "element3".
            String newField = "element".concat(String.valueOf(this.fieldComponentList.size() + 1));
            //add a new field row to list
            this.fieldComponentList.add(new SourceFieldRow(newField));
            this.refreshSourceElements();
        } // remove field button
        else if (ae.getSource().equals(this.removeButton)) {
            // This is the size, not an index; on an empty list the guard below makes the button do
            // nothing.
            int lastIdx = this.fieldComponentList.size();

            if (lastIdx > 0) {
                this.fieldComponentList.remove(lastIdx - 1);
                this.refreshSourceElements();
            }
        }
    }

    //------------------------------------------------------------------------
    //  nested class SourceFieldRow
    //------------------------------------------------------------------------
    /**
     * The Class SourceFieldRow represents the source elements table rows.
     */
    public final class SourceFieldRow {

        JTextField nameField;
        JTextField xpathField;
        JTextField regexField;
        JComboBox typeComboBox;
        JTextField pageField;

        /**
         * type is an index into typeArr; JComboBox.setSelectedIndex throws
         * IllegalArgumentException for a value below -1 or at least typeArr.length.
         */
        public SourceFieldRow(String name, String xpath, String regex, int type, String page) {
            nameField = new JTextField(name);
            xpathField = new JTextField(xpath);
            regexField = new JTextField(regex);
            typeComboBox = new JComboBox(typeArr);
            typeComboBox.setSelectedIndex(type);
            pageField = new JTextField(page);
        }

        public SourceFieldRow(String name) {
            // A new row has empty texts and type 0, which is "String".
            this(name, "", "", 0, "");

        }
    }

    @Override
    public DataSource getContent() {
        // A new HtmlSource is built on each call, so edits made in the panel afterwards do not
        // reach an object returned earlier.
        HtmlSource source = new HtmlSource();
        source.url = this.urlTextField.getText();
        source.xpath = this.xpathTextField.getText();
        source.regex = this.regexTextField.getText();
        source.page = this.pageTextField.getText();

        for (SourceFieldRow field : this.fieldComponentList) {
            source.addField(
                    field.nameField.getText(),
                    field.xpathField.getText(),
                    field.regexField.getText(),
                    field.typeComboBox.getSelectedIndex(),
                    field.pageField.getText());
        }
        return source;
    }

    @Override
    public void setContent(DataSource source) {
        // Any DataSource that is not an HtmlSource makes this cast throw ClassCastException.
        HtmlSource htmlSource = (HtmlSource) source;

        this.urlTextField.setText(htmlSource.url);
        this.xpathTextField.setText(htmlSource.xpath);
        this.regexTextField.setText(htmlSource.regex);
        this.pageTextField.setText(htmlSource.page);

        // The rows are cleared first, so the loaded fields replace the current rows instead of
        // being appended to them.
        this.fieldComponentList.clear();
        for (HtmlSource.HtmlField field : htmlSource.fields.values()) {
            // The page column is filled from field.format, while getContent passes the page column
            // text as the last argument of addField; rows follow the iteration order of
            // htmlSource.fields.
            SourceFieldRow row = new SourceFieldRow(
                    field.id,
                    field.xpath,
                    field.regex,
                    field.type,
                    field.format);
            this.fieldComponentList.add(row);
        }

        this.refreshSourceElements();
    }
}
