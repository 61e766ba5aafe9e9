/*
 * Main window of an ETL designer: a tree of processes, config groups, models and scripts on the
 * left and editor tabs on the right, driven by the menu and tool bar built in initMenuBar and
 * initToolBar, with this frame registered as their dispatch target. Three pieces of state belong
 * together: the parsed XML control document, the ETLProcessList built from it, and the tree model
 * taken from that list; every open replaces all three and clears the tabs. Saving pulls tab
 * content back into the tree nodes, then writeMapToXML merges the in-memory processes into the
 * document before writing it. Deleting removes an item from its owning map, from the document and
 * from the tree. The Recent menu is rebuilt from the settings after each open or save.
 */
package com.valsalia.ui;

import com.valsalia.etl.ETLProcessList;
import com.valsalia.etl.CsvTarget;
import com.valsalia.etl.ConfigGroup;
import com.valsalia.etl.EtlProcess;
import com.valsalia.etl.EtlRunner;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.HtmlSource;
import com.valsalia.etl.LoggerHolder;
import com.valsalia.etl.ProcessModel;
import com.valsalia.etl.ScriptTask;
import com.valsalia.etl.SecondaryModel;
import com.valsalia.etl.SqlFormatter;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.licensing.LicenseManager;
import com.valsalia.swingui.AboutDialog;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.FileUtil;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.InputDialog;
import com.valsalia.swingui.MenuBar;
import com.valsalia.swingui.MessageDialog;
import com.valsalia.swingui.SwingAppFrame;
import com.valsalia.swingui.ToolBar;
import com.valsalia.util.DataMappingReader;
import com.valsalia.util.Settings;
import com.valsalia.util.SettingsEditor;
import com.valsalia.util.ThreadList;
import com.zcage.log.ColorPane;
import com.zcage.log.ColorPaneHandler;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.http.client.ClientProtocolException;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMElement;

/**
 * Listens to its own tabbed pane for tab changes and to the tree for selection changes; the
 * handlers themselves are the public methods below, reached through the menu and tool bar dispatch
 * set up in the constructor.
 */
public class ETLApplicationUI extends SwingAppFrame implements ChangeListener, TreeSelectionListener {

  private JSplitPane splitPane;
  private ETLTree tree;
  private JTabbedPane tabbedPane;
  /**
   * Parsed control file. It stays null until one of the doopen variants succeeds, which is why
   * dosave checks it before doing anything.
   */
  private Document document;
  /**
   * In-memory processes built from document; the tree model comes from it, and writeMapToXML
   * copies it back into document.
   */
  private ETLProcessList processList=null;

  /**
   * Writes the settings, including the recent-files list, before the inherited close handling
   * runs, so that closing the window keeps them just as exit() does.
   */
  @Override
  public void windowClosing(WindowEvent e) {
    Settings.getInstance().writeToFile();
    super.windowClosing(e);
  }

  /**
   * The superclass is given the title and an 800 by 600 size, and this object is registered as the
   * target for menu and tool bar actions. The Recent menu sits at index 4 of the names in
   * initMenuBar and starts empty, so it is cleared and filled from the stored list here.
   */
  public ETLApplicationUI() {
    super("acme-ETL Tools", 800, 600);
    setDispatchedObjects(this);
    JMenu openRecentMenu;
    (openRecentMenu = menuBar.getMenu(4)).removeAll();
    for (String recentFile : Settings.getRecentFilesList()) {
      openRecentMenu.add(new JMenuItem(recentFile)).addActionListener(openRecentListener);
    }
  }

  /**
   * Sets up the main pane. The tree is wrapped in a scroll pane and the tabs listen to this frame.
   * A resize weight of 0.20 gives the tree 20 percent of any extra width. The split pane goes into
   * the inherited centerComponent field. The welcome title gets " Version x" only when the
   * build.version.tag system property is set.
   */
  @Override
  public void initUIPane() {

    /* 建立左右分割窗格 */

    tree = new ETLTree(this);
    tree.addTreeSelectionListener(this);
    JScrollPane treePane = new JScrollPane(tree);
    tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    tabbedPane.addChangeListener(this);

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, tabbedPane);
    splitPane.setDividerSize(2);
    splitPane.setResizeWeight(0.20F);

    centerComponent = splitPane;

    /* 显示欢迎信息 */

