/*
 * Provides a vertical split panel for editing one process model: the top shows the model id, the
 * loader program location, the record size and an SQL text area, and the bottom has tabs for a
 * column mapping grid, sample data and an explain plan. buildETLPanel or buildETLPanelForNewModel
 * loads a model into the fields. dorefresh reads the loader program for the record width and its
 * columns, runs the SQL through loadFieldNames to get column names, and rebuilds one row of four
 * widgets per record field. refreshDatabaseFieldNames only refills the database choices of rows
 * that already exist. getContent writes the edited values and each row's choices back into the
 * same model, whose fields map is keyed by start position. Focus events record the last focused
 * widget, which removeSelectedField uses to drop its row; a model must be set before dorefresh or
 * removeSelectedField, since neither checks for null.
 */
package com.valsalia.ui;

import com.valsalia.etl.ColumnSpec;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.LdrParser;
import com.valsalia.etl.ProcessModel;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.swingui.FileUtil;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.MTable;
import com.valsalia.swingui.TextArea;
import com.valsalia.util.SortKey;
import com.valsalia.text.matching.NameMatcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Panel which holds all important fields for retrieving and mapping
 * an etl statement.
 *
 *
 */
public class ETLPanel extends JSplitPane implements ActionListener, FocusListener {

    /**
     * One inner list per mapping row, always in this order: 0 the target ColumnSpec combo, 1 the
     * source column combo, 2 the alternate column combo, 3 the default value text field;
     * getContent, both refresh methods and removeSelectedField read the widgets by these indices.
     */
    private ArrayList<ArrayList<JComponent>> rowArrayList;
    private ArrayList<String> dataFieldList;
    private JTextField idTextField;
    private JTextField programTextField;
    private JTextField recordSizeTextField;
    private TextArea textArea;
    private GridBagPane gridBagPaneA;
    private GridBagPane gridBagPaneB;
    /**
     * The model being edited; getContent writes into this same object and returns it, so callers
     * get the live instance.
     */
    private ProcessModel model;
    public DefaultMutableTreeNode treeNode = null;
    private static final Logger logger = Logger.getLogger(ETLPanel.class.getName());
    /**
     * The last mapping widget that gained focus, set by focusGained; removeSelectedField deletes
     * the row that contains it.
     */
    private JComponent selectedComponent = null;
    private JButton searchFileButton;
    private JTabbedPane tabbedPane;
    /**
     * Shows the sample rows of the last query run by loadFieldNames.
     */
    private MTable table;
    /**
     * Filled by the background thread started in loadFieldNames, so it can change after that
     * method has returned.
     */
    private MTable explainTable;

    public ETLPanel(DefaultMutableTreeNode treeNode) {
        super();
        this.treeNode = treeNode;

        table = new MTable();
        explainTable = new MTable();
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        // Tab 0 starts with no component; dorefresh, buildETLPanel and buildETLPanelForNewModel
        // put the mapping grid there with setComponentAt(0, ...).
        tabbedPane.addTab("Mapping", null);
        tabbedPane.addTab("Data", new JScrollPane(table));
        tabbedPane.addTab("Explain", new JScrollPane(explainTable));

        gridBagPaneA = new GridBagPane();
        setDividerSize(2);
        setResizeWeight(0.25);
        setOrientation(JSplitPane.VERTICAL_SPLIT);
        setTopComponent(gridBagPaneA);
        // This bottom component is only temporary; it is replaced by the tabbed pane further down.
        setBottomComponent(new JScrollPane(gridBagPaneB));
        idTextField = new JTextField();
        // The id is read-only here; it is set only from the model by the build methods.
        idTextField.setEditable(false);
        gridBagPaneA.add(idTextField, "label=id:, fill=BOTH, weightx=0.3f, weighty=0, tooltip=Key in the ID of the model.");
        programTextField = new JTextField();
        searchFileButton = new JButton("");
        // actionPerformed does not check this command, so any action event sent to this panel
        // opens the file chooser.
        searchFileButton.setActionCommand("SEARCH_FILE");
        searchFileButton.addActionListener(this);
        GridBagPane pane = new GridBagPane();
        pane.add(programTextField, "fill=BOTH, weightx=1, weighty=0, insets=0 0 0 0");
        pane.add(searchFileButton, "fill=BOTH, weightx=0, weighty=0, insets=0 0 0 0");
        gridBagPaneA.add(pane, "label=program:, fill=BOTH, weightx=0.3f, weighty=0, tooltip=Key in the program ID of the model.");
        recordSizeTextField = new JTextField();
        // Read-only; dorefresh fills it from the width that LdrParser reports for the program.
        recordSizeTextField.setEditable(false);
        gridBagPaneA.add(recordSizeTextField, "label=record size:, fill=BOTH, weightx=0.3f, weighty=0, tooltip=The record size of the model (automaticaly filled).");
        textArea = new TextArea("pl-sql");
        textArea.setMinimumSize(new Dimension(320, 60));
        textArea.setPreferredSize(new Dimension(640, 60));
        gridBagPaneA.add(textArea, "nl, fill=BOTH, gridwidth=6, weightx=1, weighty=1, tooltip=Insert your select statement here to.");
        gridBagPaneA.setPreferredSize(new Dimension(640, 480));
        gridBagPaneA.validate();
        setTopComponent(gridBagPaneA);
        setBottomComponent(tabbedPane);
        rowArrayList = new ArrayList<ArrayList<JComponent>>();
        // validateTree must be called while holding the AWT tree lock.
        synchronized (getTreeLock()) {
            validateTree();
        }
    }

