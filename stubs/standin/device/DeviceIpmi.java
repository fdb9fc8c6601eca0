/*
 * Stand-in KVM device: its IPMI part (RMCP / IPMI v1.5 LAN over UDP), answering the stand-in IPMI library.
 * Options: ipmiPort (default: system property ipmi.port, else 623); kind = bmc (default), blade or osa;
 * blades = present blade slots, e.g. 1,2,4,7 (blade kind); kvm = blade holding the KVM (default: first present);
 * cmm=slave makes this chassis manager the slave; usbMouse = USB mouse type, 0 Windows (default) or 1 other systems.
 *
 * Sessions: Get System GUID (App 37h) is answered outside a session. Get Session Challenge (App 39h) refuses an
 * unknown user (81h); Activate Session (App 3Ah) refuses an auth code other than the password (straight password
 * auth, D4h); every later request must carry an active session id and the password, else D4h; Close Session
 * (App 3Ch) ends it. GUID: 15 random bytes, last byte 10h (bmc), 20h (blade), 40h (osa) (rule: IPMIMessagingCommand).
 *
 * OEM commands, NetFn 30h (request data -> response data after the completion code):
 *   01h virtual-media status   [device 1|2]  -> [status: 0 idle, else in use]
 *   02h close virtual media    [device 1|2]  -> []            (ends that drive's redirection session)
 *   03h get keyboard/mouse     []            -> [model, release timeout on, release timeout ms, USB mouse type, mouse mode, mouse scale]
 *   04h set keyboard/mouse     [same 6 bytes] -> []
 *   05h CMM module status      []            -> [2, then per module: connected (1 = the module answering), 0 master / 1 slave]
 *   06h blade status           []            -> [14, then per slot 1..14: present 0|1, KVM here 0|1]
 *   07h route KVM to blade     [blade 1..14] -> []            (C9h if no blade is present there)
 *   05h-07h only for kind=blade (else C1h, as for any unknown command).
 */
