/*
 * Builds the Drive Redirection panel: one row per redirected drive, each with a
 * DrvRedirSettingsPanel above a Logger pane whose PrintStream is handed to that settings panel.
 * The constructor takes the drive count from the profile and shows only a wait label. open then
 * creates one DrvRedirNative per drive, swaps the label for the panels and sets codeLoaded so
 * later calls do nothing. open(Frame) carries on when a drive's native object fails and gives that
 * drive's settings panel null, while open() stops at the first failure and shows the error
 * instead. The button accessors reach the settings panels by zero-based drive index.
 */
package nn.pp.drvredir;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.FocusHandler;
import nn.pp.rc.Logger;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

public class DrvRedirPanel extends CloseablePanel implements FocusHandler
{
    /**
     * Drive count; it sizes every per-drive array and the row count of mainPanel.
     */
    int msNo                                = 0;
    DrvRedirSettingsPanel[] settingsPanels;
    Logger[]                logpanes;
    PrintStream[]           loggers;
    DrvRedirNative[]        drvAccess;
    JPanel                  mainPanel;
    JLabel                  initLabel;
    URL                     codeBase;
    RFBProfile              profile;
    public boolean          codeLoaded = false;
    boolean                 debug = true;
    JPanel                  drvPanel;
    JLabel                  drvTitle;
   
    public DrvRedirPanel( URL codeBase, RFBProfile profile )
    {
        this.profile = profile;
        this.codeBase = codeBase;
        msNo = profile.driveRedirectionNoDrives;
        addLayout( );

        drvAccess = new DrvRedirNative[msNo];
        initLabel = new JLabel( T.__("Please wait for the Drive Redirection to load.") );
        add(initLabel,"Center");
    }
    
    /**
     * Replaces drvAccess with an empty array but leaves mainPanel's grid at its old row count, so
     * it belongs before open.
     */
    public void setNumberOfDrives(int number)
    {
        msNo = number;
        drvAccess = new DrvRedirNative[msNo];
    }
    
    /**
     * The opener is packed before loading, and each drive's failure is caught on its own, leaving
     * a null entry. codeLoaded is set even when loading fails, so a second call does not replace
     * the error label.
     */
    public void open(Frame opener)
    {
        if(!codeLoaded)
        {
            try
            {
                opener.pack();
                for (int i=0;i<msNo;i++) {
                    try {
                        // Each call builds a new DrvRedirNative, but the library itself is loaded
                        // only by the first.
                        drvAccess[i] = loadNativeCode(codeBase);
                    } catch (Exception e) {
                        drvAccess[i] = null;
                    }
                }
                remove(initLabel);
                loadPanels(profile);
            }
            catch(Exception e)
            {
                remove(initLabel);
                add(new Label( T.__("Drive Redirection not available") + ": " + e.getMessage()),"Center" );
            }
        }
        codeLoaded = true;
    }
    
    private void addLayout(  )
    {
        setLayout(new BorderLayout());
        drvTitle = new JLabel("Drive Redirection",JLabel.CENTER);
        drvTitle.setFont(new Font("Helvetica",Font.BOLD | Font.ITALIC,14));
        // The grid's row count is fixed here from msNo as it stands at construction.
        mainPanel = new JPanel(new GridLayout(msNo,1));
    }
   
    /**
     * Reads drvAccess, so open must have sized and filled it first; entries may be null after
     * open(Frame). Each settings panel gets the drive count and its own index along with its
     * logger and native access.
     */
    public void loadPanels(RFBProfile profile)
    {
        settingsPanels = new DrvRedirSettingsPanel[msNo];
        logpanes = new Logger[msNo];
        loggers = new PrintStream[msNo];
        

        for( int i = 0; i < msNo; i++ )
        {
            JPanel p = new JPanel(new BorderLayout());
            logpanes[i] = new Logger("", this, debug);
            loggers[i] = logpanes[i].getPrintStream();
            settingsPanels[i] = new DrvRedirSettingsPanel(profile, loggers[i], msNo, i, drvAccess[i]);
            p.add(settingsPanels[i],"North");
            JPanel pAux = new JPanel();
            pAux.setLayout(new BorderLayout(3,1));
            pAux.add(logpanes[i], "Center");
            pAux.add(new Label(""), "East");
            p.add(pAux, "Center");
            mainPanel.add(p);
        }
        drvPanel = new JPanel();
        drvPanel.setBorder(BorderFactory.createTitledBorder(T.__("Drive Redirection")));
        drvPanel.add(mainPanel);
        add(drvPanel,"Center");
    }
    
    // loads the native library and checks that the OS version is supported
    private DrvRedirNative loadNativeCode(URL codeBase) throws Exception
    {
        // The OS check can only run after the library has loaded, because isSupportedByOSVersion
        // is a native method.
        DrvRedirNative da = new DrvRedirNative(codeBase);
        if(!da.isSupportedByOSVersion())
            throw new IOException( T.__("Windows Version not supported.") );
        return da;
    }

    /**
     * Does nothing before loadPanels has created the settings panels.
     */
    public void close()
    {
        if ( settingsPanels != null ) {
            for (int i = 0; i < settingsPanels.length; i++ )
                settingsPanels[i].close();
        }
    }
    
    /**
     * Only disabling reaches the settings panels; enabling affects this panel alone, so they stay
     * disabled.
     */
    public void setEnabled(boolean enabled)
    {
        if ( !enabled && settingsPanels != null ) {
            for (int i = 0; i < settingsPanels.length; i++ )
                settingsPanels[i].setEnabled(enabled);
        }
        super.setEnabled(enabled);
        
   
    }

    public void handleFocus(Component c) {
    }

    /**
     * Unlike open(Frame), one failing drive aborts the loop and no panels are built.
     */
    public void open()
    {
        if(!codeLoaded)
        {
            try
            {
                for (int i=0;i<msNo;i++) {
                    drvAccess[i] = loadNativeCode(codeBase);
                }
                remove(initLabel);
                loadPanels(profile);
            }
            catch(Exception e)
            {
                remove(initLabel);
                add(new JLabel( T.__("Drive Redirection not available") + ": " + e.getMessage()),"Center" );
            }
            
        }
        codeLoaded = true;
    }

    /**
     * Requires loadPanels to have run, since drvPanel is created there.
     */
    public void emptyTitledBorder()
    {
        drvPanel.setBorder(BorderFactory.createTitledBorder(""));
    }
    
    /**
     * id is zero-based; before the panels exist this and the accessors below do nothing or return
     * false, and an out-of-range id throws ArrayIndexOutOfBoundsException.
     */
    public void setDriveConnectButtonEnabled(int id, boolean b)
    {
        if (settingsPanels != null &&
            settingsPanels[id] != null)
        {
            settingsPanels[id].setConnectButtonEnabled(b);
        }
    }
    
    public boolean isDriveConnectButtonEnabled(int id)
    {
        if (settingsPanels != null &&
            settingsPanels[id] != null)
        {
            return settingsPanels[id].isConnectButtonEnabled();
        }
        return false;
    }
    
    public void setDriveDisconnectButtonEnabled(int id, boolean b)
    {
        if (settingsPanels != null &&
            settingsPanels[id] != null)
        {
            settingsPanels[id].setDisconnectButtonEnabled(b);
        }
    }
    
    public boolean isDriveDisonnectButtonEnabled(int id)
    {
        if (settingsPanels != null &&
            settingsPanels[id] != null)
        {
            return settingsPanels[id].isDisconnectButtonEnabled();
        }
        return false;
    }
}
