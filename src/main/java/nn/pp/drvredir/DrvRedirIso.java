/*
 * Presents a disk image file as a read-only drive through DriveAccess. openFile opens the file and
 * picks its geometry: images that pass the isFloppy size test get the floppy type and 512-byte
 * sectors, and all others keep the CD-ROM type and 2048-byte sectors. The sector methods then turn
 * sector numbers into byte offsets on the shared RandomAccessFile, so openFile must run before
 * them, and closeFile ends use.
 */
package nn.pp.drvredir;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import nn.pp.rc.T;

class DrvRedirIso implements DriveAccess
{
    /**
     * Opened read-only by openFile and set back to null by closeFile; every sector method reads
     * through it.
     */
    RandomAccessFile file; 
    
    private static final int ISO_SECTOR_SIZE = 2048;
    private static final int FLOPPY_SECTOR_SIZE = 512;
    
    // Drive type reported for the image: 0 for ISO images, 1 for floppy images
    private int mspType = MSPProto.MSP_DISC_TYPE_CDROM;
    
    private int sectorSize = ISO_SECTOR_SIZE;
    
    private boolean debug = false;
    
    private static final int TAGLEN = 5;
    private static final int ISO9660_MAGIC_POS = 32769;
    private static final String ISOTAG = "CD001";
    
    /**
     * Mode "r" opens the image read-only; a missing file makes the RandomAccessFile constructor
     * throw FileNotFoundException.
     */
    void openFile(String directory, String filename) throws IOException
    {
        file = new RandomAccessFile(new File(directory, filename), "r");
        
        if(file == null)
            throw new IOException(T.__("Could not open file"));
        
        // Classification is by size alone: a 1,474,560-byte image is 2880 sectors of 512 bytes and
        // so becomes a floppy.
        if(isFloppy(file))
        {
            mspType = MSPProto.MSP_DISC_TYPE_FLOPPY;
            sectorSize = FLOPPY_SECTOR_SIZE;
        }
        
    }
    
    /**
     * Exceptions from close are swallowed so closing cannot fail, and a second call does nothing
     * because of the null check.
     */
    void closeFile()
    {
        if(file != null)
        {
            try
            {
                file.close();
            }
            catch(IOException e)
            {
            }
        }
        
        file = null;
    }

    
    /**
     * Accepts any length up to 2,949,120 bytes that is a whole number of 512-byte sectors, so a
     * zero-length file also passes; the file pointer is not moved.
     */
    boolean isFloppy(RandomAccessFile file) throws IOException
    {
        long length = file.length();
        if(length > 1024 * 2880 || length % FLOPPY_SECTOR_SIZE != 0)
        {
            if(debug)
                System.out.println("Image file is not a floppy image!");
            return false;
        }
        
        if(debug)
            System.out.println("Image file is floppy image");
        
        return true;
    }
    
    /**
     * Reads five bytes at offset 32769 and compares them with ISOTAG; the pointer saved before the
     * seek is restored after a successful read, and a file too short for the read makes readFully
     * throw, which returns false.
     */
    boolean isIso(RandomAccessFile file) throws IOException
    {
        long length = file.length();
        if(length < ISO9660_MAGIC_POS + TAGLEN || length % 512 != 0)
        {
            if(debug)
                System.out.println("Image file is not a ISO image, size doesn't match!");
        }
        
        byte[] asBuffer = new byte[TAGLEN];
        try
        {
            long pos = file.getFilePointer();
            file.seek(ISO9660_MAGIC_POS);
            file.readFully(asBuffer, 0, TAGLEN);
            file.seek(pos);
        }
        catch(IOException e)
        {
            return false;
        }
        
        String tag = new String(asBuffer);
        if(!ISOTAG.equals(tag))
        {
            if(debug)
                System.out.println("Image file is not a ISO image, tag doesn't match (" + tag + " - " + ISOTAG + ")");
        
            return false;
        }
        
        if(debug)
            System.out.println("Image file is ISO image");
        
        return true;
    }

    public boolean mediumChangeSupported()
    {
        return false;
    }
    
    public int getMSPDriveType()
    {
        return mspType;
    }

    public int getSectorSize()
    {
        return sectorSize;
    }

    /**
     * Returns the index of the last sector, not the count: a 1,474,560-byte floppy image gives
     * 2880 - 1 = 2879.
     */
    public int getSectorNo() throws IOException
    {
        return (int) (file.length() / sectorSize) - 1;
    }

    /**
     * The byte offset is sector * sectorSize, so with 2048-byte sectors sector 16 starts at 32768;
     * buffer must hold numSectors * sectorSize bytes, and reading past the end of the image makes
     * readFully throw EOFException.
     */
    public void readCDSectors(long sector, long numSectors, byte[] buffer)
	    throws IOException
    {
        file.seek(sector * sectorSize);
        file.readFully(buffer, 0, (int) (numSectors * sectorSize));
    }
    
    /**
     * Always fails, matching the read-only mode openFile uses.
     */
    public void writeCDSectors(long sector, long numSectors, byte[] buffer)
            throws IOException
    {
        throw new IOException(T.__("Writing not supported"));
    }

}
