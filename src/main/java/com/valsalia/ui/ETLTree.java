package com.valsalia.ui;

import com.valsalia.etl.ConfigGroup;
import com.valsalia.etl.EtlProcess;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.ProcessModel;
import com.valsalia.etl.ScriptTask;
import com.valsalia.etl.SecondaryModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree whose right-click context menus and left double-click actions depend on the type of the
 * selected node's user object. It listens to its own mouse events.
 */
public class ETLTree extends JTree implements MouseListener {

    private static final Logger logger = Logger.getLogger(ETLTree.class.getName());
    private ETLApplicationUI application;

    /**
     * Instantiates a new empty tree.
     *
     * @param application the application
     */
    public ETLTree(ETLApplicationUI application) {
        // The tree starts with one empty node as its root. The root's user object is null, and
        // showOptions uses that null to pick the global variables.
        super(new DefaultMutableTreeNode());
        this.application = application;
        setRootVisible(true);
        setShowsRootHandles(true);
        setEditable(false);
        // The tree registers itself as its own listener, so mouseClicked below handles every click
        // on it.
        this.addMouseListener(this);
    }

    /**
     * Gets the selected node.
     *
     * @return the selected node
     */
    private DefaultMutableTreeNode getSelectedNode() {
        // getSelectionPath returns null when nothing is selected, so the count check must come
        // before the cast.
        if (this.getSelectionCount() > 0) {
            return (DefaultMutableTreeNode) this.getSelectionPath().getLastPathComponent();
        } else {
            return null;
        }
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        // Clicks act on the current selection, not on the row under the pointer. A right-click on
        // an unselected row opens the menu for whichever node was selected before.
        if (this.getSelectionCount() > 0) {
            DefaultMutableTreeNode node = this.getSelectedNode();
            Object owner = node.getUserObject();

            //mouse right button
            if (me.getButton() == MouseEvent.BUTTON3) {
                // root?
                if (node.isRoot()) {
                    // The root menu gets null as its owner, whatever the root node holds.
                    // showOptions relies on that null to open the global variables.
                    this.getRootMenu(null, me.getX(), me.getY());
                } else if (owner instanceof EtlProcess) {
                    this.getProcessMenu(owner, me.getX(), me.getY());
                } else if (owner instanceof ConfigGroup) {
                    this.getGroupMenu(owner, me.getX(), me.getY());
                } else if (owner instanceof ProcessModel) {
                    this.getModelMenu(owner, me.getX(), me.getY());
                } else if (owner instanceof ScriptTask) {
                    // SecondaryModel nodes and user objects of any other type get no context menu
                    // on right-click.
                    this.getScriptMenu(node.getUserObject(), me.getX(), me.getY());
                }
            } //mouse left button
            else if (me.getButton() == MouseEvent.BUTTON1) {
                //double click
                if (me.getClickCount() > 1) {
                    // The checks run in order. ProcessModel and SecondaryModel open a model
                    // editor, ScriptTask opens the script editor, and anything else, including the
                    // root, opens the options dialog.
                    if (node.getUserObject() instanceof ProcessModel) {
                        this.editModel(node.getUserObject());
                    } else if (node.getUserObject() instanceof SecondaryModel) {
                        this.editModel(node.getUserObject());
                    } else if (node.getUserObject() instanceof ScriptTask) {
                        this.editScript(node.getUserObject());
                    } else {
                        this.showOptions(node.isRoot() ? null : owner);
                    }
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
        logger.finest("mouse pressed");
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        logger.finest("mouse released");
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        logger.finest("mouse entered");
    }

    @Override
    public void mouseExited(MouseEvent me) {
        logger.finest("mouse exited");
    }

    /**
     * Generate menu with entries for root context.
     *
     * @param owner owner of this menu
     * @param x x coordinate
     * @param y y coordinate
     * @return pop-up menu
     */
    public JPopupMenu getRootMenu(Object owner, int x, int y) {
        // Each row pairs a menu label with the name of a public method on this class that takes
        // one Object. createMenu resolves that method by reflection, so renaming an action method
        // breaks its menu entry without any compile error.
        return this.createMenu(
                "Root",
                new String[][]{
                    {"add process", "addProcess"},
                    {"import template", "importTemplate"},
                    {"show options", "showOptions"},
                    {"execute all", "executeAll"}
                }, owner, x, y);
    }

    /**
     * Generate menu with entries for process context.
     *
     * @param owner owner of this menu
     * @param x x coordinate
     * @param y y coordinate
     * @return pop-up menu
     */
    public JPopupMenu getProcessMenu(Object owner, int x, int y) {
        // All context menus pass "Root" as the popup label, whatever node they are for.
        return this.createMenu(
                "Root",
                new String[][]{
                    {"add script", "addScript"},
                    {"add group", "addGroup"},
                    {"show options", "showOptions"},
                    {"execute process", "executeProcess"},
                    {"delete process", "deleteProcess"}
                }, owner, x, y);
    }

    /**
     * Generate menu with entries for script context.
     *
     * @param owner owner of this menu
     * @param x x coordinate
     * @param y y coordinate
     * @return pop-up menu
     */
    public JPopupMenu getScriptMenu(Object owner, int x, int y) {
        return this.createMenu(
                "Root",
                new String[][]{
                    {"edit", "editScript"},
                    {"show options", "showOptions"},
                    {"execute script", "executeScript"},
                    {"delete script", "deleteScript"}
                }, owner, x, y);
    }

    /**
     * Generate menu with entries for group context.
     *
     * @param owner owner of this menu
     * @param x x coordinate
     * @param y y coordinate
     * @return pop-up menu
     */
    public JPopupMenu getGroupMenu(Object owner, int x, int y) {
        return this.createMenu(
                "Root",
                new String[][]{
                    {"add model", "addModel"},
                    {"show options", "showOptions"},
                    {"delete group", "deleteGroup"}
                }, owner, x, y);
    }

    /**
     * Generate menu with entries for model context.
     *
     * @param owner owner of this menu
     * @param x x coordinate
     * @param y y coordinate
     * @return pop-up menu
     */
    public JPopupMenu getModelMenu(Object owner, int x, int y) {
        return this.createMenu(
                "Root",
                new String[][]{
                    {"edit model", "editModel"},
                    {"show options", "showOptions"},
                    {"execute model", "executeModel"},
                    {"delete model", "deleteModel"}
                }, owner, x, y);
    }

    /**
     * Generates a menu according to given parameters.
     *
     * @param id identifier
     * @param items array of menu items
     * @param owner owner of this menu
     * @param x x position
     * @param y y position
     * @return generated menu
     */
    private JPopupMenu createMenu(String id, String[][] items, final Object owner, int x, int y) {
        // Builds the popup from label/method-name pairs, shows it at (x, y) relative to this tree,
        // and returns it.
        JPopupMenu menu = new JPopupMenu(id);

        for (String item[] : items) {
            try {

                // use reflection to get the method for action
                final Method method = ETLTree.class.getMethod(item[1], Object.class);

                // generate menu items and add ActionListeners for triggering the actions
                JMenuItem mi = new JMenuItem(item[0]);
                // The item is added only after the method lookup succeeds, so an unresolved action
                // never shows up as a dead entry.
                menu.add(mi);

                mi.addActionListener(new ActionListener() {
                    @Override
                    public final void actionPerformed(ActionEvent e) {
                        try {
                            // The owner captured when the menu was built is passed through to the
                            // action. It is not the selection at the time of the click.
                            method.invoke(ETLTree.this, owner);
                        } catch (IllegalAccessException ex) {
                            Logger.getLogger(ETLTree.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IllegalArgumentException ex) {
                            Logger.getLogger(ETLTree.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (InvocationTargetException ex) {
                            // Exceptions thrown inside an action arrive wrapped here and are only
                            // logged. The user sees no dialog.
                            Logger.getLogger(ETLTree.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(ETLTree.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SecurityException ex) {
                Logger.getLogger(ETLTree.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The menu is shown as soon as it is built, so the get*Menu methods open the popup
        // themselves. Their return value is only a reference to it.
        menu.show(this, x, y);
        return menu;
    }

    /**
     * Placeholder action for adding a process; only prints a message.
     *
     * @param owner the owner object
     */
    public void addProcess(Object owner) {
        System.out.println("add Process");
    }

    /**
     * Placeholder action for importing a template; only prints a message.
     *
     * @param owner the owner object
     */
    public void importTemplate(Object owner) {
        System.out.println("import Template");
    }

    /**
     * Shows individual options dialog for owner object.
     *
     * @param owner the owner object
     */
    public void showOptions(Object owner) {

        // A null owner means the root node. Each owner type maps to its own property holder, and
        // an owner of any other type opens nothing.
        if (owner == null) {
            // root node: global variables
            new ETLOptionDialog(application.getFrame(), GlobalVars.getAll());
        } else if (owner instanceof EtlProcess) {
            EtlProcess p = (EtlProcess) owner;
            new ETLOptionDialog(application.getFrame(), p.properties);
        } else if (owner instanceof ScriptTask) {
            ScriptTask script = (ScriptTask) owner;
            new ETLOptionDialog(application.getFrame(), script.getProperties());
        } else if (owner instanceof ConfigGroup) {
            ConfigGroup group = (ConfigGroup) owner;
            new ETLOptionDialog(application.getFrame(), group.options);
        } else if (owner instanceof ProcessModel) {
            ProcessModel model = (ProcessModel) owner;
            new ETLOptionDialog(application.getFrame(), model.options);
        } else if (owner instanceof SecondaryModel) {
            SecondaryModel model = (SecondaryModel) owner;
            new ETLOptionDialog(application.getFrame(), model.options);
        }
    }

    /**
     * Placeholder action for executing all processes; only prints a message.
     *
     * @param owner the owner object
     */
    public void executeAll(Object owner) {
        System.out.println("execute all");
    }

    /**
     * Placeholder action for adding a script; only prints a message.
     *
     * @param owner the owner object
     */
    public void addScript(Object owner) {
        System.out.println("add Script");
    }

    /**
     * Placeholder action for adding a group; only prints a message.
     *
     * @param owner the owner object
     */
    public void addGroup(Object owner) {
        System.out.println("add Group");
    }

    /**
     * Placeholder action for executing a process; only prints a message.
     *
     * @param owner the owner object
     */
    public void executeProcess(Object owner) {
        System.out.println("execute process");
    }

    /**
     * Placeholder action for deleting a process; only prints a message.
     *
     * @param owner the owner object
     */
    public void deleteProcess(Object owner) {
        System.out.println("delete process");
    }

    /**
     * Opens an editor tab for the selected "Script".
     *
     * @param object the script object
     */
    public void editScript(Object object) {
        ScriptTask script = (ScriptTask) object;
        // The panel is tied to the node selected at the time of the call. This relies on the
        // script node still being selected when the menu item or double-click fires.
        ScriptPanel fillPanel = new ScriptPanel(this.getSelectedNode());
        fillPanel.setContent(script);

        // The tab title is the script name. Editing the same script twice opens a second tab.
        application.getTabbedPane().addTab(script.name , fillPanel);
        application.getTabbedPane().setSelectedComponent(fillPanel);
    }

    /**
     * Placeholder action for executing a script; only prints a message.
     *
     * @param owner the owner object
     */
    public void executeScript(Object owner) {
        System.out.println("execute script");
    }

    /**
     * Placeholder action for deleting a script; only prints a message.
     *
     * @param owner the owner object
     */
    public void deleteScript(Object owner) {
        System.out.println("delete script");
    }

    /**
     * Placeholder action for adding a model; only prints a message.
     *
     * @param owner the owner object
     */
    public void addModel(Object owner) {
        System.out.println("add modell");
    }

    /**
     * Placeholder action for deleting a group; only prints a message.
     *
     * @param owner the owner object
     */
    public void deleteGroup(Object owner) {
        System.out.println("delete group");
    }

    /**
     * Opens the ETL-Tab for building the source -> target mapping.
     *
     * @param owner the owner object
     */
    public void editModel(Object owner) {
        // Types other than ProcessModel and SecondaryModel are ignored.
        if (owner instanceof ProcessModel) {
            ProcessModel model = (ProcessModel) owner;
            // Like editScript, this binds the panel to the currently selected tree node.
            ETLPanel fillPanel = new ETLPanel(this.getSelectedNode());
            fillPanel.buildETLPanel(model);

            // ProcessModel tabs are titled with modelId, SecondaryModel tabs with uuid.
            application.getTabbedPane().addTab(model.modelId , fillPanel);
            application.getTabbedPane().setSelectedComponent(fillPanel);
        } else if (owner instanceof SecondaryModel) {
            SecondaryModel model = (SecondaryModel) owner;

            ETLModelPanel fillPanel = new ETLModelPanel(this.getSelectedNode(), model);
            application.getTabbedPane().addTab(model.uuid, fillPanel);
            application.getTabbedPane().setSelectedComponent(fillPanel);
        }
    }

    /**
     * Placeholder action for executing a model; only prints a message.
     *
     * @param owner the owner object
     */
    public void executeModel(Object owner) {
        System.out.println("execute model");
    }

    /**
     * Placeholder action for deleting a model; only prints a message.
     *
     * @param owner the owner object
     */
    public void deleteModel(Object owner) {
        System.out.println("delete model");
    }
}
