/*
 * Wraps a native Drive Redirection library for access to local drives. The constructor loads the
 * library at most once per JVM, fetching it through LibraryDownloader from the code base URL or,
 * when that URL is null, from a local file. initDriveRedirection obtains a native handle kept in
 * cdExt, and most handle-based methods check it for 0 and then do nothing or return a fallback
 * value, so it must be called before openDrive and the sector methods. Most native calls return 0
 * for success and otherwise an error number, which getErrorString turns into the text of the
 * thrown IOException. The synchronized methods serialize drive calls on one instance.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import nn.pp.rc.ConfirmDialog;
import nn.pp.rc.T;

/**
 * Provides access to local drives through the native Drive Redirection library.
 */

public class DrvRedirNative implements DriveAccess
{
    native boolean isSupportedByOSVersion();
    private native String cdExtGetAvailableDrives();
    private native long cdExtractionInit();
    private native void cdExtractionCleanup(long cdExtraction);
    private native boolean cdExtMediumChangeSupported(long cdExt);
    private native String getErrorString(int errorNo);
    private native int cdExtractionWriteISOImage(String file, String iso_name, int no_write_support);
    
    private native int cdExtGetDriveGeometry(long cdExt);
    private native int cdExtGetMSPDriveType(long cdExt);
    private native String cdExtGetDriveTypeString(String drive_name);
    private native int cdExtGetDriveType(String drive_name);
    private native int cdExtOpenDrive(long cdExt, String drive_name);
    private native int cdExtCloseDrive(long cdExt);
    private native int cdExtLockDriveRemoval(long cdExt, boolean lock);
    private native int cdExtLockDriveAccess(long cdExt, boolean exclusive, boolean read, boolean write);
    private native int cdExtGetSectorSize(long cdExt);
    private native int cdExtGetSectorNo(long cdExt);
    private native int cdExtReadCDSectors(long cdExt, long startSector, long numSectors, byte buffer[]);
    private native int cdExtWriteCDSectors(long cdExt, long startSector, long numSectors, byte buffer[]);
    private native int cdExtGetMediumChangeState(long id);
    private native int cdExtMediumRemovedForChange(long id);
    private native int cdExtMediumInsertedAfterChange(long id);
  
    /**
     * Shared by all instances so later constructions skip loading the library; it is set only
     * after a load succeeds, so a failed load is tried again next time.
     */
    private static boolean already_loaded = false;
    
    final static int CD_EXT_MEDIUM_NO_CHANGE = 0;
    final static int CD_EXT_MEDIUM_REMOVED   = 1;
    final static int CD_EXT_MEDIUM_CHANGED   = 2;

    /**
     * Null selects loading the library from a local file instead of downloading it.
     */
    private URL codeBase;
    
    /**
     * Native handle from cdExtractionInit; 0 means there is none, either before init or after
     * cleanup.
     */
    long cdExt = 0;
    
    /**
     * The native call returns one character per drive letter, so "CD" yields drives "C:" and "D:",
     * each with the type string for its letter. Returns null, not an empty array, when there are
     * no drives, and needs no handle since only letters go to the native side.
     */
    Drive[] getAvailableDrives()
    {
        Drive[] drives = null;
        
        String names = cdExtGetAvailableDrives();
        if(names != null && names.length() > 0)
        {
            drives = new Drive[names.length()];
            for(int i = 0; i < names.length(); i++)
                drives[i] = new Drive(names.charAt(i) + ":", getDriveTypeString(names.charAt(i) + ""));
        }
        return drives;
    }
    
    /**
     * A 0 handle from the library is reported as an IOException, and the handle-based calls stay
     * inert.
     */
    void initDriveRedirection() throws Exception
    {
        cdExt = cdExtractionInit();
        if(cdExt == 0)
            throw new IOException(T.__("Could not initialize Drive Redirection library."));
    }
   
    /**
     * Resetting cdExt to 0 means repeated calls, including the one from finalize, release the
     * handle only once.
     */
    void cleanupDriveRedirection()
    {
        if(cdExt != 0)
            cdExtractionCleanup(cdExt);
        cdExt = 0;
    }
    
    public boolean mediumChangeSupported()
    {
        if(cdExt != 0)
            return cdExtMediumChangeSupported(cdExt);
        else
            return false;
    }
    
    /**
     * Needs no handle; any nonzero status becomes an IOException carrying the library's message
     * for that code.
     */
    void writeISOImage(String srcPath, String dstName, int flags) throws IOException
    {
        int status = cdExtractionWriteISOImage(srcPath, dstName, flags);
        if(status != 0)
            throw new IOException(T.__("Could not write ISO image:") + " " + getErrorString(status));
    }
    
    synchronized void getDriveGeometry() throws IOException
    {
        if(cdExt != 0)
        {  
            int status = cdExtGetDriveGeometry(cdExt);
            if(status != 0)
                throw new IOException(T.__("Could not query drive geometry:") + " " + getErrorString(status));
        }
    }

