/*
 * A status line for one redirection slot: it starts at "Not connected" and then shows the
 * redirected drive or ISO file name.
 */
package nn.pp.drvredir;

import javax.swing.JLabel;

import nn.pp.rc.T;

class StatusLabel
    extends JLabel
{

    StatusLabel()
    {
	setDisconnected();
    }


    void setDisconnected()
    {
	setText( T.__("Not connected"));
    }


    void setDrive(String drvStr)
    {
	setText(T.__("Using Drive ") + drvStr);
    }


    void setIso(String fileStr)
    {
	setText(T.__("Using ") + fileStr);
    }
}
