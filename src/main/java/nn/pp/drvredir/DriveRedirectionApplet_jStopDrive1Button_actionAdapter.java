/*
 * Forwards Stop Drive 1 button clicks to the applet's jStopDrive1Button_actionPerformed, so the
 * handler stays a plain applet method rather than an ActionListener implementation.
 */
package nn.pp.drvredir;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DriveRedirectionApplet_jStopDrive1Button_actionAdapter implements ActionListener
{
    private DriveRedirectionApplet adaptee;

    DriveRedirectionApplet_jStopDrive1Button_actionAdapter(DriveRedirectionApplet adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.jStopDrive1Button_actionPerformed(e);
    }
}
