package nn.pp.rc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

import com.supermicro.ipmi.IPMIInterfaceConfig;

import standin.device.KvmDevice;

/** Test helper: the stand-in device on free ports, and the console application connected to it. */
public class TestDevice {
	public final KvmDevice dev;

	/** starts the device with these name=value options; its IPMI port goes to the ipmi.port setting */
	public TestDevice(String... opts) throws Exception {
		int ipmiPort;
		try (DatagramSocket s = new DatagramSocket(0)) {
			ipmiPort = s.getLocalPort();
		}
		System.setProperty("ipmi.port", "" + ipmiPort);
		String[] all = new String[opts.length + 2];
		all[0] = "port=0";
		all[1] = "ipmiPort=" + ipmiPort;
		System.arraycopy(opts, 0, all, 2, opts.length);
		dev = new KvmDevice(all);
		dev.start();
	}

	public void stop() {
		dev.stop();
	}

	/** waits up to 10 s until a line on the device's screen contains text */
	public boolean waitFor(String text) {
		return waitUntil(() -> dev.lines().stream().anyMatch(l -> l.contains(text)), 10000);
	}

	/** the console as RemoteConsoleApplication.main starts it, against this device; extra parameters go first and win */
	public RemoteConsoleLoader console(boolean inFrame, String... extra) throws Exception {
		String[] main = StartTest.mainParams("127.0.0.1", dev.port());
		String[] p = new String[extra.length + main.length];
		System.arraycopy(extra, 0, p, 0, extra.length);
		System.arraycopy(main, 0, p, extra.length, main.length);
		RemoteConsoleApplication app = new RemoteConsoleApplication(p);
		RemoteConsoleLoader loader = (RemoteConsoleLoader) app.getRemoteConsole();
		app.runRemoteConsole(inFrame, true);
		return loader;
	}

	/** the IPMI target the shell hands the plug-ins for this device */
	public static IPMIInterfaceConfig config() {
		IPMIInterfaceConfig c = new IPMIInterfaceConfig();
		c.setIp("127.0.0.1");
		c.setUserName("ADMIN");
		c.setPassword("ADMIN");
		return c;
	}

	public interface Job {
		void run() throws Exception;
	}

	/** what job printed to standard output */
	public static String printed(Job job) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(b, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	public static boolean waitUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}
}
