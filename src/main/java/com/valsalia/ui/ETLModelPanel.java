/*
 * A vertical split pane with an editor for an ETL model's source above an editor for its target,
 * each picked by the runtime type of model.source and model.binding. setContent loads the model
 * into both editors, and getContent writes their values back into the same model object.
 */
package com.valsalia.ui;

import com.valsalia.etl.CsvTarget;
import com.valsalia.etl.HtmlSource;
import com.valsalia.etl.SecondaryModel;

import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class ETLModelPanel extends JSplitPane {

    public DefaultMutableTreeNode treeNode;
    public SecondaryModel model;

    // sub-components
    
    public ETLSourcePanel sourcePanel;
    
    public ETLTargetPanel targetPanel;

    /**
     * 
     * @param node the tree node of the model
     * @param model the ETL model to show
     */
    public ETLModelPanel(DefaultMutableTreeNode node, SecondaryModel model) {
        super();
        this.treeNode = node;
        this.model = model;
        
        setOrientation(JSplitPane.VERTICAL_SPLIT);
        
        // set the source panel
        if (model.source instanceof HtmlSource)
            sourcePanel = new HTMLSourcePanel();
        
        if (model.binding instanceof CsvTarget)
           targetPanel = new CSVTargetPanel();
        

        // set the new panels
        setTopComponent(sourcePanel);
        setBottomComponent(targetPanel);
        
        setContent(model);
    }

    public SecondaryModel getContent() 
    {
        // The model passed to the constructor is changed in place and returned, so callers holding
        // it see the edits.
        model.source = sourcePanel.getContent();
        model.binding = targetPanel.getContent();
        return model;
    }

    public void setContent(SecondaryModel m) 
    {
        sourcePanel.setContent(m.source);
        targetPanel.setContent(m.binding);
    }

    void execute() {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