    public boolean canSynchronizeContent() {
        boolean rv = false;
        // A text length is never negative, so both length checks always pass and the result
        // depends only on whether a model is set.
        if (model != null && programTextField.getText().length() >= 0
                && idTextField.getText().length() >= 0) {
            rv = true;
        }
        return rv;
    }

    /**
     * Checks run in this order and the first failure throws, so nothing in the model is changed
     * unless every check passes.
     */
    public ProcessModel getContent() throws Exception {
        if (model == null) {
            throw new Exception("No model set yet.");
        }
        if (programTextField.getText().length() == 0) {
            throw new Exception("Program ID was not filled");
        }
        if (idTextField.getText().length() == 0) {
            throw new Exception("Model ID was not filled");
        }
        // matches needs the whole text to be digits: "120" passes, while "12a" and "-5" throw; the
        // length check before it rejects the empty text that the pattern alone would accept.
        if (recordSizeTextField.getText().length() == 0 || !recordSizeTextField.getText().matches("([\\d]*)")) {
            throw new Exception("Size of the record was not filled with a number.");
        }
        model.modelId = idTextField.getText();
        model.options.put("program", programTextField.getText());
        model.options.put("recordSize", recordSizeTextField.getText());
        model.sql = textArea.getText();
        for (ArrayList<JComponent> row : rowArrayList) {
            // The spec is whatever the row's first combo now shows, so if the user picked another
            // field there, that spec receives this row's values.
            ColumnSpec columnSpec = (ColumnSpec) ((JComboBox) row.get(0)).getSelectedItem();
            JComboBox column = (JComboBox) row.get(1);
            // Index -1 means nothing is selected and is stored as an empty string; the blank first
            // entry that loadFieldNames adds also yields an empty string.
            if (column.getSelectedIndex() >= 0) {
                columnSpec.setColumn(column.getSelectedItem().toString());
            } else {
                //was empty
                columnSpec.setColumn("");
            }
            column = (JComboBox) row.get(2);
            if (column.getSelectedIndex() >= 0) {
                columnSpec.setAltColumn(column.getSelectedItem().toString());
            } else {
                //was empty
                columnSpec.setAltColumn("");
            }


            //Set the default value
            JTextField textField = (JTextField) row.get(3);
            columnSpec.setDefaultValue(textField.getText());

            // Keyed by start position; if two rows show the same spec, both rows update that one
            // object and the later row's values stay.
            model.fields.put(columnSpec.getStart(), columnSpec);
        }
        return model;
    }

