/*
 * Redirects a local drive through DrvRedirNative and reports medium changes to the remote side.
 * chooseDrive sets the drive name and the write flag. connect opens and locks the drive, starts
 * the protocol and then the timer, whose events drive checkMediumChange. A removed medium is
 * reported as a removal; a changed one is reopened and reported as a change. Any failure while
 * checking ends the whole redirection through disconnect. main lists the local drives and connects
 * one for testing.
 */
package nn.pp.drvredir;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rc.GenericTimer;
import nn.pp.rc.RFBProfile;

//////////////////////////////////////////////////////////////////////////////
// ConnectionHandlerLiteDrive redirects a local drive, accessed through the
// native drive access, and watches it for medium changes.
//////////////////////////////////////////////////////////////////////////////
class ConnectionHandlerLiteDrive extends ConnectionHandlerLite
    implements ActionListener {

    DrvRedirNative  drvNative = (DrvRedirNative)drvAccess;
  
    String drive;
    GenericTimer timer;

    ConnectionHandlerLiteDrive(RFBProfile prof, PrintStream logger,
        int msIndex)
        throws java.lang.Exception {
        super(prof, new DrvRedirNative(null), logger, msIndex);
        drive = drive;
        // The timer is created with 500 and this object as its listener; actionPerformed ignores
        // events from any other source.
        timer = new GenericTimer(500, this);
    }

    static void debug(String s) {
    }

    void chooseDrive(String sDrive, boolean write)   throws IOException {
        this.drive = sDrive;
        this.writeSupport = write;
    }

    void connect() throws Exception {
        drvNative.initDriveRedirection();
        drvNative.openDrive(drive);
        drvNative.lockDriveAccess(false, false);

        doConnect();
        // The timer starts only after doConnect succeeds, so medium checks never run before the
        // protocol thread exists.
        timer.start();
    }

    void disconnect() {
        // The timer is stopped first so no medium check runs during teardown. The lock and close
        // steps each swallow their own exception, so the native cleanup is still reached when they
        // fail.
        timer.stop();
        doDisconnect();
        try {   drvNative.lockDriveAccess(true, true); } catch (Exception e) {}
        try {   drvNative.closeDrive();  } catch (Exception e) {}
        drvNative.cleanupDriveRedirection();
    }

    private void mediumRemovedForChange() throws Exception {
        drvNative.mediumRemovedForChange();
        proto.sendMediumRemoval();
    }

    private void mediumInsertedAfterChange() throws Exception {
        // The drive is closed and reopened under the same name before the native layer, and then
        // the remote side, are told of the new medium.
        drvNative.lockDriveAccess(false, true);
        drvNative.closeDrive();
        drvNative.openDrive(drive);
        drvNative.lockDriveAccess(false, false);
        drvNative.mediumInsertedAfterChange();
        proto.sendMediumChange();
    }
    
    private void checkMediumChange() {
        try {
            switch (drvNative.getMediumChangeState()) {
            case DrvRedirNative.CD_EXT_MEDIUM_REMOVED:
                debug("Medium has been removed.");
                mediumRemovedForChange();
                break;
            case DrvRedirNative.CD_EXT_MEDIUM_CHANGED:
                debug("Medium has been changed.");
                mediumInsertedAfterChange();
                break;
            // Any other state means no change since the last check.
            default:
                break;
            }
        } catch (Exception drve) {
            // A failure at any step of reporting a change ends the redirection.
            disconnect();
        }
    }
    
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == timer)
            checkMediumChange();
    }
    
    public static void main(String[] args) {
        Drive drives[];
        try {
            drives = new DrvRedirNative(null).getAvailableDrives();
            for (int i = 0; i < drives.length; ++i)
                System.out.println(drives[i].getNameAndDescription());
        } catch (Exception e) {
        }

        RFBProfile prof = new RFBProfile();
        prof.remoteHost = "192.168.10.245";
        prof.username = "ADMIN";
        prof.password = "ADMIN";
        prof.driveRedirectionNoDrives = 2;
        prof.driveRedirection = true;

        try {
            ConnectionHandlerLiteDrive ch = new ConnectionHandlerLiteDrive(
                prof, System.out, 1);
            
            ch.chooseDrive("k", false);
            ch.connect();
            System.out.println("Done");
        } catch (IOException ie) {
            System.out.println(ie.getMessage());
        } catch (Exception se) {
            System.out.println(se.getMessage());
        }
        try {
            // Blocks main for 1,000,000 ms, about 16.7 minutes, after connecting.
            Thread.sleep(1000000);
        } catch (InterruptedException e) {
        }
    } 
}
