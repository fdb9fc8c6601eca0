/*
 * Stand-in for the outside IPMI library: the one place that frames requests (RMCP + IPMI v1.5 LAN over UDP,
 * port from the system property ipmi.port, default 623) and runs the session (Get Session Challenge,
 * Activate Session with the password as straight-password auth code, Close Session).
 */
package com.supermicro.ipmi;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IPMIInterface implements ISessionController {
	public static final int APP = 0x06, OEM = 0x30;
	final IPMIInterfaceConfig config;
	int sessionId, sessionSeq, rqSeq;
	int authType;

	IPMIInterface(IPMIInterfaceConfig config) { this.config = config; }

	/** opens a session with the config's user and password; null if the device refuses or does not answer */
	public static IPMIInterface open(IPMIInterfaceConfig c) {
		IPMIInterface i = new IPMIInterface(c);
		try {
			byte[] r = i.call(APP, 0x39, cat(new byte[] { 4 }, pad(c.getUserName())));
			i.sessionId = le(r, 0);
			i.authType = 4;
			byte[] challenge = new byte[16];
			System.arraycopy(r, 4, challenge, 0, 16);
			r = i.call(APP, 0x3A, cat(new byte[] { 4, 4 }, challenge, new byte[] { 1, 0, 0, 0 }));
			i.sessionId = le(r, 1);
			i.sessionSeq = le(r, 5);
			return i;
		} catch (IPMIException e) {
			return null;
		}
	}

	public boolean closeSession() {
		try {
			call(APP, 0x3C, new byte[] { (byte) sessionId, (byte) (sessionId >> 8), (byte) (sessionId >> 16), (byte) (sessionId >> 24) });
			return true;
		} catch (IPMIException e) {
			return false;
		}
	}

	/** sends one request; returns the response data after a zero completion code */
	public synchronized byte[] call(int netFn, int cmd, byte[] data) throws IPMIException {
		rqSeq = (rqSeq + 1) & 0x3F;
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(0x20); m.write(netFn << 2); m.write(-(0x20 + (netFn << 2)));
		m.write(0x81); m.write(rqSeq << 2); m.write(cmd); m.write(data, 0, data.length);
		byte[] msg = m.toByteArray();
		int sum = 0;
		for (int k = 3; k < msg.length; k++) sum += msg[k];
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(6); p.write(0); p.write(0xFF); p.write(7);
		p.write(authType);
		int seq = sessionSeq == 0 ? 0 : sessionSeq++;
		for (int k = 0; k < 32; k += 8) p.write(seq >> k);
		for (int k = 0; k < 32; k += 8) p.write(sessionId >> k);
		if (authType != 0) p.write(pad(config.getPassword()), 0, 16);
		p.write(msg.length + 1); p.write(msg, 0, msg.length); p.write(-sum);
		byte[] out = p.toByteArray();
		try (DatagramSocket s = new DatagramSocket()) {
			s.connect(InetAddress.getByName(config.getIp()), Integer.getInteger("ipmi.port", 623));
			s.setSoTimeout(config.timeout * 1000);
			for (int t = 0; t <= config.retry; t++) {
				s.send(new DatagramPacket(out, out.length));
				byte[] in = new byte[512];
				DatagramPacket d = new DatagramPacket(in, in.length);
				try {
					while (true) {
						s.receive(d);
						int o = in[4] == 0 ? 14 : 30;	// start of the IPMI message
						int n = in[o - 1] & 0xFF;
						if (d.getLength() < o + n || n < 8 || (in[o + 4] & 0xFF) >> 2 != rqSeq || (in[o + 5] & 0xFF) != cmd) continue;
						if (in[o + 6] != 0) throw new IPMIException("IPMI command 0x" + Integer.toHexString(cmd) + " failed, completion code 0x" + Integer.toHexString(in[o + 6] & 0xFF));
						byte[] r = new byte[n - 8];
						System.arraycopy(in, o + 7, r, 0, r.length);
						return r;
					}
				} catch (java.net.SocketTimeoutException e) { }
			}
		} catch (java.io.IOException e) {
			throw new IPMIException("No answer from " + config.getIp() + ": " + e.getMessage());
		}
		throw new IPMIException("No answer from " + config.getIp());
	}

	static byte[] pad(String s) {
		byte[] b = new byte[16], v = (s == null ? "" : s).getBytes();
		System.arraycopy(v, 0, b, 0, Math.min(16, v.length));
		return b;
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts) o.write(b, 0, b.length);
		return o.toByteArray();
	}

	static int le(byte[] b, int o) {
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
	}
}