    public void dorefresh(ETLConnection etlConnection) throws Exception {

        JComboBox dbComboBox = null;
        ArrayList<ArrayList<Object>> result = new ArrayList();

        ArrayList<String> dbFieldNameList = null;

        // Only non-empty fields overwrite the model, so clearing a field keeps the model's earlier
        // value.
        if (programTextField.getText().length() > 0) {
            model.options.put("program", programTextField.getText());
        }
        if (idTextField.getText().length() > 0) {
            model.modelId = idTextField.getText();
        }
        // A width of zero or less leaves the stored record size and the text field unchanged.
        int recordSize = LdrParser.getRecordWidth(model.options.get("program"));
        if (recordSize > 0) {
            model.options.put("recordSize", String.valueOf(recordSize));
            recordSizeTextField.setText(String.valueOf(recordSize));
        }
        if (textArea.getText().length() > 0) {
            model.sql = textArea.getText();
        }
        // The query runs before anything is cleared, so if it throws (for example with no SQL),
        // the existing rows and grid stay as they were.
        dbFieldNameList = loadFieldNames(etlConnection, model.sql);
        gridBagPaneB = new GridBagPane();
        rowArrayList.clear();
        ArrayList<ColumnSpec> dataList = LdrParser.parseLdrColumns(model.options.get("program"));
        //add datalist to the TreeMap
        TreeMap<Integer, ColumnSpec> fields = model.fields;
        // Merges by start position: an existing spec keeps its mapping and only takes the loader's
        // name, a new start adds the loader's spec, and specs whose start the loader no longer
        // lists stay in the model.
        for (ColumnSpec columnSpec : dataList) {
            if (fields.containsKey(columnSpec.getStart())) {
                fields.get(columnSpec.getStart()).setName(columnSpec.getName());
            } else {
                fields.put(columnSpec.getStart(), columnSpec);
            }
        }
        // TreeMap values come in ascending start order, so the rows appear in record order.
        for (ColumnSpec columnSpec : fields.values()) {
            ArrayList<JComponent> row = new ArrayList<JComponent>();
            //first the target record field is shown

            JComboBox columnSpecComboBox = new JComboBox(fields.values().toArray(new ColumnSpec[0]));
            columnSpecComboBox.addFocusListener(this);
            // Every row's first combo offers all specs, with this row's own spec preselected.
            columnSpecComboBox.setSelectedItem(columnSpec);
            row.add(columnSpecComboBox);

            dbComboBox = new JComboBox(dbFieldNameList.toArray(new String[0]));
            dbComboBox.addFocusListener(this);
            // A saved source column takes priority; name matching is used only when none was
            // saved.
            if (columnSpec.getColumn().length() > 0) {
                dbComboBox.setSelectedItem(columnSpec.getColumn());
            } else {
                SortKey sortKey = NameMatcher.match(columnSpec.getName(), dbFieldNameList);
                // A match whose rank is below 3 is preselected: rank 2 selects sortKey.label,
                // while rank 3 or more leaves the combo with no selection.
                if (sortKey.rank < 3) {
                    dbComboBox.setSelectedItem(sortKey.label);
                } else {
                    dbComboBox.setSelectedIndex(-1);
                }
            }
            row.add(dbComboBox);
            //an optional second database field
            dbComboBox = new JComboBox(dbFieldNameList.toArray(new String[0]));
            dbComboBox.addFocusListener(this);
            if (columnSpec.getAltColumn().length() > 0) {
                dbComboBox.setSelectedItem(columnSpec.getAltColumn());
            } else {
                // With no saved alternate column the combo starts unselected, which getContent
                // stores as an empty string.
                dbComboBox.setSelectedIndex(-1);
            }
            row.add(dbComboBox);
            JTextField textField = new JTextField(10);
            textField.addFocusListener(this);
            // The default value is shown only when it is non-empty; here it is not checked for
            // null, unlike in buildETLPanel.
            if (columnSpec.getDefaultValue().length() > 0) {
                textField.setText(columnSpec.getDefaultValue());
            }
            row.add(textField);
            rowArrayList.add(row);
        }

        // The rows are laid out after all of them are built; "nl" starts a new grid line for each
        // row, so each row's four widgets share one line.
        for (ArrayList<JComponent> row : rowArrayList) {
            gridBagPaneB.add(row.get(0), "nl, fill=BOTH, weightx=0.25f, tooltip=Select the target field.");
            gridBagPaneB.add(row.get(1), "fill=BOTH, weightx=0.25f, tooltip=Select the source field.");
            gridBagPaneB.add(row.get(2), "fill=BOTH, weightx=0.25f, tooltip=Select the source field.");
            gridBagPaneB.add(row.get(3), "fill=BOTH, weightx=0.25f, tooltip=Select the constant value.");
        }
        // The new grid takes the place of the old one in tab 0; the old widgets are no longer
        // shown.
        tabbedPane.setComponentAt(0, new JScrollPane(gridBagPaneB));
    }

