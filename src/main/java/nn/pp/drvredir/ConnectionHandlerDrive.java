/*
 * Redirects a local drive chosen by the user. chooseDrive fills drive and writeSupport from a
 * dialog. connect then opens and locks the drive through DrvRedirNative before starting the
 * protocol session and a 500 ms timer. On each tick the timer polls the native layer for medium
 * changes and forwards a removal or insertion to the protocol. Any failure during a poll tears the
 * whole redirection down through disconnect, which stops the timer, closes the session and
 * releases the drive.
 */
package nn.pp.drvredir;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintStream;

import nn.pp.rc.GenericTimer;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

/** Class to handle connection to the redirection host. */
class ConnectionHandlerDrive extends ConnectionHandler implements
	java.awt.event.ActionListener
{
	DrvRedirNative drvNative;
	String drive;
	GenericTimer timer;

	ConnectionHandlerDrive(RFBProfile prof,
						   DrvRedirSettingsPanel panel,
						   DrvRedirNative drvNative,
						   PrintStream logger,
						   int msIndex)
	{
		super(prof, panel, drvNative, logger, msIndex);
		this.drvNative = drvNative;
		this.drive = drive;

		// Fires every 500 ms into actionPerformed, which drives checkMediumChange; it is only
		// started once connect succeeds.
		timer = new GenericTimer(500, this);
	}

	static void debug(String msg) {
	}

	/** Opens a dialog asking for the drive and write permissions */
	void chooseDrive(java.awt.Frame parent) throws IOException {
		DriveSelectionDialog d =
			new DriveSelectionDialog(parent, drvNative, logger);
		d.show();
		if (d.ok) {
			drive = d.drive;
			writeSupport = d.writeSupport;
		} else {
			throw new IOException(
				T.__("Cancelled Drive redirection"));
		}
	}

	/** Opens local drive and establishes the connection. */
	void connect() throws Exception {
		// Native setup, opening and locking the drive come before doConnect, so the protocol
		// session never starts without an open drive.
		drvNative.initDriveRedirection();
		drvNative.openDrive(drive);
		drvNative.lockDriveAccess(true, false);
		doConnect();
		timer.start();
	}

	/** Closes the local drive and finishes connection. */
	void disconnect() {
		// The timer stops first so no medium check runs during teardown; lock and close errors are
		// ignored so cleanupDriveRedirection is still reached.
		timer.stop();
		doDisconnect();
		try { drvNative.lockDriveAccess(true, true); }
		catch(Exception e) {
		}
		try { drvNative.closeDrive(); }
		catch(Exception e) {
		}
		drvNative.cleanupDriveRedirection();
	}

	private void mediumRemovedForChange() throws Exception {
		drvNative.mediumRemovedForChange();
		proto.sendMediumRemoval();
	}
	private void mediumInsertedAfterChange() throws Exception {
		// On a new medium the drive is unlocked, closed, reopened and relocked before the native
		// layer and the remote side are told of the change.
		drvNative.lockDriveAccess(false, true);
		drvNative.closeDrive();
		drvNative.openDrive(drive);
		drvNative.lockDriveAccess(false, false);
		drvNative.mediumInsertedAfterChange();
		proto.sendMediumChange();
	}

	private void checkMediumChange() {
		try {
			// Any state other than removed or changed is ignored until the next tick.
			switch(drvNative.getMediumChangeState()) {
			case DrvRedirNative.CD_EXT_MEDIUM_REMOVED:
				debug("Medium has been removed.");
				mediumRemovedForChange();
				break;
			case DrvRedirNative.CD_EXT_MEDIUM_CHANGED:
				debug("Medium has been changed.");
				mediumInsertedAfterChange();
				break;
			}
		} catch(Exception e) {
			// any failure ends the redirection
			disconnect();
		}
	}

	//
	// ActionListener interface implementation.
	//
	public void actionPerformed(ActionEvent evt) {
		// Only events from this handler's own timer trigger a medium check.
		if (evt.getSource() == timer) checkMediumChange();
	}

}
