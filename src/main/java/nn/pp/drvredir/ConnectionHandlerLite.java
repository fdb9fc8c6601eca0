/*
 * Base for the headless redirection handlers: it builds the MSPProto for the given drive access
 * and runs that protocol's message loop on this same Thread object. Subclasses implement connect
 * and disconnect around doConnect and doDisconnect. doConnect initialises the protocol and starts
 * the thread; doDisconnect stops the thread and closes the connection. The running and killThread
 * flags are shared between the caller and run, and they tell a requested stop apart from a loop
 * that ended on an error.
 */
package nn.pp.drvredir;

import java.io.PrintStream;

import nn.pp.rc.RFBProfile;

//////////////////////////////////////////////////////////////////////////////
// The ConnectionHandlerLite runs the message loop of the protocol in its
// own thread, handling the connection for the ConnectionHandlers
//////////////////////////////////////////////////////////////////////////////

abstract class ConnectionHandlerLite extends Thread  {
    RFBProfile      prof;
    DriveAccess     drvAccess;
    MSPProto        proto;
    PrintStream     logger;

    /**
     * Passed to initializeMSPConnection in doConnect, so a subclass must set it before connect.
     */
    boolean writeSupport = false;

    boolean running;
    boolean killThread = false;

    ConnectionHandlerLite(RFBProfile prof, DriveAccess drvAccess,
        PrintStream logger, int msIndex) {


        this.prof = prof;
        this.drvAccess = drvAccess;
        this.logger = logger;
        this.writeSupport = writeSupport;

        proto = new MSPProto(prof, logger, drvAccess, msIndex);
    }

    static void debug(String s) {
    }

    abstract void   connect() throws Exception;
    abstract void   disconnect();

    protected void doConnect() throws Exception {
        proto.initializeMSPConnection(writeSupport);
        startProcessingThread();
    }

    protected void doDisconnect() {
        stopProcessingThread();
        try {   proto.closeConnection(false);   } catch (Exception e) {}
    }


    /**
     * A Thread can be started only once, so each handler object supports a single connect; a
     * second start throws IllegalThreadStateException.
     */
    void startProcessingThread() {
        debug("Starting message processing thread.");
        killThread = false;
        start();
    }

    void stopProcessingThread() {
        debug("Stopping message processing thread.");
        // The flag is set before the connection is closed, so any exception processProtocol throws
        // from here on counts as a requested stop in run and does not trigger disconnect again.
        killThread = true;
        proto.closeConnection(true);
        // running is false when run never began or has already failed, and then the wait is
        // skipped; otherwise it waits up to one second and then forces the thread to end.
        if (running) {
            try {
                this.join(1000);
                if (this.isAlive())
                    this.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            debug("message processing thread finished.");
        }
        running = false;
    }

    public  void    run() {
        running = true;
        debug("message processing thread started.");
        try {
            proto.processProtocol();
        } catch (Exception e) {
            running = false;
            // An error that was not a requested stop tears the redirection down through the
            // subclass's disconnect.
            if (!killThread)
                disconnect();
        }
        debug("message processing thread finishing.");
    }
}