    /**
     * Keeps the current rows and their target fields, and only replaces the choices in the two
     * database combos with the columns of the current query.
     */
    public void refreshDatabaseFieldNames(ETLConnection etlConnection) throws Exception {
        if (model == null) {
            logger.warning("Could not refresh the database fields when no model was set");
            return;
        }
        if (textArea.getText().length() > 0) {
            // The edited SQL replaces the model's query, as in dorefresh.
            model.sql = textArea.getText();
        }

        // Either failure is only logged and the rows are left as they are; nothing is thrown to
        // the caller.
        if (model.sql == null || model.sql.length() == 0) {
            logger.warning("Could not refresh the database fields when no sql statement was available");
            return;
        }
        ArrayList<String> dbFieldNameList = loadFieldNames(etlConnection, model.sql);
        JComboBox dbComboBox = null;
        //refresh the names of the data fields in the comboboxes.
        for (ArrayList<JComponent> row : rowArrayList) {
            //first the name of the record field is shown
            ColumnSpec columnSpec = ((ColumnSpec) ((JComboBox) row.get(0)).getSelectedItem());

            dbComboBox = (JComboBox) row.get(1);
            // Both combos are emptied before they are refilled, so columns of an earlier query do
            // not remain.
            dbComboBox.removeAllItems();
            dbComboBox = (JComboBox) row.get(2);
            dbComboBox.removeAllItems();
            // Both combos get the same list, including the blank first entry from loadFieldNames.
            for (String text : dbFieldNameList) {
                dbComboBox = (JComboBox) row.get(1);
                dbComboBox.addItem(text);
                dbComboBox = (JComboBox) row.get(2);
                dbComboBox.addItem(text);
            }
            dbComboBox = (JComboBox) row.get(1);
            if (columnSpec.getColumn().length() > 0) {
                dbComboBox.setSelectedItem(columnSpec.getColumn());
            } else if (columnSpec.getDefaultValue().length() == 0) {
                SortKey sortKey = NameMatcher.match(columnSpec.getName(), dbFieldNameList);
                if (sortKey.rank < 3) {
                    dbComboBox.setSelectedItem(sortKey.label);
                } else {
                    dbComboBox.setSelectedIndex(-1);
                }

            } else {
                dbComboBox.setSelectedIndex(-1);
            }
            dbComboBox = (JComboBox) row.get(2);

            // A saved alternate column is selected again; if it is not in the new list,
            // setSelectedItem on a non-editable combo leaves the selection unchanged.
            if (columnSpec.getAltColumn().length() > 0) {
                dbComboBox.setSelectedItem(columnSpec.getAltColumn());
            } else {
                dbComboBox.setSelectedIndex(-1);
            }

        }
        // Only the layout is updated; the grid itself is not replaced here.
        gridBagPaneB.validate();
    }

    /**
     * Shows the model's header values and leaves the Mapping tab empty; the rows of a previously
     * shown model are dropped.
     */
    public void buildETLPanelForNewModel(ProcessModel model) {
        rowArrayList.clear();
        this.model = model;
        idTextField.setText(model.modelId);
        programTextField.setText(model.options.get("program"));
        recordSizeTextField.setText(model.options.get("recordSize"));
        textArea.setText(model.sql);
        // An empty grid in tab 0 matches the cleared row list, so a later removeSelectedField or
        // refreshDatabaseFieldNames finds no stale rows.
        gridBagPaneB = new GridBagPane();
        tabbedPane.setComponentAt(0, new JScrollPane(gridBagPaneB));
    }

