/*
 * Edits and runs one ETL script task in a vertical split, with a script editor above an output
 * console. setContent loads a task's body into the editor and sets the editor mode from its
 * language property. synchronizeContent, getContent and execute each copy the editor text back
 * into the task's body, so the task sees edits only after one of them runs. execute runs the task
 * against the EtlProcess of the parent tree node, with script output going to the console.
 */
package com.valsalia.ui;

import com.valsalia.etl.EtlProcess;
import com.valsalia.etl.ScriptTask;
import com.valsalia.swingui.OutputConsole;
import com.valsalia.swingui.TextArea;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class ScriptPanel
  extends JSplitPane
{
  /**
   * Starts in groovy mode; setContent changes the mode only when the task names a language.
   */
  private TextArea scriptTextArea = new TextArea("groovy");
  private OutputConsole outputTextArea;
  private ScriptTask etlScript;
  public DefaultMutableTreeNode treeNode = null;
  
  public ScriptPanel(DefaultMutableTreeNode treeNode)
  {
    this.outputTextArea = new OutputConsole();
    this.treeNode = treeNode;
    setDividerSize(2);
    // Gives the script editor about 45% of extra space on resize; the vertical split stacks editor
    // above output.
    setResizeWeight(0.45F);
    setOrientation(JSplitPane.VERTICAL_SPLIT);
    setTopComponent(this.scriptTextArea);
    setBottomComponent(new JScrollPane(this.outputTextArea));
    // validateTree expects the caller to hold the AWT tree lock, so the layout is validated inside
    // it.
    synchronized (getTreeLock())
    {
      validateTree();
    }
  }
  
  public boolean canSynchronizeContent()
  {
    return true;
  }
  
  public void synchronizeContent()
    throws Exception
  {
    // Unlike getContent and execute, this checks for a missing task; those dereference etlScript
    // directly, so setContent must come first.
    if (this.etlScript == null) {
      throw new Exception("No script set yet.");
    }
    this.etlScript.body = this.scriptTextArea.getText();
  }
  
  private static final Logger logger = Logger.getLogger(ScriptPanel.class.getName());
  
  public void dorefresh(Connection connection)
  {
    logger.info("dorefresh: nothing to do for scripts");
  }
  
  public void refreshDatabaseFieldNames(Connection connection)
  {
    logger.info("refreshDatabaseFieldNames: nothing to do for scripts");
  }
  
  public ScriptTask getContent()
  {
    this.etlScript.body = this.scriptTextArea.getBuffer().getText();
    return this.etlScript;
  }
  
  public void setContent(ScriptTask etlScript)
  {
    this.etlScript = etlScript;
    if (etlScript.getProperties().containsKey("language")) {
      this.scriptTextArea.setMode(etlScript.getProperties().get("language"));
    }
    this.scriptTextArea.setText(etlScript.body);
  }
  
  public void execute()
  {
    this.etlScript.body = this.scriptTextArea.getText();
    
    // The panel's tree node must have a parent whose user object is an EtlProcess, or this cast
    // fails.
    final EtlProcess process = (EtlProcess)((DefaultMutableTreeNode)this.treeNode.getParent()).getUserObject();
    ETLApplicationUI.runThreadInDialog(null, new Runnable()
    {
      @Override
      public final void run()
      {
        // Every failure, errors included, is logged and stops here, so nothing propagates out of
        // the run.
        try
        {
          ScriptPanel.this.etlScript.run(process, Logger.getAnonymousLogger(), ScriptPanel.this.outputTextArea.getOut(), ScriptPanel.this.outputTextArea.getErr());
        }
        catch (ScriptException ex)
        {
          Logger.getLogger(ScriptPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (Exception ex)
        {
          Logger.getLogger(ScriptPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (Throwable ex)
        {
          Logger.getLogger(ScriptPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    });
  }
}
