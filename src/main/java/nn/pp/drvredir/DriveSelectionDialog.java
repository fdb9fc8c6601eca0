/*
 * Modal dialog that lists the local drives reported by DrvRedirNative and lets the user pick one,
 * optionally with write support. The constructor builds the controls, fills the list, and centres
 * the dialog over its parent or the screen. The combo box and the drives array are filled
 * together, so a selected index is also an index into drives. Once the dialog is hidden, ok tells
 * whether a drive was accepted, and drive and writeSupport hold the chosen name and flag. Write
 * support is dropped unless the user confirms a warning.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.T;

//////////////////////////////////////////////////////////////////////////////
// Variation of java.awt.FileDialog that asks for local media devices

class DriveSelectionDialog extends JDialog implements ActionListener
{   
    DrvRedirNative drvNative;
    PrintStream logger;

    JComboBox drvChoice;
    JButton refreshButton;
    JCheckBox writeBox;
    JButton okButton;
    JButton cancelButton;

    /**
     * Stays false on Cancel and when the window is closed without OK.
     */
    boolean ok = false;

    boolean writeSupport;
    String drive;

    Drive[] drives;

    DriveSelectionDialog(Frame parent, DrvRedirNative drvNative,
        PrintStream logger)   {
        super(parent, T.__("Select a drive to redirect"), true);
        this.drvNative = drvNative;
        this.logger = logger;
        // addLayout must run first because addAvailableDrives fills the combo box that addLayout
        // creates.
        addLayout();
        addAvailableDrives();
        pack();

        // center it
        Rectangle frmBounds;
        if (parent != null) {
            frmBounds = parent.getBounds();
        } else {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            frmBounds = new Rectangle(0, 0, d.width, d.height);
        }
        Rectangle pos = getBounds();
        // Centres the dialog over the reference rectangle and clamps at 0. For example, a 300-wide
        // dialog over a parent at x 100 with width 800 gets x = 100 + 400 - 150 = 350, and a
        // dialog wider than the screen gets x 0.
        pos.x = Math.max(0, frmBounds.x +
            frmBounds.width / 2 - pos.width / 2);
        pos.y = Math.max(0, frmBounds.y
            + frmBounds.height / 2 - pos.height / 2);
        setBounds(pos);
    }

    private void addAvailableDrives() {
        // Without native access the list stays empty and drives stays null, so OK does nothing
        // because no index is selected.
        if(drvNative==null)
            return;
        drives = drvNative.getAvailableDrives();
        // The old entries are cleared so that list indices match the new drives array after a
        // refresh.
        drvChoice.removeAllItems();
        if (drives != null) {
            for (int i = 0; i < drives.length; ++i)
                drvChoice.addItem(drives[i].getNameAndDescription());
            drvChoice.setSelectedIndex(0);
        } else {
            logger.println("No drives to redirect found.");
        }
    }

    private void addLayout() {
        setLayout(new BorderLayout());

        JPanel center = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // Three controls in a 2 by 2 grid with 5-pixel gaps leave the last cell empty.
        JPanel centerpanel = new JPanel(new GridLayout(2,2,5,5));

        centerpanel.add(drvChoice = new JComboBox());
        centerpanel.add(refreshButton = new JButton(T.__("Refresh List")));

        centerpanel.add(writeBox = new JCheckBox(T.__("Enable Write support"),
            false));
        
        center.add(centerpanel);
        add(center, BorderLayout.CENTER);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.CENTER));

        south.add(okButton = new JButton(T.__("OK")));
        south.add(cancelButton = new JButton(T.__("Cancel")));
        add(south, BorderLayout.SOUTH);

        refreshButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }        

    public void actionPerformed(ActionEvent ev) {
        Object o = ev.getSource();

        if (o == okButton) {
            int drvIdx = drvChoice.getSelectedIndex();
            // With nothing selected, the dialog stays open and ok is unchanged.
            if (drvIdx < 0)
                return;
            ok = true;
            drive = drives[drvIdx].getName();
            writeSupport = writeBox.isSelected();

            if (writeSupport) {
                ConfirmDialog confirmDialog;
                confirmDialog = new ConfirmDialog(
                    T.__("Enabling Write Support is a very dangerous feature.\n" +
                    "The remote and the local operating system both will have\n" +
                    "write access to the media which could destroy all data on\n" +
                    "the drive. This should only be enabled with non-critical\n" +
                    "data. Are you sure that you want to enable Write Support?"),
                    T.__("Warning"), ConfirmDialog.YES_NO, true);
                // Centres the warning on the screen: a 400-wide dialog on a 1920-wide screen gets
                // x = (1920 - 400) / 2 = 760.
                int x = (Toolkit.getDefaultToolkit().getScreenSize().width -
                         confirmDialog.getWidth()) / 2;
                int y = (Toolkit.getDefaultToolkit().getScreenSize().height -
                         confirmDialog.getHeight()) / 2;
                confirmDialog.setLocation(new Point(x, y));
                confirmDialog.setVisible(true);
                // Declining the warning keeps the chosen drive but turns write support off, and
                // the drive dialog still closes.
                if (!confirmDialog.yes)
                    writeSupport = false;
            }
            setVisible(false);
        } else if (o == cancelButton) {
            ok = false;
            setVisible(false);
        } else if (o == refreshButton) {
            // Rebuilds the list from a fresh query, as the constructor does.
            addAvailableDrives();
        }
    }
}