    /**
     * Builds the mapping rows only from the saved model, without a database query, so the source
     * combos hold just the saved column and a blank until refreshDatabaseFieldNames or dorefresh
     * fills them.
     */
    public void buildETLPanel(ProcessModel model) {

        gridBagPaneB = new GridBagPane();
        rowArrayList.clear();
        this.model = model;
        idTextField.setText(model.modelId);
        programTextField.setText(model.options.get("program"));
        recordSizeTextField.setText(model.options.get("recordSize"));

        String s = model.sql;
        // A null or empty SQL clears the text area, so the previous model's query is not left in
        // it.
        if (s != null && s.length() > 0) {
            textArea.setText(s);
        } else {
            textArea.setText("");
        }

        TreeMap<Integer, ColumnSpec> fields = model.fields;
        for (ColumnSpec columnSpec : fields.values()) {
            ArrayList<JComponent> row = new ArrayList<JComponent>();

            JComboBox columnSpecComboBox = new JComboBox(fields.values().toArray(new ColumnSpec[0]));
            columnSpecComboBox.addFocusListener(this);
            columnSpecComboBox.setSelectedItem(columnSpec);
            row.add(columnSpecComboBox);
            JComboBox dbComboBox = new JComboBox();
            dbComboBox.addFocusListener(this);
            // With no saved column the combo has no items at all, so getContent sees index -1 and
            // stores an empty string.
            if (columnSpec.getColumn().length() > 0) {
                dbComboBox.addItem(columnSpec.getColumn());
                dbComboBox.addItem("");
                dbComboBox.setSelectedItem(columnSpec.getColumn());
            }
            row.add(dbComboBox);
            dbComboBox = new JComboBox();
            dbComboBox.addFocusListener(this);
            if (columnSpec.getAltColumn().length() > 0) {
                dbComboBox.addItem(columnSpec.getAltColumn());
                dbComboBox.addItem("");
                dbComboBox.setSelectedItem(columnSpec.getAltColumn());
            }
            row.add(dbComboBox);
            JTextField textField = new JTextField(10);
            textField.addFocusListener(this);
            // The default value is checked for null here before its length is read.
            if (columnSpec.getDefaultValue() != null && columnSpec.getDefaultValue().length() > 0) {
                textField.setText(columnSpec.getDefaultValue());
            }
            row.add(textField);
            rowArrayList.add(row);
        }
        for (ArrayList<JComponent> row : rowArrayList) {
            gridBagPaneB.add(row.get(0), "nl, fill=BOTH, weightx=0.25f, tooltip=Select the target field.");
            gridBagPaneB.add(row.get(1), "fill=BOTH, weightx=0.25f, tooltip=Select the source field.");
            gridBagPaneB.add(row.get(2), "fill=BOTH, weightx=0.25f, tooltip=Select the source field.");
            gridBagPaneB.add(row.get(3), "fill=BOTH, weightx=0.25f, tooltip=Select the constant value.");
        }
        tabbedPane.setComponentAt(0, new JScrollPane(gridBagPaneB));
    }

    /**
     * @return the treeNode
     */
    public DefaultMutableTreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * @param treeNode the treeNode to set
     */
    public void setTreeNode(DefaultMutableTreeNode treeNode) {
        this.treeNode = treeNode;
    }