    /**
     * A native result of 0 or more is the type itself and a negative one is an error number;
     * without a handle 0 is returned.
     */
    public synchronized int getMSPDriveType() throws IOException
    {
        if(cdExt != 0)
        {  
            int status = cdExtGetMSPDriveType(cdExt);
            if(status < 0)
                throw new IOException(T.__("Could not query drive type:") + " " + getErrorString(status));
            return status;
        }
        
        return 0;
    }
    
    synchronized String getDriveTypeString(String drivename)
    {
        return cdExtGetDriveTypeString(drivename);
    }
    
    synchronized void openDrive(String drivename) throws IOException
    {
        if(cdExt != 0)
        {  
            int status = cdExtOpenDrive(cdExt, drivename);
            if(status != 0)
                throw new IOException(T.__("Could not open drive:") + " " + getErrorString(status));
        }
    }

    synchronized void closeDrive() throws IOException
    {
        if(cdExt != 0)
        {
            int status = cdExtCloseDrive(cdExt);
            if(status != 0)
                throw new IOException(T.__("Could not close drive:") + " " + getErrorString(status));
        }
    }

    synchronized void lockDriveRemoval(boolean lock) throws IOException
    {
        if(cdExt != 0)
        {  
            cdExtLockDriveRemoval(cdExt, lock);
        }
    }

    synchronized void lockDriveAccess(boolean exclusive, boolean allowwrite) throws IOException
    {
        if(cdExt != 0)
        {  
            int status = cdExtLockDriveAccess(cdExt, false, exclusive, allowwrite);
            if(status != 0)
                throw new IOException(T.__("Could not lock drive access:") + " " + getErrorString(status));
        }
    }

    /**
     * Without a handle this and getSectorNo return 1 instead of failing.
     */
    public synchronized int getSectorSize()
    {
        if(cdExt != 0)
            return cdExtGetSectorSize(cdExt);
        else
            return 1;
    }

    public synchronized int getSectorNo()
    {
        if(cdExt != 0)
            return cdExtGetSectorNo(cdExt);
        else
            return 1;
    }

    /**
     * Without a handle the buffer is left untouched and no error is raised; with one, a nonzero
     * status becomes an IOException.
     */
    public synchronized void readCDSectors(long startSector, long numSectors, byte buffer[]) throws IOException
    {
        if(cdExt != 0)
        {
            int status = cdExtReadCDSectors(cdExt, startSector, numSectors, buffer);
            if(status != 0)
                throw new IOException(T.__("Could not read from drive:") + " " + getErrorString(status));
        }
    }

    /**
     * Same handle check and status handling as readCDSectors.
     */
    public synchronized void writeCDSectors(long startSector, long numSectors, byte buffer[]) throws IOException
    {
        if(cdExt != 0)
        {
            int status = cdExtWriteCDSectors(cdExt, startSector, numSectors, buffer);
            if(status != 0)
                throw new IOException(T.__("Could not write to drive:") + " " + getErrorString(status));
        }
    }
    
    public int getMediumChangeState() 
    {
        return cdExtGetMediumChangeState(cdExt);
    }
    public synchronized void mediumRemovedForChange()
    {
        cdExtMediumRemovedForChange(cdExt);
    }
    public synchronized void mediumInsertedAfterChange()
    {
        cdExtMediumInsertedAfterChange(cdExt);
    }
    
    /**
     * With a code base the library is downloaded, otherwise taken from a local file; any Throwable
     * from System.load, such as UnsatisfiedLinkError, is rethrown as a plain Exception keeping
     * only its message.
     */
    private void loadNativeCode() throws Exception
    {
        LibraryDownloader downloader = new LibraryDownloader();
        File libPath;
        if(codeBase != null)
        {
            libPath = downloader.downloadFromWeb(codeBase.toString());
        }
        else 
        {
            libPath = downloader.downloadFromLocalFile();
        }
        // load Library file.
        try {
            System.load(libPath.getCanonicalPath().trim());
        } catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
    }
    
    /**
     * Load failures are printed and rethrown as IOException, so construction fails without setting
     * the loaded flag.
     */
    public DrvRedirNative(URL codeBase) throws Exception
    {
        this.codeBase = codeBase;
        try
        {
            if(!already_loaded)
            {
                loadNativeCode();
                already_loaded = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Releases the native handle when the object is collected, unless cleanupDriveRedirection
     * already did.
     */
    protected void finalize() 
    {
        cleanupDriveRedirection();
    }
    
    /**
     * Asks the user whether to go on after locking drive access failed, and returns the dialog's
     * yes flag as read once show returns.
     */
    public boolean showLockConfirm()
    {
        ConfirmDialog d = new ConfirmDialog(T.__("Access to the selected drive could not be locked.\n"
                + "If you continue, the remote computer may get confused when\n"
                + "the local computer writes data to the disk. The drive cache\n"
                + "in the remote computer does not expect this.\n\n"
                + "If you have Write Support enabled, this will certainly lead\n"
                + "to file system errors and destroy the data on the disk.\n\n"
                + "Do you want to continue?"),
                T.__("Locking drive failed."), ConfirmDialog.YES_NO, true);
        d.show();
        return d.yes;
        
    }
}
