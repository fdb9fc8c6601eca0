/*
 * Redirects a disk or CD image file that the user picks in a file dialog. chooseIsoFile must run
 * first: it stores the chosen directory and name and rejects any file that neither the floppy
 * check nor the ISO check of the DrvRedirIso accepts. connect then opens that file and starts the
 * inherited connection. disconnect tears the connection down before closing the file.
 */
package nn.pp.drvredir;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.RFBProfile;
import nn.pp.rc.T;

class ConnectionHandlerIso extends ConnectionHandler {  
    /**
     * Field initializers run after the superclass constructor, so this reads drvAccess as that
     * constructor left it.
     */
    DrvRedirIso  iso = (DrvRedirIso)drvAccess;
 
    String directory, filename;
    
    ConnectionHandlerIso(RFBProfile prof, DrvRedirSettingsPanel parentPanel,
        PrintStream logger, int msIndex) {
        super(prof, parentPanel, new DrvRedirIso(), logger, msIndex);
    }

    void chooseIsoFile(Frame parent)   throws IOException {
        FileDialog fd;
        fd = new FileDialog(parent, T.__("Choose ISO image to redirect"),
            FileDialog.LOAD);
        fd.setDirectory(System.getProperty("user.home"));
        // FileDialog is modal, so show returns only after the user picks a file or cancels; on
        // cancel getFile returns null and the check below throws.
        fd.show();
        filename = fd.getFile();
        directory = fd.getDirectory();

        if (filename == null || directory == null)
            throw new IOException(T.__("No ISO file chosen"));

        // Opened read-only only to probe the content. A missing file fails here with an
        // IOException, and the finally block closes the file even if a check throws.
        RandomAccessFile raf = new RandomAccessFile(
            new File(directory, filename), "r");
        boolean isImage;
        try {
            isImage = (iso.isFloppy(raf) || iso.isIso(raf));
        } finally {
            try {
                raf.close();
            } catch (IOException e) {
            }
        }
        // A rejected file shows a warning and then throws, so the caller does not go on to
        // connect; directory and filename still hold the rejected values.
        if (!isImage) {
            new ConfirmDialog(
                "The file you selected is not a valid image file.",
                "Warning", ConfirmDialog.OK, true).show();
            throw new IOException(T.__("Invalid file selected"));
        }

        debug("Redirecting file " + filename);
    }

    void connect() throws Exception {
        // We assume that we already have a valid filename chosen,
        // otherwise we can't be connected.
        iso.openFile(directory, filename);

        doConnect();
    }

    void disconnect() {
        doDisconnect();
        iso.closeFile();
    }
}
