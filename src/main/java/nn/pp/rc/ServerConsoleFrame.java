/*
 * Builds the top-level console window that hosts a ServerConsolePanelBase in the centre and can
 * also show a drive-redirection panel, a thumbnail pane and a forensic panel along its edges. The
 * drive-redirection and forensic panels are created by reflection through the supplied class
 * loader, so a class that cannot be loaded only leaves the matching field null and the related
 * feature turns off. Each show method adds or removes a panel and then calls pack so the frame
 * resizes to its current content. Closing the window runs close(), which restores and disposes the
 * frame, shuts down the hosted panels, and can then direct the applet context to a configured URL.
 */
package nn.pp.rc;

import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerConsoleFrame extends Frame implements DriveRedirectionContainer {
    private ServerConsolePanelBase panel;
    private CloseablePanel drvRedirPanel;

    /**
     * Set only by setOnCloseURL; while it stays null, closing the window opens no document.
     */
    private URL onCloseURL = null;
    private String onCloseURLTarget = null;
    private AppletContext appletContext = null;

    //used for sas object creation
    private URL codeBase;
    /**
     * Kept together with codeBase and profile so the forensic panel can be loaded later, on the
     * first addForensicPanel call.
     */
    private ClassLoader classLoader;
    private RFBProfile profile;
    
    /**
     * The title of the Window and Access Device
     */
    public String title;
    
    /**
     * Stays null until addForensicPanel manages to load it; showForensic does nothing while it is
     * null.
     */
    private ForensicPanel forensicPanel;

    public ServerConsoleFrame(
        URL codeBase,
        AppletContext context,
        ClassLoader classLoader,
        RFBProfile profile,
        String title,
        String port,
        ServerConsolePanelBase panel) 
    {
        // port must be non-null, since equals is called on it. With an empty port the title is the
        // given title plus the remote-console label; with a port such as "2" a parenthesised port
        // label with "2" is appended.
        super(title + " " + T.__("Remote Console") + (port.equals("") ? "" : " (" + T.__("Port") + " " + port + ")" ));
        
        this.title = title;
        this.panel = panel;
        this.codeBase = codeBase;
        this.classLoader = classLoader;
        this.profile = profile;

        appletContext = context;

        // Enabling these masks makes AWT deliver the event types to the process methods even when
        // no listener is registered, which processWindowEvent below depends on.
        enableEvents(
              AWTEvent.COMPONENT_EVENT_MASK
            | AWTEvent.CONTAINER_EVENT_MASK
            | AWTEvent.FOCUS_EVENT_MASK
            | AWTEvent.KEY_EVENT_MASK
            | AWTEvent.WINDOW_EVENT_MASK
            | AWTEvent.ACTION_EVENT_MASK);
        
        add(panel, BorderLayout.CENTER);

        // When loading fails, the panel's drive-redirection button is hidden so the user cannot
        // ask for a panel that does not exist.
        if (profile.driveRedirection) {
            drvRedirPanel = loadDrvRedirPanel(classLoader, codeBase, profile);
            if (drvRedirPanel != null) {
                panel.setDrvRedirPanel(drvRedirPanel);
            }
            else {
                System.out.println("Could not load Drive Redirection classes.");
                panel.hideDrvRedirButton();
            }
        }

   }
   
    public void showDriveRedirection(boolean visible) {
        if (drvRedirPanel == null)
            return;
        
        // The forensic panel also uses SOUTH; BorderLayout lays out only the component added last
        // to a region, so showing one hides the other.
        if (visible) {
            add(drvRedirPanel, BorderLayout.SOUTH);
            drvRedirPanel.open(this);
        }
        else {
            remove(drvRedirPanel);
        }
    
        // pack resizes the frame to the preferred size of its current components, so the window
        // grows or shrinks with the panel that was added or removed.
        pack();
    }

    public void showThumbnailPane(boolean visible, Panel thumbnailPane) {
        if (visible) {
            add(thumbnailPane, BorderLayout.EAST);
        } else {
            remove(thumbnailPane);
        }
        pack();
    }

    void showForensic(boolean visible) {
        if (forensicPanel == null)
            return;
        
        if (visible) {
            add(forensicPanel, BorderLayout.SOUTH);
            forensicPanel.show();
        } else {
            remove(forensicPanel);
            forensicPanel.hide();
        }
    
        pack();
    }

    /**
     * Steps run in order: make the frame visible and set it back to NORMAL, dispose it, close the
     * console panel and the drive-redirection panel, hide the forensic panel, and finally call
     * TimerQueue.cleanUp.
     */
    public void close() {
        //restore the window before closing

        setVisible(true);

                @SuppressWarnings("unchecked")
                Class clz = Frame.class;
                try {
                    // setState is looked up by reflection, so a runtime without it only prints the
                    // failure and does not stop the close sequence.
                    Method meth = clz.getMethod("setState", new Class[] { int.class });
                    meth.invoke(this, new Object[] { new Integer(Frame.NORMAL) });
                } catch (Exception e) {
                    System.out.println("setState failed: " + e.getMessage());
                }

        dispose();
        panel.close();
        if (drvRedirPanel != null) {
           drvRedirPanel.close();
        }
        if (forensicPanel != null) {
           forensicPanel.hide(); 
        }
        TimerQueue.cleanUp(); 
    }

   /**
    * Overridden in order to give ServerConsolePanel Window Event functionality
    *
    */
   protected void processWindowEvent(WindowEvent evt) {
      // On WINDOW_CLOSING the frame is closed before any document is shown; the target overload is
      // used only when a target was set.
      if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
        close();
        if (onCloseURL != null && appletContext != null) {
	        if (onCloseURLTarget != null)
        	   appletContext.showDocument(onCloseURL, onCloseURLTarget);
		    else
           appletContext.showDocument(onCloseURL);
		}
      } else if (evt.getID() == WindowEvent.WINDOW_ICONIFIED
              || evt.getID() == WindowEvent.WINDOW_DEICONIFIED) {
      }
   }

    /**
     * onCloseURL is resolved against codeBase, so a relative path such as "logout.html" becomes a
     * URL beside the applet code. With a null codeBase the call does nothing, and a malformed URL
     * is logged and leaves the earlier values unchanged.
     */
    public void setOnCloseURL(String onCloseURL, String target) {
        if (codeBase != null) {
                try {
                        this.onCloseURL = new URL(codeBase, onCloseURL);
                        this.onCloseURLTarget = target;
                } catch (MalformedURLException e) {
                        panel.logger.println(T.__("Console: OnCloseURL:") + " " + e);
                }
        }
    }

    @SuppressWarnings("unchecked")
    private CloseablePanel loadDrvRedirPanel(
            ClassLoader classLoader, URL codeBase, RFBProfile profile) {
        CloseablePanel result = null;
        // Returns null on any other runtime, and the constructor then hides the drive-redirection
        // button.
        if (JVMVersionInfo.getJVMVersionInfo().isJava14()) {
            result = new J14DrvRedirStaticLoader().loadDrvRedirPanel(
                classLoader, codeBase, profile);
        }
        
        return result;
    }

    /**
     * The panel is loaded only once, but a failed load leaves the field null so the next call
     * tries again; init runs with the given flags on every call that has a panel.
     */
    ForensicPanel addForensicPanel(boolean show, boolean critical,
        boolean sysrq, boolean nmi) 
    {
        if (forensicPanel == null) {
            forensicPanel = new J14ForensicStaticLoader().loadSasPanel(
                classLoader, codeBase);
        }
        if (forensicPanel != null) {
            forensicPanel.init(show, critical, sysrq, nmi);
        }
            
        return forensicPanel;
    }

    /**
     * The class is loaded by name with initialisation off, and the constructor is matched on URL
     * and the profile's runtime class, so it must declare exactly that parameter type.
     */
    @SuppressWarnings("unchecked")
    class J14DrvRedirStaticLoader {
        public CloseablePanel loadDrvRedirPanel(
                ClassLoader classLoader, URL codeBase, RFBProfile profile) {
            CloseablePanel result = null;
            try {
                Class drvRedirClz = Class.forName(
                        "nn.pp.drvredir.DrvRedirPanel", false, classLoader);
                Constructor ctor = drvRedirClz.getConstructor(new Class[] {
                    URL.class,
                    profile.getClass() });
                result = (CloseablePanel)ctor.newInstance(new Object[] {
                        codeBase,
                        profile });
            } catch (Exception e) {
                // Any reflection failure, including a constructor throwing, is printed and turned
                // into a null result.
                System.out.println("loadDrvRedirPanel: " + e);
                e.printStackTrace();
            }
            
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    class J14ForensicStaticLoader {
        public ForensicPanel loadSasPanel(ClassLoader classLoader, URL codeBase) {
            ForensicPanel result = null;
            try {
                // Loaded the same way as the drive-redirection panel; the constructor is matched
                // on the runtime classes of defkbd and of the outer panel's current mapping.
                Class sasClz = Class.forName(
                        "nn.pp.sara.SasForensicPanel", false, classLoader);
                Constructor ctor = sasClz.getConstructor(new Class[] {
                    URL.class,
                    ServerConsolePanelBase.defkbd.getClass(), 
		    panel.getCurMapping().getClass() }
		    );
                // If defkbd or the current mapping is null, getClass throws before this point;
                // that exception is caught below and the method returns null.
                result = (ForensicPanel)ctor.newInstance(new Object[] {
                        codeBase,
                        ServerConsolePanelBase.defkbd,
			panel.getCurMapping()}
			);
            } catch (Exception e) {
                System.out.println("loadSasPanel: " + e);
                e.printStackTrace();
            }
            
            return result;
        }
    }
}
