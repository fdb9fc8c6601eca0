package nn.pp.drvredir;

import java.io.IOException;

/**
 * Sector access to a redirected medium (ISO image or local drive) for MSPProto.
 */
interface DriveAccess
{
	/** MSP disc type: 0 CD-ROM, 1 floppy, 2 removable, 3 solid. */
	int getMSPDriveType() throws IOException;
	int getSectorSize();
	/** Index of the last sector. */
	int getSectorNo() throws IOException;
	void readCDSectors(long start, long count, byte[] buf) throws IOException;
	void writeCDSectors(long start, long count, byte[] buf) throws IOException;
}