    String distribution = System.getProperty("build.version.tag");
    MessageDialog dialog =
        MessageDialog.getInstance(
            "acme-ETL Tools" + (distribution == null ? "" : " Version " + distribution),
            "Welcome to the ETL program.");
    dialog.show("Open an existing configuration file in order to run the ETL process.");
  }

  /**
   * menuitemnames is parallel to menunames: row i holds the items of menu i. The Recent row is
   * null because its items are added at runtime through menuBar.getMenu(4), so Recent must stay at
   * index 4 if menus are reordered.
   */
  @Override
  public void initMenuBar() {
    // 菜单项内容及动作
    String[] menunames = {"File", "Process", "Record", "Database", "Recent", "Look and Feel",
        "Help"};
    String[][] menuitemnames =
        {
          {"new", "open", "save", "delete", "export", "--", "preferences", "exit"},
          { "exec", "stop"},
          {"import", "refresh", "remove", "redo", "format", "passwordhash"},
          {"db_config", "db_browse", "db_query"}, 
          null,
          {"fullscreen", "normalscreen", "--", "laf_system", "laf_gtk", "laf_windows", "laf_motif",
              "laf_nimbus"}, {"about", "changelog"}
        };
    menuBar = new MenuBar(this, menunames, menuitemnames);
  }

  /**
   * The tool bar names reuse the action names of the menu items, plus addCanvas and removeCanvas,
   * which have no menu entry.
   */
  @Override
  public void initToolBar() {
    // 工具条
    String[] toolnames =
        { "exit", "new", "open", "save", "export", "delete", "addCanvas",  "removeCanvas", "--", "refresh", "remove",
            "redo", "exec", "stop"  };

    toolBar = new ToolBar(toolnames, this);
  }

  /**
   * Uses the same "ETLTools" settings name that main passes to Settings.getInstance.
   */
  public void preferences() {
    new SettingsEditor(getFrame(), "ETLTools").setVisible(true);
  }

  /**
   * Loads an already parsed document; unlike the file-based variants it leaves the frame title and
   * the recent-files list unchanged.
   */
  public void doopen(Document doc) {
    tabbedPane.removeAll();
    this.document = doc;
    this.processList= new ETLProcessList(this.document);
    tree.setModel(processList.getDefaultTreeModel());
  }
  
  /**
   * Before closing the selected tab, its edited content is stored back as the user object of the
   * tree node the panel was opened for, so the edits survive in memory and are written on the next
   * save. An exception from ETLPanel.getContent is only logged, and the tab is removed anyway.
   */
  public void removeCanvas() {
    if(tabbedPane.getSelectedComponent() instanceof ETLPanel){
      ETLPanel panel = (ETLPanel) tabbedPane.getSelectedComponent();
      try {
        panel.treeNode.setUserObject(panel.getContent());
      } catch (Exception ex) {
        Logger.getLogger(ETLApplicationUI.class.getName()).log(Level.SEVERE, null, ex);
      }
    }else if(tabbedPane.getSelectedComponent() instanceof ETLModelPanel){
      ETLModelPanel panel = (ETLModelPanel) tabbedPane.getSelectedComponent();
      panel.treeNode.setUserObject(panel.getContent());
    }else if(tabbedPane.getSelectedComponent() instanceof ScriptPanel){
      ScriptPanel panel = (ScriptPanel) tabbedPane.getSelectedComponent();
      panel.treeNode.setUserObject(panel.getContent());
    }
    
    tabbedPane.remove(tabbedPane.getSelectedComponent());
  }

  /** Opens the editor tab for the selected tree node, as a double-click on it does. */
  public void addCanvas() {
    // The selected node's user object decides the editor: ScriptTask goes to the script editor and
    // everything else to the model editor. A selection is required.
    Object owner = ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
    if (owner instanceof ScriptTask) tree.editScript(owner); else tree.editModel(owner);
  }
  
  /**
   * The tabs are cleared before the file dialog appears, so cancelling still closes every open
   * editor. The document field is assigned only after readXml succeeds, so on a read or parse
   * error the previous document and tree remain.
   */
  public void doopen() {
    tabbedPane.removeAll();
    String[] fnFilter = { "XML files", "*.xml" };
    File selectedFile = FileUtil.chooseOpenFile(getFrame(), null, "Open ETL control file", fnFilter);
    if (selectedFile == null) return;
    try {
      document = DataMappingReader.readXml(new FileInputStream(selectedFile));
      processList= new ETLProcessList(document);
      tree.setModel(processList.getDefaultTreeModel());
      getFrame().setTitle(selectedFile.getCanonicalPath());
      JMenu openRecentMenu;
      (openRecentMenu = menuBar.getMenu(4)).removeAll();
      // Settings.addRecentFile returns the updated list, which is used to rebuild the Recent menu
      // items.
      for (String recentFile : Settings.addRecentFile(selectedFile.getAbsolutePath())) {
        openRecentMenu.add(new JMenuItem(recentFile)).addActionListener(openRecentListener);
      }
    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (DocumentException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    }
  }

  /**
   * A JMenuItem's default action command is its label, and the Recent items are labelled with file
   * paths, so the command is the path to open.
   */
  private final ActionListener openRecentListener = new ActionListener() {
    @Override
    public final void actionPerformed(ActionEvent e) {
      doopen(e.getActionCommand());
    }
  };

  /**
   * Same steps as the chooser-based doopen, but for a path given by a Recent menu item. An
   * unreadable file is skipped without a message, though the tabs are already cleared.
   */
  public void doopen(String settingsFileName) {
    tabbedPane.removeAll();
    File selectedFile = new File(settingsFileName);
    if (selectedFile.canRead()) try {
      document = DataMappingReader.readXml(new FileInputStream(selectedFile));
      processList= new ETLProcessList(document);
      tree.setModel(processList.getDefaultTreeModel());
      getFrame().setTitle(selectedFile.getCanonicalPath());
      JMenu openRecentMenu;
      (openRecentMenu = menuBar.getMenu(4)).removeAll();
      for (String recentFile : Settings.addRecentFile(selectedFile.getAbsolutePath())) {
        openRecentMenu.add(new JMenuItem(recentFile)).addActionListener(openRecentListener);
      }
    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (DocumentException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    }
  }

  /**
   * Saves the settings, then disposes the frame and ends the JVM with status 0.
   */
  @Override
  public void exit() {
    Settings.getInstance().writeToFile();
    getFrame().dispose();
    System.exit(0);
  }

  /**
   * Branches on the selected node's user object. With no selection or a null object it opens the
   * import dialog. On an EtlProcess it adds a named script. On a ConfigGroup it asks
   * ETLModelDialog: any choice other than 0 adds an HtmlSource-to-CsvTarget SecondaryModel keyed
   * by its uuid, and 0 adds a named ProcessModel. On a ProcessModel it opens another tab for that
   * model.
   */
  public void donew() {
    TreePath path;
    if ((path = tree.getSelectionPath()) != null) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
      if (node.getUserObject() == null) {
        doImport();
      } else if (node.getUserObject() instanceof EtlProcess) {
        // 插入新脚本
        InputDialog id = new InputDialog(getFrame(), "key in the unqiue script name please");
        String scriptName = null;
        // An empty name ends the action without adding anything.
        if ((scriptName = id.getText()).length() > 0) {
          EtlProcess process = (EtlProcess) node.getUserObject();
          ScriptTask scriptTask = new ScriptTask(scriptName, "//set the script's language in the options\n//and enter your code then");
          DefaultMutableTreeNode scriptNode = new DefaultMutableTreeNode(scriptTask);
          // node.add appends the child, and insertNodeInto then re-inserts it at index 0.
          // DefaultMutableTreeNode.insert first removes a child from its current parent, so the
          // script ends up once, first in the list, and the tree model fires the insertion event
          // the view needs.
          node.add(scriptNode);
          ((DefaultTreeModel) tree.getModel()).insertNodeInto(scriptNode, node, 0);
          tree.setSelectionPath(path.pathByAddingChild(scriptNode));
          //建立脚本页面
          ScriptPanel scriptPanel = new ScriptPanel(scriptNode);
          scriptPanel.setContent(scriptTask);
          tabbedPane.addTab(scriptName, scriptPanel);
          tabbedPane.setSelectedComponent(scriptPanel);
          
          //将该脚本记录在内存中
          process.scripts.put(scriptName, scriptTask);
        }
      } else if (node.getUserObject() instanceof ConfigGroup) {
        int answer = new ETLModelDialog(null).getChoice();
        if(answer != 0){
          ConfigGroup configGroup = (ConfigGroup) node.getUserObject();
          DefaultMutableTreeNode processRootNode = (DefaultMutableTreeNode) node.getParent();
          processRootNode.getUserObject();
          SecondaryModel model = new SecondaryModel();
          
          model.source=new HtmlSource();
          model.binding=new CsvTarget();
          
          // Secondary models are keyed by uuid in entries, and the tab is titled with that uuid,
          // since these models have no user-given name.
          configGroup.entries.put(model.uuid, model);
          DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(model);
          node.add(modelNode);
          ((DefaultTreeModel) tree.getModel()).insertNodeInto(modelNode, node, 0);
          tree.setSelectionPath(path.pathByAddingChild(modelNode));
          //建立模型页面
          ETLModelPanel modelPanel = new ETLModelPanel(modelNode, model);
          tabbedPane.addTab(model.uuid, modelPanel);
          tabbedPane.setSelectedComponent(modelPanel);
        }else{
          InputDialog id = new InputDialog(getFrame(), "key in the model name");
          String modelName = null;
          if ((modelName = id.getText()).length() > 0) {
            ConfigGroup configGroup = (ConfigGroup) node.getUserObject();
            DefaultMutableTreeNode processRootNode = (DefaultMutableTreeNode) node.getParent();
            // A group node's parent is always the process node in this tree, so its user object is
            // cast to EtlProcess to get the process name.
            EtlProcess etlProc = (EtlProcess)processRootNode.getUserObject();
            String processName = etlProc.name;
            String groupName = configGroup.name;
            //将新主数据映射添加到所选项目中
            ProcessModel pm = new ProcessModel(processName, modelName, document);
            configGroup.subGroups.put(pm.modelId, pm);
            DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(pm);
            node.add(modelNode);
            ((DefaultTreeModel) tree.getModel()).insertNodeInto(modelNode, node, 0);
            tree.setSelectionPath(path.pathByAddingChild(modelNode));
            //建立模型页面
            ETLPanel etlPanel = new ETLPanel(modelNode);
            etlPanel.buildETLPanelForNewModel(pm);
            tabbedPane.addTab(modelName, etlPanel);
            tabbedPane.setSelectedComponent(etlPanel);
          }  
        }
      } else if (node.getUserObject() instanceof ProcessModel) {
        // Opens another tab for an existing model, titled with its modelId.
        ProcessModel pm = (ProcessModel) node.getUserObject();
        // 打开该模型页面
        ETLPanel etlPanel = new ETLPanel(node);
        etlPanel.buildETLPanel(pm);
        tabbedPane.addTab(pm.modelId, etlPanel);
        tabbedPane.setSelectedComponent(etlPanel);
      }
    } else {
      doImport();
    }
  }

  /**
   * Every open tab has to push its content back before the document is rebuilt. ETLPanel content
   * is read only when the panel has a model and reports that it can synchronize; model and script
   * panels replace their tree node's user object.
   */
  public void dosave() {
    if (document == null) {
      logger.info("No document loaded. Please open a document first.");
      return;
    }
    //there may be unsaved content panel data
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      if(tabbedPane.getComponentAt(i) instanceof ETLPanel){
        ETLPanel etlPane=((ETLPanel) tabbedPane.getComponentAt(i));      
        if (etlPane.getModel() != null
                //所选页面可同步内容
                && etlPane.canSynchronizeContent()) {
          try {
            etlPane.getContent();
          } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            ErrorDialog.show(getFrame(), ex);
          }
        }
      } else if (tabbedPane.getComponentAt(i) instanceof ETLModelPanel) {
        ETLModelPanel modelPanel = (ETLModelPanel) tabbedPane.getComponentAt(i);
        modelPanel.treeNode.setUserObject(modelPanel.getContent());
      } else if (tabbedPane.getComponentAt(i) instanceof ScriptPanel) {
          ScriptPanel scriptPanel = (ScriptPanel) tabbedPane.getComponentAt(i);
          scriptPanel.treeNode.setUserObject(scriptPanel.getContent());
        }
    }
    
    //save document to specified file
    String[] fnFilter = { "XML files", "*.xml" };
    // chooseSaveFile can return null. writeMapToXML is still called with null, so cancelling
    // merges the tree into the document in memory but writes no file, and then returns before the
    // title and the Recent menu change.
    File targetFile = FileUtil.chooseSaveFile(getFrame(), null, "Save ETL control file", fnFilter);
      
    // 保存文档：
    writeMapToXML( targetFile, document, processList );  

    if (targetFile == null) {
      return;
    }

    JMenu openRecentMenu;
    (openRecentMenu = menuBar.getMenu(4)).removeAll();
    for (String recentFile : Settings.addRecentFile(targetFile.getAbsolutePath())) {
      openRecentMenu.add(new JMenuItem(recentFile)).addActionListener(openRecentListener);
    }
    try {
      getFrame().setTitle(targetFile.getCanonicalPath());
    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Merges processList into the document root. For each process it finds the process element whose
   * id equals the process name, or appends a new one. Options are matched by id: an existing one
   * gets its value replaced, a missing one is added. For example, connection=db1 becomes option
   * id="connection" value="db1". Groups and scripts serialize themselves through writeTo on the
   * process element.
   */
  public static void writeMapToXML( final File selectedFile, final Document document, final ETLProcessList processList ) {
    Element docElm = document.getRootElement();
    /*
     * Save the tree content back into the XML doc
     */
    for (EtlProcess etlProcess : processList.values()) {
      // Create the process element if missing.
      Element mainProcess;
      if( ( mainProcess = (Element)docElm.selectSingleNode( "process[@id='" + etlProcess.name + "']" ) ) == null ){
        mainProcess = new DOMElement("process");
        mainProcess.addAttribute("id", etlProcess.name); 
        docElm.add(mainProcess);
      }
      //add options
      for(Map.Entry<String,String> option : etlProcess.properties.entrySet()){
        Element optionElement;
        if( ( optionElement = (Element)mainProcess.selectSingleNode( "option[@id='" + option.getKey() + "']" ) ) == null ){
          optionElement = new DOMElement("option");
          optionElement.addAttribute("id", option.getKey());
          optionElement.addAttribute("value", option.getValue()); 
          mainProcess.add(optionElement);      
        }else{
          optionElement.setAttributeValue("value", option.getValue());
        }
      }
      //add groups
      for (ConfigGroup group : etlProcess.models.values()) {
        group.writeTo(mainProcess);
      }
      //add script 
      for (ScriptTask script : etlProcess.scripts.values()) {
        script.writeTo(mainProcess);
      }
    }

    // The file is written only when a target was chosen; otherwise the merge stays in memory.
    if (selectedFile != null) {
      DataMappingReader.writeXml(document, selectedFile);
    }    
  }

  /**
   * Works only when a ProcessModel node is selected; its grandparent node is the process whose
   * "connection" property names the entry in ETLConnectionMap. The selected tab is assumed to be
   * that model's ETLPanel. With no such connection it shows an error and stops.
   */
  public void dorefresh() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
    if (node.getUserObject() instanceof ProcessModel) {
      ProcessModel model = (ProcessModel) node.getUserObject();
      DefaultMutableTreeNode processNode = (DefaultMutableTreeNode) node.getParent().getParent();
      EtlProcess process = (EtlProcess)processNode.getUserObject();
      ETLPanel etlPanel = (ETLPanel)tabbedPane.getSelectedComponent();
      ETLConnection conn = ETLConnectionMap.get(process.getProperty("connection"));
      if(conn==null){
        ErrorDialog.show(getFrame(), new Exception("no connection selected yet!"));
        return;
      }
      try {
        etlPanel.dorefresh(conn);
      } catch (Exception ex) {
        Logger.getLogger(ETLApplicationUI.class.getName()).log(Level.SEVERE, null, ex);
        ErrorDialog.show(getFrame(), ex);
      }
    }
  }
  
  /**
   * Same lookup as dorefresh, but asks the panel only to reload the database field names through
   * the connection.
   */
  public void doredo() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
    if (node.getUserObject() instanceof ProcessModel) {
      ProcessModel model = (ProcessModel) node.getUserObject();
      DefaultMutableTreeNode processNode = (DefaultMutableTreeNode) node.getParent().getParent();
      EtlProcess process = (EtlProcess)processNode.getUserObject();
      ETLPanel etlPanel = (ETLPanel)tabbedPane.getSelectedComponent();
      ETLConnection conn = ETLConnectionMap.get(process.getProperty("connection"));
      if(conn==null){
        ErrorDialog.show(getFrame(), new Exception("no connection selected yet!"));
        return;
      }
      try {
        etlPanel.refreshDatabaseFieldNames(conn);
      } catch (Exception ex) {
        Logger.getLogger(ETLApplicationUI.class.getName()).log(Level.SEVERE, null, ex);
        ErrorDialog.show(getFrame(), ex);
      }
    }
  }
  
  /** Removes the focused mapping row from the model shown in the selected tab. */
  public void doremove() {
    if (tabbedPane.getSelectedComponent() instanceof ETLPanel) ((ETLPanel) tabbedPane.getSelectedComponent()).removeSelectedField();
  }

  /**
   * Reformats the SQL text of the selected ETLPanel, with the dialect taken from the connection
   * URL of the owning process.
   */
  public void doformat() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
    if (node.getUserObject() instanceof ProcessModel) try{
      ETLPanel etlPanel = (ETLPanel)tabbedPane.getSelectedComponent();

      EtlProcess process = (EtlProcess)( (DefaultMutableTreeNode) node.getParent().getParent() ).getUserObject();
      
      String dburl=null;
      String connName = process.properties.get("connection");
      ETLConnection conn;
      // Without a known connection dburl stays null, and the dialect falls back to "generic".
      if( ETLConnectionMap.containsKey(connName) ){
        conn = ETLConnectionMap.get(connName);
        dburl = conn.url;
      }
      //pick the SQL dialect from the connection URL, "generic" otherwise
      String dialect = "generic";
      // The first substring that matches wins, checked in this order on the lowercased URL. For
      // example, "jdbc:oracle:thin:@h:1521:x" gives "oracle", and a URL containing "sybase" gives
      // "mssql" before any later test runs.
      if(dburl!=null && dburl.length()>0 ){
        dburl = dburl.toLowerCase(); 
        if( dburl.contains("sybase") ){
          dialect="mssql";
        }else if( dburl.contains("as400")){
          dialect="db2";
        }else if( dburl.contains("oracle")){
          dialect="oracle";
        }else if( dburl.contains("sqlserver")){
          dialect="mssql";
        }else if( dburl.contains("mysql")){
          dialect="mysql";
        }  
      }

      String updatedText = SqlFormatter.formatSql(etlPanel.getTextArea().getText(), dialect);

      etlPanel.getTextArea().setText(updatedText);
      
    } catch (UnsupportedEncodingException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (ClientProtocolException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (IOException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (DocumentException ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    } catch (Exception ex) {
      logger.log(Level.SEVERE, null, ex);
      ErrorDialog.show(getFrame(), ex);
    }
  }

  /**
   * Branches on the selected node's type. It closes the tabs showing the item, removes the item
   * from its owning map and its element from the document, then removes the tree node and selects
   * the parent. Models hang under a group, and a group under a process; scripts hang directly
   * under a process.
   */
  public void dodelete() {
    TreePath path;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) (path = tree.getSelectionPath()).getLastPathComponent();
    if (node.getUserObject() instanceof ProcessModel) {
      ProcessModel model = (ProcessModel) node.getUserObject();
      ConfigGroup group = (ConfigGroup)( (DefaultMutableTreeNode) node.getParent() ).getUserObject();
      EtlProcess etlProc = (EtlProcess)( (DefaultMutableTreeNode) node.getParent().getParent() ).getUserObject();
      //close the tabs showing this model
      for (int i = tabbedPane.getTabCount(); i > 0; i--) {
        if (tabbedPane.getComponentAt(i - 1) instanceof ETLPanel) {
          ETLPanel etlPanel = (ETLPanel) tabbedPane.getComponentAt(i - 1);
          if (etlPanel.getModel().equals(model)) {
            tabbedPane.remove(etlPanel);
          }
        }
      }
      group.subGroups.remove(model.modelId);
      // The model element is removed only when both the group element and the model element exist,
      // so a model that was never saved is dropped only from memory.
      Element groupElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/group[@id='" + group.name + "']" );
      Element modelElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/group[@id='" + group.name + "']" 
              + "/model[@id='" + model.modelId + "']"
      );
      if (groupElement != null && modelElement != null) {
        groupElement.remove(modelElement);
      }
    } else if (node.getUserObject() instanceof SecondaryModel) {
      SecondaryModel model = (SecondaryModel) node.getUserObject();
      ConfigGroup group = (ConfigGroup)( (DefaultMutableTreeNode) node.getParent() ).getUserObject();
      EtlProcess etlProc = (EtlProcess)( (DefaultMutableTreeNode) node.getParent().getParent() ).getUserObject();
      //close the tabs showing this model
      for (int i = tabbedPane.getTabCount(); i > 0; i--) {
        if (tabbedPane.getComponentAt(i - 1) instanceof ETLModelPanel) {
          ETLModelPanel modelPanel = (ETLModelPanel) tabbedPane.getComponentAt(i - 1);
          if (modelPanel.getContent().equals(model)) {
            tabbedPane.remove(modelPanel);
          }
        }
      }
      group.entries.remove(model.uuid);
      Element groupElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/group[@id='" + group.name + "']" );
      // Secondary models are stored as model2 elements, found by uuid rather than by name.
      Element modelElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/group[@id='" + group.name + "']" 
              + "/model2[@id='" + model.uuid + "']"
      );
      if (groupElement != null && modelElement != null) {
        groupElement.remove(modelElement);
      }
    } else if (node.getUserObject() instanceof ScriptTask ) {
      ScriptTask script = (ScriptTask) node.getUserObject();
      EtlProcess etlProc = (EtlProcess)( (DefaultMutableTreeNode) node.getParent() ).getUserObject();
      //close the tabs showing this script
      for (int i = tabbedPane.getTabCount(); i > 0; i--) {
        if (tabbedPane.getComponentAt(i - 1) instanceof ScriptPanel) {
          ScriptPanel scriptPanel = (ScriptPanel) tabbedPane.getComponentAt(i - 1);
          if (scriptPanel.getContent().equals(script)) {
            tabbedPane.remove(scriptPanel);
          }
        }
      }
      Element scriptElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/script[@id='" + script.name + "']" );
      if (scriptElement != null) {
        scriptElement.detach();
      }
      // Script tabs are matched with equals against the script object, and the map entry is
      // removed by the script name used as key in donew.
      etlProc.scripts.remove(script.name);
    } else if (node.getUserObject() instanceof ConfigGroup) {
      ConfigGroup group = (ConfigGroup) node.getUserObject();
      EtlProcess etlProc = (EtlProcess)( (DefaultMutableTreeNode) node.getParent() ).getUserObject();
      Element groupElement = (Element) document.selectSingleNode( "/root/process[@id='" + etlProc.name + "']" + "/group[@id='" + group.name + "']" );
      if (groupElement != null) {
        groupElement.detach();
      }
      // Groups are keyed by name in the process's models map.
      etlProc.models.remove(group.name);
    } else if (node.getUserObject() instanceof EtlProcess ) {
      EtlProcess process = (EtlProcess) node.getUserObject();
      Element processElement = (Element) document.selectSingleNode( "/root/process[@id='" + process.name + "']" );
      if (processElement != null) {
        processElement.detach();
      }
      processList.remove(process.name);
    }
    ((DefaultTreeModel) tree.getModel()).removeNodeFromParent(node);
    tree.setSelectionPath(path.getParentPath());
    tree.revalidate();
  }

  public void doabout() {
    new AboutDialog(getFrame(), "Acme-ETLTools");
  }
  
  /**
   * Runs the task on a new thread while a modal dialog shows every root-logger record in a colored
   * pane. The handler is added to the root logger and removed only by the close button, and
   * DO_NOTHING_ON_CLOSE makes that button the only way out. The thread is started just before
   * setVisible, which blocks until the dialog closes because it is modal, so the method returns a
   * disposed dialog.
   */
  public static JDialog runThreadInDialog(Frame frame, final Runnable runnable){
    Thread runningThread = new Thread(runnable);
    ColorPane textPane = new ColorPane();
    final ColorPaneHandler handler = new ColorPaneHandler();
    // setColorPane is called on the class rather than on handler, so the pane is set statically
    // and a second dialog would take over the output target.
    ColorPaneHandler.setColorPane(textPane);
    handler.setLevel(Level.ALL);
    Logger.getLogger("").addHandler(handler);

    final JDialog dialog = new JDialog(frame);
    dialog.setLayout(new BorderLayout(2, 2));
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.setTitle("close");
    dialog.setSize(new Dimension(480, 320));
    // The leading slash makes the resource path absolute on the classpath, so the class used to
    // load it does not change which file is found.
    ImageIcon logoImage = new ImageIcon(LoggerHolder.class.getResource("/com/valsalia/swingui/logo.png"));
    dialog.add(new JLabel(logoImage), "North");

    JButton closeButton = new JButton("close");
    closeButton.setToolTipText("Close this message dialog.");
    closeButton.setEnabled(true);
    closeButton.addActionListener(new ActionListener() {
      @Override
      public final void actionPerformed(final ActionEvent e) {
        // Closing interrupts a task that is still running, but only a task that checks the
        // interrupt flag stops.
        if(runningThread.isAlive()){
          runningThread.interrupt();
        }
        dialog.dispose();
        Logger.getLogger("").removeHandler(handler);
      }
    });
    dialog.add(new JScrollPane(textPane), "Center");
    JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 24, 6));
    buttonPane.add(closeButton);
    dialog.add(buttonPane, "South");
    dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Toolkit toolkit;
    // Centers the dialog. On a 1920-wide screen the x position is (1920 - 480) / 2 = 720.
    dialog.setLocation(((toolkit = Toolkit.getDefaultToolkit()).getScreenSize().width - dialog.getWidth()) / 2, (toolkit.getScreenSize().height - dialog.getHeight()) / 2);
    dialog.setModal(true);
    runningThread.start();
    dialog.setVisible(true);    
    return dialog;
  }

  /**
   * A selected EtlProcess node runs the whole process with its dependencies in the log dialog.
   * Otherwise the selected tab's type decides, so an open editor takes precedence over a selected
   * SecondaryModel node. Only when no editor tab matches does a SecondaryModel node stream its
   * source rows to standard output.
   */
  public void doexec() {
    final DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
    if (lastPathComponent.getUserObject() instanceof EtlProcess ) {
      runThreadInDialog(null, new Runnable() {

        @Override
        public void run() {
          EtlProcess process = (EtlProcess) lastPathComponent.getUserObject();
          EtlRunner runner = new EtlRunner(process);
          try {
            runner.executeWithDependencies();
          } catch (Exception ex) {
            Logger.getLogger(ETLApplicationUI.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      }
      );
    }else if (tabbedPane.getSelectedComponent() instanceof ScriptPanel) {
      ((ScriptPanel) tabbedPane.getSelectedComponent()).execute();
    }else if (tabbedPane.getSelectedComponent() instanceof ETLModelPanel) {
      ((ETLModelPanel) tabbedPane.getSelectedComponent()).execute();
    }else if (tabbedPane.getSelectedComponent() instanceof ETLPanel) {
      ((ETLPanel) tabbedPane.getSelectedComponent()).execute();
    }else if (lastPathComponent.getUserObject() instanceof SecondaryModel ) {
      SecondaryModel model = (SecondaryModel) (lastPathComponent.getUserObject());
      model.source.open();
      // Rows are read and printed for as long as the source reports that it is started.
      while(model.source.isStarted()){
        System.out.println( HtmlSource.formatRow(model.source.next()) );      
      }
    }else{
      lastPathComponent.getUserObject();
    }
  }

  /**
   * Transforms the current document with the bundled report_1.xsl stylesheet into the chosen HTML
   * file; nothing happens if the dialog is cancelled.
   */
  public void doexport() {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileNameExtensionFilter("Hypertext documents", "html", "htm"));
    fc.setDialogTitle("Save documentation on the ETL Model");
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);
    if( fc.showSaveDialog(getFrame()  ) == JFileChooser.APPROVE_OPTION ){
      DataMappingReader.transformXml(document, getClass().getResource("/com/valsalia/ui/report_1.xsl").toString() , fc.getSelectedFile().getAbsolutePath());      
    }
  }

  public void dostop() {
    logger.info("stop running process");
  }

  // 事件监听
  @Override
  public void stateChanged(ChangeEvent e) {
    if (e.getSource().equals(tabbedPane) && tabbedPane.getTabCount() > 0) {
      if( tabbedPane.getSelectedComponent() instanceof ETLPanel ){
        DefaultMutableTreeNode node = ((ETLPanel) tabbedPane.getSelectedComponent()).getTreeNode();
        if(node!=null){
          TreeNode[] p = node.getPath();
          TreePath newPath = new TreePath(p);
        }
      }
    }
  }

  public JSplitPane getSplitPane() {
    return splitPane;
  }

  public ETLTree getTree() {
    return tree;
  }

  public JTabbedPane getTabbedPane() {
    return tabbedPane;
  }

  public Document getDocument() {
    return document;
  }

  public ThreadList getThreadArrayList() {
    return null;
  }
  
  public ETLProcessList getEtlProcessList() {
    return processList;
  }

  @Override
  public void valueChanged(TreeSelectionEvent e) {
  }

  public void doImport() {
    new LdrBuilderDialog(this);
  }

  /**
   * The FileChooserUI key set in UIManager affects only file choosers created after this call.
   */
  @Override
  public void laf_gtk() {
    initLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
    UIManager.put("FileChooserUI", "eu.kostia.gtkjfilechooser.ui.GtkFileChooserUI");
  }
  
  public void db_config() {
    new DatabaseMapDialog(getFrame());
  }
  
  public void db_browse() {
    new DatabaseBrowserDialog(getFrame());
  }

  public void db_query() {
    MessageDialog.getInstance().showClean("Not implemented yet, sorry!");
  }


  /**
   * Starts the designer: reads the settings and the connections (-c FILE, else the standard
   * connections.xml), sets the global defaults and opens the window.
   */
  public static void main(String[] args) throws Exception {
    // The settings must be initialized first, because the default connections file is resolved
    // through them. A file given with -c is always read; the default connections.xml is read only
    // if it is readable.
    Settings.getInstance("ETLTools");
    OptionParser parser = new OptionParser();
    parser.acceptsAll(Arrays.asList("h", "help"), "Show the description of the command line arguments");
    parser.acceptsAll(Arrays.asList("c", "connections-file"), "Define the file to read the connection settings from").withRequiredArg().ofType(File.class);
    OptionSet options = parser.parse(args);
    File connectionsFile = options.has("c") ? (File) options.valueOf("c") : Settings.getStandardConfigFile("connections.xml");
    if (options.has("c") || connectionsFile.canRead()) {
      ETLConnectionMap.readFromFile(connectionsFile);
    }
    // Global defaults are set before the window exists, so any action started from the UI sees
    // them.
    GlobalVars.setValue("CONCAT", "1");
    GlobalVars.setValue("FETCHSIZE", "4096");
    GlobalVars.setValue("DATAROWS", "10");
    GlobalVars.setValue("THREADS", "10");
    GlobalVars.setValue("RETRY", "10");
    new ETLApplicationUI();
  }

  /**
   * A modal dialog turns the entered secret, read as a char array from the password field, into a
   * hash with LicenseManager.hashPassword. Any failure is shown over this dialog rather than the
   * main frame.
   */
  public void doPasswordHash() {
    final JDialog dialog = new JDialog(getFrame(), "Generate a password hash", true);
    dialog.setLocationByPlatform(true);
    dialog.setLocationRelativeTo(getFrame());
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setLayout(new BorderLayout(6, 6));

    final JPasswordField field = new JPasswordField(20);
    final JTextArea area = new JTextArea();
    area.setLineWrap(true);
    area.setWrapStyleWord(false);
    
    GridBagPane controlPane = new GridBagPane();
    controlPane.add(field, "label=Secret:, fill=HORIZONTAL, weightx=1, weighty=0");
    controlPane.add(new JScrollPane(area), "nl, label=Hash:, fill=BOTH, weightx=1, weighty=0, size=280 120");
    dialog.add(controlPane, "Center");

    JButton okButton = new JButton("generate");
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          area.setText(LicenseManager.hashPassword(field.getPassword()));
        } catch (Exception ex) {
          ErrorDialog.show(dialog, ex);
        }
      }
    });
    JButton cancelButton = new JButton("close");
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public final void actionPerformed(ActionEvent e) { dialog.dispose(); }
    });
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    dialog.add(buttonPanel, "South");

    dialog.pack();
    dialog.setVisible(true);
  }
  
}
