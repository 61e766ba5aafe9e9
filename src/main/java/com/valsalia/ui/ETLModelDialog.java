/*
 * A modal dialog that asks which kind of ETL model to set up and reports the pick through
 * getChoice. The constructor blocks at setVisible(true) until ok hides the dialog, so callers read
 * getChoice after it returns.
 */
package com.valsalia.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ETLModelDialog extends JDialog implements ActionListener {

    JComboBox modeComboBox;
    JButton okButton;
    
    public ETLModelDialog(Frame f) 
    {
        super(f,"Setup new ETL model",true);
        setLayout(new BorderLayout(6,6));
        setSize(320, 240);
        
        String[] list = {"SQL to LDR","HTML to CSV"};
        modeComboBox = new JComboBox(list);
        
        add(modeComboBox,BorderLayout.CENTER);
        
        okButton = new JButton("ok");
        okButton.addActionListener(this);
        
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,6,6));
        panel.add(okButton);
        add(panel, BorderLayout.SOUTH);
        
        setVisible(true);
    }
    
    public int getChoice() 
    {
        // Index 0 ("SQL to LDR") gives 0, and any later index gives 1, so "HTML to CSV" maps to 1.
        if (modeComboBox.getSelectedIndex()>0)
            return 1;
        else
            return 0;
    }

    @Override
    public void actionPerformed(ActionEvent e) 
    {
        if (e.getSource().equals(okButton))
        {
            // Hiding the dialog ends the modal wait inside the constructor.
            setVisible(false);
        }
    }
}
