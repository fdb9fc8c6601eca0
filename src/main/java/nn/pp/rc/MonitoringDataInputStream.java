package nn.pp.rc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * DataInputStream with a traffic count (fed by increaseCounters only) and stall(), which hands
 * read-ahead bytes back so the next read returns them first.
 */
public class MonitoringDataInputStream extends DataInputStream implements MonitoringStream {
	private PushbackInputStream pin;
	private int count;

	// Returns stalled bytes alone when there are any, so a read never blocks behind them.
	private static class Stall extends PushbackInputStream {
		Stall(InputStream in) {
			super(in, 65536);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int avail = buf.length - pos;
			return super.read(b, off, avail > 0 && len > avail ? avail : len);
		}
	}

	public MonitoringDataInputStream(InputStream in) {
		super(new Stall(in));
		pin = (PushbackInputStream) this.in;
	}

	public final long readUnsignedInt() throws IOException {
		return readInt() & 0xFFFFFFFFL;
	}

	public void stall(byte[] buf, int off, int len) {
		if (len <= 0)
			return;
		try {
			pin.unread(buf, off, len);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public synchronized void increaseCounters(int n) {
		count += n;
	}

	public synchronized MonitorData getAndClearIn() {
		MonitorData d = new MonitorData(count);
		count = 0;
		return d;
	}

	public int getAndClearOut() {
		return 0;
	}
}
