/*
 * A base class for a redirection connection that runs the MSPProto message loop on its own thread.
 * Subclasses wrap doConnect and doDisconnect in their connect and disconnect. The caller and the
 * loop thread share the running and killThread flags, which tell a stop that was asked for apart
 * from a failure, and a failure is reported to the settings panel.
 */
package nn.pp.drvredir;

import java.io.PrintStream;

import nn.pp.rc.RFBProfile;

/** Virtual superclass to handle connection to the redirection host. */
abstract class ConnectionHandler extends Thread {

	RFBProfile prof;

	DrvRedirSettingsPanel panel;
	DriveAccess drvAccess;
	MSPProto proto;
	PrintStream logger;

	ConnectionHandler(RFBProfile prof, DrvRedirSettingsPanel panel,
					  DriveAccess drvAccess, PrintStream logger, int msIndex)
	{
		this.prof = prof;
		this.panel = panel;
		this.drvAccess = drvAccess;
		this.logger = logger;

		writeSupport = writeSupport;
		proto = new MSPProto(prof, logger, drvAccess, msIndex);
	}

	/**
	 * Passed to initializeMSPConnection in doConnect, so subclasses must set it before connecting.
	 */
	boolean writeSupport = false;

	boolean running;
	boolean killThread = false;
	abstract void connect() throws Exception;
	abstract void disconnect();

	static void debug(String msg) {
	}

	/**
	 * The session is initialized before the thread starts, so processProtocol never runs on an
	 * unopened connection.
	 */
	protected void doConnect() throws Exception {
		proto.initializeMSPConnection(writeSupport);
		startProcessingThread();
	}

	protected void doDisconnect() {
		stopProcessingThread();
		try {
			proto.closeConnection(false);
		} catch(Exception e) {
		}
	}

	/**
	 * Thread.start works once per object, so a handler's processing thread cannot be restarted
	 * after it ends.
	 */
	void startProcessingThread() {
		debug("Starting message processing thread.");
		killThread = false;
		start();
	}

	void stopProcessingThread() {
		debug("Stopping message processing thread.");
		// killThread is set before the connection is closed, so the exception this close provokes
		// in run is reported as a requested stop rather than a failure.
		killThread = true;
		proto.closeConnection(true);
		if (running) {
			try {
				// Waits up to one second for the loop to end and then forces the thread to stop.
				join(1000);
				if (isAlive()) {
					stop();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			debug("message processing thread finished.");
		}
		running = false;
	}

	public void run() {
		running = true;
		debug("message processing thread started.");
		try {
			proto.processProtocol();
		} catch(Exception e) {
			logger.println(e.getMessage());
			running = false;
			// disconnected gets true only when the loop failed without a stop request.
			panel.disconnected(!killThread);
		}
		debug("message processing thread finishing.");
	}

}
