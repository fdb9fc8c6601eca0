/*
 * Stand-in for the KVM device's drive-redirection (MSP) server: it takes a drive or image from the
 * console's drive redirection and reads all of it.
 * Options: mspOut=<file> gets what was read; sessionId=<id> is the session id a login may use.
 */
package standin.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class DeviceMsp {
	/** first 5 bytes of the client's MSP init constant, which the version messages share */
	static final byte[] PREFIX = { 0x65, 0x2D, 0x52, 0x49, 0x43 };
	/** bytes per read request */
	static final int CHUNK = 65536;

	final KvmDevice dev;
	/** the open sessions' output on slot 1 and 2, and whether the device has sent them quit */
	private final DataOutputStream[] open = new DataOutputStream[2];
	private final boolean[] quit = new boolean[2];

	DeviceMsp(KvmDevice dev) { this.dev = dev; }

	/** serves one MSP connection; the first 11 bytes (the MSP init constant) are already read from in */
	void serve(Socket s, InputStream in) throws IOException {
		try {
			DataInputStream is = new DataInputStream(in);
			DataOutputStream os = new DataOutputStream(s.getOutputStream());
			is.readFully(new byte[8]);
			os.write(PREFIX);
			os.writeBytes(" MSP 01.02\n");
			is.readFully(new byte[16]);
			if (!login(is, os)) {
				os.write(new byte[] { (byte) 0x80, 0, 5 });
				return;
			}
			os.write(new byte[] { (byte) 0x80, 1, 0 });
			ByteBuffer rq = read(is, 12);
			int slot = (rq.get(1) & 0xff) + 1, disc = rq.get(4) & 0xff, size = rq.getShort(6) & 0xffff;
			int reason = slot > 2 ? 8 : 0;
			synchronized (this) {
				if (reason == 0 && open[slot - 1] != null)
					reason = 2;
				if (reason == 0) {
					open[slot - 1] = os;
					quit[slot - 1] = false;
				}
			}
			os.write(new byte[] { (byte) 0x80, (byte) (reason == 0 ? 1 : 0), (byte) reason });
			if (reason == 0)
				session(slot, is, os, disc, size, (rq.getInt(8) & 0xffffffffL) + 1);
		} finally {
			s.close();
		}
	}

	/** user and password, or the session id by challenge and response */
	private boolean login(DataInputStream is, DataOutputStream os) throws IOException {
		int type = is.read();
		if (type == 0) {
			ByteBuffer h = read(is, 5);
			String u = new String(read(is, h.getShort(1) & 0xffff).array());
			String p = new String(read(is, h.getShort(3) & 0xffff).array());
			return u.equals(dev.user()) && p.equals(dev.password());
		}
		if (type != 6)
			return false;
		byte[] ch = new byte[73];
		new SecureRandom().nextBytes(ch);
		os.write(ch);
		MessageDigest md = digest("MD5");
		md.update(ch, 9, 64);
		String id = dev.opt("sessionId", null);
		String resp = new String(read(is, 41).array(), "ISO-8859-1");
		return id != null && resp.equals("MSP RESP=" + String.format("%032X", new BigInteger(1, md.digest(id.getBytes("ISO-8859-1")))));
	}

	/** reads the medium in chunks, then keeps the session until quit or EOF */
	private void session(int slot, DataInputStream is, DataOutputStream os, int disc, int size, long sectors)
			throws IOException {
		String name = dev.opt("mspOut", null), tag = "MSP drive " + slot + ": ";
		OutputStream out = disc == 0xff || name == null ? null : new FileOutputStream(name);
		MessageDigest md = digest("SHA-256");
		long pos = 0, len = 0;
		boolean done = disc == 0xff;
		dev.show(tag + "connected, " + (done ? "no medium" : sectors + " sectors of " + size + " bytes"));
		try {
			if (!done)
				request(slot, os, pos, sectors, size);
			for (int t; (t = is.read()) >= 0 && t != 0x03; ) {
				if (t == 0x02) {
					ByteBuffer h = read(is, 11);
					int err = h.get(0), n = h.getShort(1) & 0xffff;
					byte[] d = read(is, n * (h.getShort(3) & 0xffff)).array();
					md.update(d);
					if (out != null)
						out.write(d);
					len += d.length;
					pos += n;
					if (err != 0)
						dev.show(tag + "read error " + err + " at sector " + pos);
					if (err == 0 && pos < sectors && request(slot, os, pos, sectors, size))
						continue;
					if (!done) {
						if (out != null)
							out.close();
						dev.show(tag + "read " + len + " bytes" + (out != null ? " to " + name : "")
							+ ", SHA-256 " + String.format("%064x", new BigInteger(1, md.digest())));
					}
					done = true;
				} else if (t == 0x01)
					dev.show(tag + "medium " + ((read(is, 11).get(3) & 0xff) == 0xff ? "removed" : "changed"));
				else if (t == 0x04)
					send(slot, os, new byte[] { 0x05 });
				else if (t != 0x05) {
					dev.show(tag + "unknown message " + t);
					break;
				}
			}
		} finally {
			synchronized (this) {
				open[slot - 1] = null;
			}
			if (out != null)
				out.close();
			dev.show(tag + "closed");
		}
	}

	/** asks for the next chunk, unless quit was sent */
	private boolean request(int slot, DataOutputStream os, long pos, long sectors, int size) throws IOException {
		int n = (int) Math.min(Math.max(CHUNK / size, 1), sectors - pos);
		return send(slot, os, ByteBuffer.allocate(8).put((byte) 0x81).put((byte) 0).putShort((short) n)
			.putInt((int) pos).array());
	}

	private synchronized boolean send(int slot, DataOutputStream os, byte[] b) throws IOException {
		if (quit[slot - 1])
			return false;
		os.write(b);
		return true;
	}

	/** virtual-media status of slot 1 or 2: 0 idle (also once quit is sent), 1 in use */
	synchronized int status(int slot) {
		return slot >= 1 && slot <= 2 && open[slot - 1] != null && !quit[slot - 1] ? 1 : 0;
	}

	/** ends the MSP session on slot 1 or 2 (sends quit) */
	synchronized void close(int slot) {
		if (status(slot) == 0)
			return;
		quit[slot - 1] = true;
		try {
			open[slot - 1].write(new byte[] { 0x03, 0x01 });
		} catch (IOException e) {
			dev.show("MSP drive " + slot + ": " + e);
		}
	}

	private static ByteBuffer read(DataInputStream is, int n) throws IOException {
		byte[] b = new byte[n];
		is.readFully(b);
		return ByteBuffer.wrap(b);
	}

	private static MessageDigest digest(String alg) {
		try {
			return MessageDigest.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
