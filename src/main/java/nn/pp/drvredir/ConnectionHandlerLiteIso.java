/*
 * Redirects a disk or CD image file given by path, without a dialog, and logs problems to the
 * supplied stream. chooseIsoFile must precede connect: it stores the path and accepts it only if
 * DrvRedirIso recognises it as a floppy or ISO image. connect splits the path into parent
 * directory and name for openFile and starts the protocol. disconnect stops the protocol before
 * closing the file. main redirects one image for testing.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

//////////////////////////////////////////////////////////////////////////////
// ConnectionHandlerLiteIso redirects a disk or cd image file
//////////////////////////////////////////////////////////////////////////////

class ConnectionHandlerLiteIso extends ConnectionHandlerLite {
    DrvRedirIso  iso = (DrvRedirIso)drvAccess;
 
    String filename;

    /**
     * Hides the inherited logger field; the constructor stores the same stream in both.
     */
    PrintStream logger;

    ConnectionHandlerLiteIso(RFBProfile prof, PrintStream logger,
        int msIndex) {
        super(prof, new DrvRedirIso(), logger, msIndex);
        this.logger = logger;
    }

    void chooseIsoFile(String new_filename)   throws IOException {
        // Stored before any check, so after a rejected choice filename still holds that path.
        filename = new_filename;

        if (filename == null)
            throw new IOException(T.__("No ISO file chosen"));

        // Opened read-only only to probe the content. A missing file throws here, and the finally
        // block closes the file even if a check throws.
        RandomAccessFile raf = new RandomAccessFile(new File(filename), "r");
        boolean isImage;
        try {
            isImage = (iso.isFloppy(raf) || iso.isIso(raf));
        } finally {
            try {
                raf.close();
            } catch (IOException e) {
            }
        }
        if (!isImage) {
            logger.println(filename + " is not a valid image file.");
            throw new IOException(T.__("Invalid file"));
        }

        debug("Redirecting file " + filename);
    }

    void connect() throws Exception {
        // We assume that we already have a valid filename chosen,
        // otherwise we can't be connected.

        File file = new File(filename);
        // For a path with no directory part, getParent returns null, and openFile receives that
        // null.
        iso.openFile(file.getParent(), file.getName());

        doConnect();
    }

    void disconnect() {
        doDisconnect();
        iso.closeFile();
    }
    
    public static void main(String[] args) {
        RFBProfile prof = new RFBProfile();
        prof.remoteHost = "192.168.10.245";
        prof.username = "ADMIN";
        prof.password = "ADMIN";
        prof.driveRedirectionNoDrives = 2;
        prof.driveRedirection = true;

        ConnectionHandlerLiteIso ch = new ConnectionHandlerLiteIso(prof,
            System.out, 1);
        try {
            ch.chooseIsoFile("d:\\iso\\cd1.iso");
            ch.connect();
            System.out.println("Done");
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception se) {
            se.printStackTrace();
        }
        try {
            Thread.sleep(1000000);
        } catch (InterruptedException e) {
        }
    }
}
