/*
 * Wraps an output stream as a DataOutputStream that counts the bytes passed through its write
 * methods, so a monitor can poll and reset the total with getAndClearOut; the input side reports
 * an empty MonitorData.
 */
package nn.pp.rc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MonitoringOutputStream extends DataOutputStream implements MonitoringStream
{
	OutputStream out;
	int count;
	public MonitoringOutputStream(OutputStream out) {
		super( out );
		this.out = out;
	}
	public void write(int b) throws IOException
	{
		out.write( b );
		// The count is raised only after the underlying write returns, so the bytes of a write
		// that throws are not counted.
		synchronized( this ) {
			count ++;
		}
	}
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		synchronized( this ) {
			count += len;
		}
	}
	public void write(byte[] b) throws IOException 
	{
		write(b, 0, b.length);
	}
	public final void writeUnsignedShort( int v ) throws IOException {
		write((v >> 8) & 0xFF);
		write((v >> 0) & 0xFF);
    	}
	public final void writeUnsignedInt( long v ) throws IOException {
		write((int)((v >> 24) & 0xFF));
		write((int)((v >> 16) & 0xFF));
		write((int)((v >>  8) & 0xFF));
		write((int)((v >>  0) & 0xFF));
	}
        public synchronized MonitorData getAndClearIn() {
		return new MonitorData(0);
	}
        /**
         * Synchronized like the increments, so no byte counted between the read and the reset is
         * lost.
         */
        public synchronized int getAndClearOut() {
		int ret=count;
		count=0;
		return ret;
	}		
}
