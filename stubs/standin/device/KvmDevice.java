/*
 * Stand-in for the KVM-over-IP device that this console talks to (a device we cannot have here).
 * This file: the RFB console part (protocol 01.16) and main; DeviceMsp is the
 * drive-redirection part, DeviceIpmi the IPMI part. The device draws its own screen, which shows as
 * text what it received; nothing on it depends on the clock.
 *   java -cp target/classes standin.device.KvmDevice [name=value ...]
 * Options: port (443, 0 = any free), tlsPort (TLS listener), keystore (device.p12, made with keytool
 * if missing), storepass (device), user / password (ADMIN / ADMIN), auth (md5, plain, default both),
 * name, osd, blank=1, osdTimeout, layout (pc104), chat (a chat line sent after the first update).
 * Screen lines: "key 1e press", "pointer 10,20 buttons 1", "relative 5,-3 buttons 0", "mouse sync 2",
 * "prop exclusive=on", "kvm port 1", "chat: text", "video brightness 70", "format 16 bpp big-endian".
 */
package standin.device;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KvmDevice {
	static final int W = 640, H = 480, LH = 16;
	static final byte[] MSP_INIT = { 0x65, 0x2D, 0x52, 0x49, 0x43, 0x20, 0x4D, 0x53, 0x50, 0x20, 0x50 };
	static final String[] VS_NAMES = { "brightness", "contrast red", "contrast green", "contrast blue", "clock",
		"phase", "x offset", "y offset", "reset all", "reset mode", "save", "undo", "auto adjust" };
	/** factory video settings: brightness, contrast r/g/b, clock, phase, x/y offset */
	static final int[] VS_FACTORY = { 64, 128, 128, 128, 800, 16, 144, 35 };
	static final int Y_MAX_OFFSET = 64, REFRESH = 60;

	/** start options, name=value */
	final java.util.Properties options = new java.util.Properties();
	final DeviceMsp msp = new DeviceMsp(this);
	final DeviceIpmi ipmi = new DeviceIpmi(this);
	private final List<String> lines = new ArrayList<String>();
	private final List<Session> sessions = new ArrayList<Session>();
	private final BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
	private final int[] screen = new int[W * H];
	private int version, relX, relY;
	private String lastKind = "";
	private int[] vs = VS_FACTORY.clone(), vsSaved = VS_FACTORY.clone();
	private String layout, osdText;
	private boolean osdBlank;
	private ServerSocket plain, tls;

	public KvmDevice(String[] args) {
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq > 0) options.setProperty(a.substring(0, eq), a.substring(eq + 1));
		}
		layout = opt("layout", "pc104");
		osdText = opt("osd", "stand-in device");
		osdBlank = opt("blank", "0").equals("1");
	}

	/** a start option, or def */
	public String opt(String name, String def) {
		return options.getProperty(name, def);
	}

	public String user() { return opt("user", "ADMIN"); }
	public String password() { return opt("password", "ADMIN"); }

	/** adds a line of text to what the device's screen shows, and prints it */
	public synchronized void show(String line) {
		System.out.println(line);
		lines.add(line);
		lastKind = "";
		render();
	}

	/** the text lines the screen shows */
	public synchronized List<String> lines() {
		return new ArrayList<String>(lines);
	}

	public static void main(String[] args) throws Exception {
		KvmDevice d = new KvmDevice(args);
		d.start();
		System.out.println("stand-in KVM device: RFB/MSP on TCP port " + d.port());
		if (d.tls != null)
			System.out.println("TLS on TCP port " + d.tlsPort() + "; a client trusts its certificate with -Djavax.net.ssl.trustStore="
				+ new File(d.opt("keystore", "device.p12")).getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + d.opt("storepass", "device"));
		Thread.currentThread().join();
	}

	/** binds the ports and serves in daemon threads */
	public void start() throws IOException {
		plain = new ServerSocket(Integer.parseInt(opt("port", "443")));
		listen(plain);
		if (opt("tlsPort", null) != null) {
			tls = tlsServer(Integer.parseInt(opt("tlsPort", null)));
			listen(tls);
		}
		try { ipmi.start(); } catch (IOException e) { stop(); throw e; }
		synchronized (this) { render(); }
	}

	public void stop() {
		for (ServerSocket ss : new ServerSocket[] { plain, tls })
			try { if (ss != null) ss.close(); } catch (IOException e) { }
		ipmi.stop();
		for (Session s : sessions(false)) s.close();
	}

	public int port() { return plain.getLocalPort(); }
	public int tlsPort() { return tls == null ? -1 : tls.getLocalPort(); }

	/** announces another keyboard layout to every console session */
	public void layout(String name) {
		synchronized (this) { layout = name; render(); }
		for (Session s : sessions(true)) s.send(9, null);
	}

	/** sends another OSD state to every console session */
	public void osd(String text, boolean blank) {
		synchronized (this) { osdText = text; osdBlank = blank; }
		for (Session s : sessions(true)) s.send(16, null);
	}

	private ServerSocket tlsServer(int port) throws IOException {
		File f = new File(opt("keystore", "device.p12"));
		String pw = opt("storepass", "device");
		try {
			if (!f.exists()) {
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", f.getPath(), "-storepass", pw, "-keypass", pw).inheritIO().start();
				if (p.waitFor() != 0) throw new IOException("keytool failed");
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(f)) { ks.load(in, pw.toCharArray()); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw.toCharArray());
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return c.getServerSocketFactory().createServerSocket(port);
		} catch (java.security.GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void listen(final ServerSocket ss) {
		daemon(() -> {
			try {
				while (true) {
					Session s = new Session(ss.accept());
					synchronized (this) { sessions.add(s); }
					daemon(s);
				}
			} catch (IOException e) { }
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** a copy of the session list; console: only sessions past the handshake */
	private synchronized List<Session> sessions(boolean console) {
		List<Session> l = new ArrayList<Session>();
		for (Session s : sessions) if (s.console || !console) l.add(s);
		return l;
	}

	private void users() {
		List<Session> l = sessions(true);
		for (Session s : l) s.command("rc_users", "" + l.size());
	}

	/** pointer lines: moves with the same buttons replace the last line (relative moves add up) */
	synchronized void pointer(boolean rel, int b, int x, int y, int wheel) {
		String kind = (rel ? "relative" : "pointer") + " buttons " + b;
		if (wheel != 0 || !kind.equals(lastKind)) {
			lines.add("");
			relX = relY = 0;
		}
		if (rel) { x = relX += x; y = relY += y; }
		lines.set(lines.size() - 1, (rel ? "relative " : "pointer ") + x + "," + y + " buttons " + b
			+ (wheel != 0 ? " wheel " + wheel : ""));
		lastKind = wheel != 0 ? "" : kind;
		render();
	}

	void videoEvent(int e, int v) {
		synchronized (this) {
			if (e < 8) vs[e] = v;
			else if (e == 8 || e == 9) { vs = VS_FACTORY.clone(); vsSaved = VS_FACTORY.clone(); }
			else if (e == 10) vsSaved = vs.clone();
			else if (e == 11) vs = vsSaved.clone();
			else if (e == 12) System.arraycopy(VS_FACTORY, 4, vs, 4, 4);
			show("video " + (e < VS_NAMES.length ? VS_NAMES[e] : "event " + e) + (e < 8 ? " " + v : ""));
		}
		for (Session s : sessions(true)) if (s.vsOn) s.send(8, null);
	}

	/** draws the screen; called with the lock held */
	private void render() {
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0, 0, 96));
		g.fillRect(0, 0, W, H);
		g.setColor(new Color(0, 96, 160));
		g.fillRect(0, 0, W, 20);
		Color[] bars = { Color.white, Color.yellow, Color.cyan, Color.green, Color.magenta, Color.red, Color.blue, Color.black };
		for (int i = 0; i < bars.length; i++) {
			g.setColor(bars[i]);
			g.fillRect(i * W / bars.length, H - 16, W / bars.length, 16);
		}
		g.setColor(Color.white);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
		g.drawString(opt("name", "KVM stand-in") + "  " + W + "x" + H + "  layout " + layout, 6, 15);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		int n = (H - 20 - 16 - 4) / LH, first = Math.max(0, lines.size() - n);
		for (int i = first; i < lines.size(); i++) g.drawString(lines.get(i), 6, 20 + LH * (i - first + 1) - 3);
		g.dispose();
		img.getRGB(0, 0, W, H, screen, 0, W);
		version++;
		notifyAll();
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	/** one connection: RFB console session, or handed to the MSP part */
	class Session implements Runnable {
		final Socket s;
		DataInputStream in;
		DataOutputStream out;
		String user = "";
		int bpp = 16, rmax = 31, gmax = 63, bmax = 31, rs = 11, gs = 5, bs = 0;
		boolean be = true, console, full, inc, vsOn, chatSent, closed;
		int sentVersion = -1;
		int[] last;

		Session(Socket s) { this.s = s; }

		public void run() {
			try {
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				byte[] hello = new byte[11];
				in.readFully(hello);
				if (new String(hello, "ISO-8859-1").matches("IPV[46]TARGET=")) {
					for (int c = 0; c != ',' && c >= 0; c = in.read());
					in.readFully(hello);
				}
				if (Arrays.equals(hello, MSP_INIT)) {
					msp.serve(s, in);
					return;
				}
				if (!handshake()) return;
				console = true;
				users();
				daemon(this::sendLoop);
				readLoop();
			} catch (IOException e) {
			} finally {
				close();
			}
		}

		boolean handshake() throws IOException {
			out.write("e-RIC RFB 01.16\n".getBytes("ISO-8859-1"));
			out.flush();
			in.readFully(new byte[16]);
			String auth = opt("auth", "both");
			out.write(32);
			out.write(auth.equals("md5") ? 4 : auth.equals("plain") ? 2 : 6);
			out.flush();
			in.readUnsignedByte();
			int method = in.readUnsignedByte(), ulen = in.readUnsignedByte();
			in.readFully(new byte[5]);
			byte[] u = new byte[ulen];
			in.readFully(u);
			user = new String(u, 0, Math.max(ulen - 1, 0), "ISO-8859-1");
			byte[] ch = new byte[method == 4 ? 16 : 0];
			new SecureRandom().nextBytes(ch);
			out.write(33);
			out.write(ch.length);
			out.write(ch);
			out.flush();
			in.readUnsignedByte();
			byte[] resp = new byte[in.readUnsignedByte()];
			in.readFully(resp);
			String want = password();
			if (method == 4) {
				try {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(ch);
					want = hex(md5.digest(want.getBytes("ISO-8859-1")));
				} catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
			}
			if (!user.equals(user()) || !want.equals(new String(resp, "ISO-8859-1"))) {
				show("login failed " + user);
				out.write(new byte[] { 3, 6 });
				out.flush();
				return false;
			}
			out.write(new byte[] { 34, 0, 0, 0, 0, 0, 0, 0 });
			out.write(7);
			out.write(0);
			out.writeUTF(opt("name", "KVM stand-in"));
			write(16, null);
			write(9, null);
			out.write(new byte[] { 18, 0 });
			out.flush();
			int shared = in.readUnsignedByte(), port = in.readUnsignedByte();
			out.write(128);
			out.write(0);
			out.writeShort(W);
			out.writeShort(H);
			out.write(new byte[10]);
			out.write(new byte[] { 16, 16, 1, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0 });
			out.flush();
			show("login " + user + (method == 4 ? " md5" : " plain") + " shared " + shared + " port " + port);
			return true;
		}

		void readLoop() throws IOException {
			while (true) {
				int t = in.readUnsignedByte();
				switch (t) {
				case 0: {
					byte[] b = new byte[19];
					in.readFully(b);
					synchronized (out) {
						bpp = b[3] & 0xff;
						be = b[5] != 0;
						rmax = (b[7] & 0xff) << 8 | b[8] & 0xff;
						gmax = (b[9] & 0xff) << 8 | b[10] & 0xff;
						bmax = (b[11] & 0xff) << 8 | b[12] & 0xff;
						rs = b[13];
						gs = b[14];
						bs = b[15];
						out.write(19);
						out.write(b);
						out.flush();
					}
					show("format " + bpp + " bpp" + (bpp > 8 ? (be ? " big-endian" : " little-endian") : ""));
					break;
				}
				case 2: {
					in.readUnsignedByte();
					StringBuilder sb = new StringBuilder("encodings");
					for (int i = in.readUnsignedShort(); i > 0; i--) sb.append(" 0x").append(Integer.toHexString(in.readInt()));
					show(sb.toString());
					break;
				}
				case 3: {
					boolean incr = in.readUnsignedByte() != 0;
					in.readFully(new byte[8]);
					request(incr);
					break;
				}
				case 4: {
					int k = in.readUnsignedByte();
					show(String.format("key %02x %s", k & 0x7f, k >= 0x80 ? "press" : "release"));
					break;
				}
				case 5: case 0x93: {
					int b = in.readUnsignedByte();
					int x = t == 5 ? in.readUnsignedShort() : in.readShort(), y = t == 5 ? in.readUnsignedShort() : in.readShort();
					pointer(t == 0x93, b, x, y, in.readShort());
					break;
				}
				case 7: in.readUnsignedByte(); show("chat: " + in.readUTF()); break;
				case 0x86: show("mouse sync " + in.readUnsignedByte()); break;
				case 0x87: {
					int kl = in.readUnsignedByte(), vl = in.readUnsignedByte();
					String k = str(kl), v = str(vl);
					show("prop " + k + "=" + v);
					if (k.equals("exclusive")) command("exclusive_mode", v.equals("on") ? "active" : "inactive");
					break;
				}
				case 0x88: show("cursor " + str(in.readUnsignedByte())); break;
				case 0x89: in.readUnsignedByte(); show("kvm port " + in.readUnsignedShort()); break;
				case 0x90: videoEvent(in.readUnsignedByte(), in.readUnsignedShort()); break;
				case 0x91: {
					int r = in.readUnsignedByte();
					show("video request " + r);
					vsOn = r == 1;
					if (vsOn) send(8, null);
					break;
				}
				case 0x92: show("video refresh"); request(false); break;
				case 0x95: case 0xA1: case 0xA2: in.readFully(new byte[7]); break;
				case 0xA4: in.readFully(new byte[19]); break;
				case 0x97: in.readUnsignedByte(); break;
				case 0xA0: show("rc mode " + in.readUnsignedByte()); break;
				case 0xA3: in.readFully(new byte[in.readUnsignedByte() == 4 ? 10 : 2]); break;
				default: show("unknown message " + t); return;
				}
			}
		}

		String str(int len) throws IOException {
			byte[] b = new byte[len];
			in.readFully(b);
			return new String(b);
		}

		void request(boolean incr) {
			synchronized (KvmDevice.this) {
				if (incr) inc = true; else full = true;
				KvmDevice.this.notifyAll();
			}
		}

		/** sends an update for each request: full always, incremental once the screen changed */
		void sendLoop() {
			int[] cur = new int[W * H];
			try {
				while (true) {
					boolean f;
					synchronized (KvmDevice.this) {
						while (!closed && !full && !(inc && version != sentVersion)) KvmDevice.this.wait();
						if (closed) return;
						f = full || last == null;
						full = inc = false;
						sentVersion = version;
						System.arraycopy(screen, 0, cur, 0, cur.length);
					}
					int y0 = 0, y1 = H;
					if (!f) {
						while (y0 < H && Arrays.equals(cur, y0 * W, y0 * W + W, last, y0 * W, y0 * W + W)) y0++;
						while (y1 > y0 && Arrays.equals(cur, y1 * W - W, y1 * W, last, y1 * W - W, y1 * W)) y1--;
						if (y0 == y1) {
							request(true);
							continue;
						}
					}
					update(cur, y0, y1);
					int[] t = last;
					last = cur;
					cur = t == null ? new int[W * H] : t;
					if (!chatSent && opt("chat", null) != null) {
						chatSent = true;
						send(7, null);
					}
				}
			} catch (Exception e) {
				close();
			}
		}

		void update(int[] p, int y0, int y1) throws IOException {
			synchronized (out) {
				int n = bpp / 8;
				byte[] row = new byte[W * n];
				out.write(new byte[] { 0, 0, 0, 1, 0, 0 });
				out.writeShort(y0);
				out.writeShort(W);
				out.writeShort(y1 - y0);
				out.writeInt(0);
				for (int y = y0; y < y1; y++) {
					for (int x = 0; x < W; x++) {
						int c = p[y * W + x];
						int v = ((c >> 16 & 255) * rmax / 255) << rs | ((c >> 8 & 255) * gmax / 255) << gs | ((c & 255) * bmax / 255) << bs;
						for (int i = 0; i < n; i++) row[x * n + i] = (byte) (v >> 8 * (be ? n - 1 - i : i));
					}
					out.write(row);
				}
				out.flush();
			}
		}

		/** writes message 7 (chat), 8 (video settings), 9 (layout) or 16 (OSD state), or a server command (132) */
		void write(int type, String[] cmd) throws IOException {
			int[] v;
			String lay, osd;
			boolean blank;
			synchronized (KvmDevice.this) { v = vs.clone(); lay = layout; osd = osdText; blank = osdBlank; }
			out.write(type);
			if (type == 7) {
				out.write(0);
				out.writeUTF(opt("chat", ""));
			} else if (type == 8) {
				out.write(0);
				for (int i = 0; i < 4; i++) out.write(v[i]);
				for (int i = 4; i < 8; i++) out.writeShort(v[i]);
				for (int x : new int[] { W, H, REFRESH, Y_MAX_OFFSET }) out.writeShort(x);
			} else if (type == 9) {
				out.write(0);
				out.writeShort(lay.length());
				out.write(lay.getBytes("ISO-8859-1"));
			} else if (type == 16) {
				byte[] b = osd.getBytes();
				out.write(blank ? 1 : 0);
				out.writeShort(Integer.parseInt(opt("osdTimeout", "0")));
				out.writeShort(b.length);
				out.write(new byte[10]);
				out.write(b);
			} else {
				byte[] c = cmd[0].getBytes("ISO-8859-1"), p = cmd[1].getBytes("ISO-8859-1");
				out.write(0);
				out.writeShort(c.length);
				out.writeShort(p.length);
				out.write(c);
				out.write(p);
			}
			out.flush();
		}

		void send(int type, String[] cmd) {
			try {
				synchronized (out) { write(type, cmd); }
			} catch (IOException e) { close(); }
		}

		void command(String cmd, String params) {
			send(132, new String[] { cmd, params });
		}

		void close() {
			boolean was;
			synchronized (KvmDevice.this) {
				if (closed) return;
				closed = true;
				KvmDevice.this.notifyAll();
				was = sessions.remove(this) && console;
			}
			try { s.close(); } catch (IOException e) { }
			if (was) {
				show("logout " + user);
				users();
			}
		}
	}
}