package standin.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class DeviceIpmi {
	final KvmDevice dev;
	final Random random = new Random();
	final byte[] guid = new byte[16];
	boolean blade, slave;
	final boolean[] present = new boolean[14];
	int kvm;
	/** model, release timeout on, timeout 50 ms, USB mouse type, mouse mode, scale */
	final byte[] kbm = { 0, 1, 50, 0, 0, 2 };
	/** challenges of temporary session ids, and the active session ids */
	final Map<Integer, byte[]> challenges = new HashMap<Integer, byte[]>();
	final Set<Integer> sessions = new HashSet<Integer>();
	DatagramSocket socket;
	Thread thread;

	DeviceIpmi(KvmDevice dev) { this.dev = dev; }

	/** binds the UDP port and starts answering */
	void start() throws IOException {
		String kind = dev.opt("kind", "bmc");
		random.nextBytes(guid);
		guid[15] = (byte) (kind.equals("blade") ? 0x20 : kind.equals("osa") ? 0x40 : 0x10);
		blade = kind.equals("blade");
		slave = dev.opt("cmm", "master").equals("slave");
		for (String s : dev.opt("blades", "1,2,4,7").split(",")) present[Integer.parseInt(s.trim()) - 1] = true;
		for (int i = 13; i >= 0; i--) if (present[i]) kvm = i + 1;	// default: the first present blade
		if (dev.opt("kvm", null) != null) kvm = Integer.parseInt(dev.opt("kvm", null));
		kbm[3] = (byte) Integer.parseInt(dev.opt("usbMouse", "0"));
		socket = new DatagramSocket(Integer.parseInt(dev.opt("ipmiPort", "" + Integer.getInteger("ipmi.port", 623))));
		thread = new Thread("ipmi") {
			public void run() {
				byte[] in = new byte[512];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(in, in.length);
						socket.receive(p);
						byte[] out = answer(Arrays.copyOf(in, p.getLength()));
						if (out != null) socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					} catch (Exception e) {
						if (!socket.isClosed()) e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	void stop() {
		if (socket == null) return;
		socket.close();
		try {
			thread.join(2000);	// the port is free once the receiving thread has left
		} catch (InterruptedException e) { }
	}

	/** the response packet to a request packet, or null for one that is no IPMI request */
	synchronized byte[] answer(byte[] in) {
		if (in.length < 14 || in[3] != 7) return null;
		int auth = in[4], o = auth == 0 ? 14 : 30;
		if (in.length < o + 7) return null;
		int sid = le(in, 9), netFn = (in[o + 1] & 0xFF) >> 2, cmd = in[o + 5] & 0xFF;
		byte[] data = Arrays.copyOfRange(in, o + 6, o + (in[o - 1] & 0xFF) - 1);
		boolean pw = auth == 4 && Arrays.equals(Arrays.copyOfRange(in, 13, 29), pad(dev.password()));
		byte[] r;
		if (netFn == 6 && cmd == 0x37) r = ok(guid);
		else if (netFn == 6 && cmd == 0x39) {
			if (data.length < 17 || !Arrays.equals(Arrays.copyOfRange(data, 1, 17), pad(dev.user()))) r = new byte[] { (byte) 0x81 };
			else {
				int id = random.nextInt() | 1;
				byte[] ch = new byte[16];
				random.nextBytes(ch);
				challenges.put(id, ch);
				r = ok(new byte[] { (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24) }, ch);
			}
		} else if (netFn == 6 && cmd == 0x3A) {
			byte[] ch = challenges.remove(sid);
			if (!pw || ch == null || data.length < 22 || !Arrays.equals(ch, Arrays.copyOfRange(data, 2, 18))) r = new byte[] { (byte) 0xD4 };
			else {
				sessions.add(sid);
				r = ok(new byte[] { 4, (byte) sid, (byte) (sid >> 8), (byte) (sid >> 16), (byte) (sid >> 24), 1, 0, 0, 0, 4 });
			}
		} else if (!pw || !sessions.contains(sid)) r = new byte[] { (byte) 0xD4 };
		else if (netFn == 6 && cmd == 0x3C) {
			sessions.remove(le(data, 0));
			r = ok();
		}
		else if (netFn == 0x30) r = oem(cmd, data);
		else r = new byte[] { (byte) 0xC1 };
		// response: same session header, IPMI message from BMC (20h) to the remote console (81h)
		byte[] out = new byte[o + 7 + r.length];
		System.arraycopy(in, 0, out, 0, o - 1);
		out[o - 1] = (byte) (r.length + 7);
		out[o] = (byte) 0x81;
		out[o + 1] = (byte) ((netFn | 1) << 2);
		out[o + 2] = (byte) -(0x81 + ((netFn | 1) << 2));
		out[o + 3] = 0x20;
		out[o + 4] = in[o + 4];
		out[o + 5] = (byte) cmd;
		System.arraycopy(r, 0, out, o + 6, r.length);
		int sum = 0;
		for (int k = o + 3; k < out.length - 1; k++) sum += out[k];
		out[out.length - 1] = (byte) -sum;
		return out;
	}

	/** an OEM command (layouts above); completion code and data */
	byte[] oem(int cmd, byte[] d) {
		int n = d.length > 0 ? d[0] : 0;
		switch (cmd) {
		case 1: return n == 1 || n == 2 ? ok(new byte[] { (byte) dev.msp.status(n) }) : new byte[] { (byte) 0xC9 };
		case 2:
			if (n != 1 && n != 2) return new byte[] { (byte) 0xC9 };
			dev.msp.close(n);
			return ok();
		case 3: return ok(kbm);
		case 4:
			if (d.length < 6) return new byte[] { (byte) 0xC7 };
			System.arraycopy(d, 0, kbm, 0, 6);
			return ok();
		}
		if (!blade) return new byte[] { (byte) 0xC1 };
		switch (cmd) {
		case 5: return ok(new byte[] { 2, 1, (byte) (slave ? 1 : 0), 0, (byte) (slave ? 0 : 1) });
		case 6:
			byte[] b = new byte[29];
			b[0] = 14;
			for (int i = 0; i < 14; i++) {
				b[2 * i + 1] = (byte) (present[i] ? 1 : 0);
				b[2 * i + 2] = (byte) (kvm == i + 1 ? 1 : 0);
			}
			return ok(b);
		case 7:
			if (n < 1 || n > 14 || !present[n - 1]) return new byte[] { (byte) 0xC9 };
			kvm = n;
			dev.show("KVM switched to blade " + n);
			return ok();
		}
		return new byte[] { (byte) 0xC1 };
	}

	static byte[] ok(byte[]... parts) {
		byte[] r = new byte[1];
		for (byte[] p : parts) {
			int l = r.length;
			r = Arrays.copyOf(r, l + p.length);
			System.arraycopy(p, 0, r, l, p.length);
		}
		return r;
	}

	static byte[] pad(String s) {
		return Arrays.copyOf(s.getBytes(), 16);
	}

	static int le(byte[] b, int o) {
		return b.length < o + 4 ? 0 : (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
	}
}