    /**
     * load column names from a sql statement. The sql
     * statement may contain substitutable variables which will be substituted
     * by their values from GlobalVars.getAll. The data is shown in the data
     * table and an explain plan is loaded in the background.
     *
     * @param sql
     * @return the column names of the statement, preceded by an empty entry.
     */
    private ArrayList<String> loadFieldNames(ETLConnection etlConnection, String sql) throws Exception {

        ArrayList<String> fieldNames = new ArrayList<String>();
        // The blank first entry lets the user choose no column; getContent stores choosing it as
        // an empty string.
        fieldNames.add("");

        int nRows;


        if (sql == null || sql.length() <= 0) {
            throw new Exception("There is no query to derive the fieldnames from.");
        }
        // Each global variable replaces its "$" + key placeholder: with key SCHEMA mapped to app,
        // "select * from $SCHEMA.t" becomes "select * from app.t".
        for (Map.Entry<String, String> s : GlobalVars.getAll().entrySet()) {
            sql = sql.replace("$" + s.getKey(), s.getValue());
        }
        // Keeps the substituted query for the background thread below, which can only use an
        // effectively final local.
        String query = sql;
        // DATAROWS must hold an integer string; a missing or non-numeric value makes parseInt
        // throw NumberFormatException before any query runs.
        nRows = Integer.parseInt(GlobalVars.getValue("DATAROWS"));

        Object[][] data;
        data = etlConnection.getResultSetData(sql, nRows, nRows, null);
        // data[0] holds the column headers and data[1] holds the rows, as the two arguments of
        // DefaultTableModel.
        table.setModel(new DefaultTableModel((Object[][]) data[1], data[0]));
        // The headers are added after the blank entry: for headers ID and NAME the result is "",
        // "ID", "NAME".
        for (int j = 0;
                j < data[0].length;
                j++) {
            fieldNames.add(data[0][j].toString());
        }
        // The explain plan runs on its own thread, so this method returns once the sample query is
        // done and the plan appears later.
        Runnable r = new Runnable() {
            @Override
            public final void run() {
                try {
                    Connection cn = null;
                    Statement stmt = null;
                    ResultSet rs = null;

                    try {
                        String dbdriver;
                        cn = etlConnection.getConnection();
                        // The lowercased product name chooses the explain method; for other
                        // databases nothing is run and the explain table keeps its earlier
                        // content.
                        dbdriver = cn.getMetaData().getDatabaseProductName().toLowerCase();
                        if (dbdriver.contains("oracle")) {

                            stmt = cn.createStatement();
                            // Oracle writes the plan to the plan table, and dbms_xplan.display()
                            // reads it back as one text column.
                            stmt.execute("explain plan for " + query);
                            rs = stmt.executeQuery("select plan_table_output from table(dbms_xplan.display())");
                            Object[][] data;
                            data = etlConnection.getResultSetData(rs, -1);
                            explainTable.setModel(new DefaultTableModel((Object[][]) data[1], data[0]));
                        } else if (dbdriver.contains("sybase") || dbdriver.contains("sql server")) {
                            stmt = cn.createStatement();
                            stmt.setFetchSize(1);
                            // With showplan on, the plan is read from the result set's warning
                            // chain, one table row per warning, giving its code, state and
                            // message.
                            stmt.execute("set showplan on");
                            rs = stmt.executeQuery(query);
                            ArrayList<String[]> rows = new ArrayList<String[]>();
                            String[] cols = new String[]{"Error Code", "SQL State", "Message"};
                            SQLWarning w = rs.getWarnings();
                            while (w != null) {
                                rows.add(new String[]{String.valueOf(w.getErrorCode()), w.getSQLState(), w.getLocalizedMessage()});
                                w = w.getNextWarning();
                            }
                            explainTable.setModel(new DefaultTableModel(rows.toArray(new String[0][3]), cols));
                            explainTable.getColumnModel();
                        }

                    } catch (SQLException ex) {
                        // The rethrown SQLException goes to the outer catch, where it is logged
                        // after the finally block has run.
                        throw ex;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException ex) {
                                Logger.getLogger(ETLPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        if (stmt != null) {
                            try {
                                stmt.close();
                            } catch (SQLException ex) {
                                Logger.getLogger(ETLPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                        // The connection is released in the finally block, so it goes back to
                        // etlConnection whether or not the explain succeeded.
                        etlConnection.release(cn);
                    }


                } catch (Exception ex) {
                    // Every failure in the background thread is only logged; the caller of
                    // loadFieldNames never sees it.
                    Logger.getLogger(ETLPanel.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        };
        new Thread(r).start();

        // The list is returned while the explain thread may still be running.
        return fieldNames;
    }

    /**
     * Remove the focused database field
     */
    void removeSelectedField() {
        // The first row that contains the focused widget is removed; if no row contains it (for
        // example nothing has had focus yet), nothing changes.
        for (ArrayList<JComponent> jComponents : rowArrayList) {
            if (jComponents.contains(selectedComponent)) {
                ColumnSpec columnSpec = (ColumnSpec) ((JComboBox) jComponents.get(0)).getSelectedItem();
                // The model entry is removed by the start of the spec that the row's first combo
                // shows now, which may differ from the spec the row was built for.
                model.fields.remove(columnSpec.getStart());
                gridBagPaneB.remove(jComponents.get(0));
                gridBagPaneB.remove(jComponents.get(1));
                gridBagPaneB.remove(jComponents.get(2));
                gridBagPaneB.remove(jComponents.get(3));
                gridBagPaneB.validate();
                rowArrayList.remove(jComponents);
                logger.log(Level.INFO, "field {0} deleted from model.", columnSpec.toString());
                // the list was modified, so the iteration must stop here
                break;
            }
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Every widget that registers this panel as a focus listener is a JComboBox or JTextField,
        // so the cast to JComponent holds for them.
        selectedComponent = (JComponent) e.getComponent();
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    /**
     * @return the rowArrayList
     */
    public ArrayList<ArrayList<JComponent>> getRowArrayList() {
        return rowArrayList;
    }

    /**
     * @param rowArrayList the rowArrayList to set
     */
    public void setRowArrayList(ArrayList<ArrayList<JComponent>> rowArrayList) {
        this.rowArrayList = rowArrayList;
    }

    /**
     * @return the dataFieldList
     */
    public ArrayList<String> getDataFieldList() {
        return dataFieldList;
    }

    /**
     * @param dataFieldList the dataFieldList to set
     */
    public void setDataFieldList(ArrayList<String> dataFieldList) {
        this.dataFieldList = dataFieldList;
    }

    /**
     * @return the idTextField
     */
    public JTextField getIdTextField() {
        return idTextField;
    }

    /**
     * @param idTextField the idTextField to set
     */
    public void setIdTextField(JTextField idTextField) {
        this.idTextField = idTextField;
    }

    /**
     * @return the programTextField
     */
    public JTextField getProgramTextField() {
        return programTextField;
    }

    /**
     * @param programTextField the programTextField to set
     */
    public void setProgramTextField(JTextField programTextField) {
        this.programTextField = programTextField;
    }

    /**
     * @return the recordSizeTextField
     */
    public JTextField getRecordSizeTextField() {
        return recordSizeTextField;
    }

    /**
     * @param recordSizeTextField the recordSizeTextField to set
     */
    public void setRecordSizeTextField(JTextField recordSizeTextField) {
        this.recordSizeTextField = recordSizeTextField;
    }

    /**
     * @return the textArea
     */
    public TextArea getTextArea() {
        return textArea;
    }

    /**
     * @param textArea the textArea to set
     */
    public void setTextArea(TextArea textArea) {
        this.textArea = textArea;
    }

    /**
     * @return the gridBagPaneA
     */
    public GridBagPane getGridBagPaneA() {
        return gridBagPaneA;
    }

    /**
     * @param gridBagPaneA the gridBagPaneA to set
     */
    public void setGridBagPaneA(GridBagPane gridBagPaneA) {
        this.gridBagPaneA = gridBagPaneA;
    }

    /**
     * @return the gridBagPaneB
     */
    public GridBagPane getGridBagPaneB() {
        return gridBagPaneB;
    }

    /**
     * @param gridBagPaneB the gridBagPaneB to set
     */
    public void setGridBagPaneB(GridBagPane gridBagPaneB) {
        this.gridBagPaneB = gridBagPaneB;
    }

    /**
     * @return the model
     */
    public ProcessModel getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(ProcessModel model) {
        this.model = model;
    }

    /**
     * @return the selectedComponent
     */
    public JComponent getSelectedComponent() {
        return selectedComponent;
    }

    /**
     * @param selectedComponent the selectedComponent to set
     */
    public void setSelectedComponent(JComponent selectedComponent) {
        this.selectedComponent = selectedComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only files matching *.ldr are offered, and a cancelled dialog gives null, which leaves
        // the program field unchanged.
        File f = FileUtil.chooseOpenFile(this, null, "Open load file", "*.ldr", "Loader file");
        try {
            if (f != null && f.canRead()) {
                // The field stores the canonical path as a file: URI string, the same program
                // value that dorefresh passes to LdrParser.
                programTextField.setText(f.getCanonicalFile().toURI().toString());
            }
        } catch (IOException ex) {
            Logger.getLogger(ETLPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    void execute() {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
